/*
 * Forwards event and page-view reports unchanged to the SDK's own reporter singleton, which is
 * fetched on every call; this wrapper's single instance is created lazily on the first getInstance
 * call.
 */
package com.zenbevel.EndlessAlphabet;

public class AnalyticsEventReporter
{

    private static AnalyticsEventReporter instance;
    public static AnalyticsEventReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsEventReporter();
        }
        return instance;
    }

    public void reportEvent(String name, String category, String data) {
        com.zenbevel.psdk.AnalyticsEventReporter.getInstance().reportEvent(name, category, data);
    }

    public void reportPageView(String name) {
        com.zenbevel.psdk.AnalyticsEventReporter.getInstance().reportPageView(name);
    }

}
