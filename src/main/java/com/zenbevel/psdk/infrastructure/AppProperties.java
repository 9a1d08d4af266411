/*
 * Loads app.properties from the APK assets once in initialize and answers typed lookups, falling
 * back to a default table when a key is missing from the file. The boolean flags, the bundle URL
 * and the bundle size are all read through getPropertyValue. getInstance returns null until
 * initialize has run, and initialize throws a RuntimeException when the file cannot be opened or
 * parsed.
 */
package com.zenbevel.psdk.infrastructure;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AppProperties {

    private static AppProperties instance = null;

    public static AppProperties getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        instance = new AppProperties();

        // Only three keys get defaults; enableDebugUI and the two bundle keys have none, so a
        // missing entry for them yields null.
        instance.defaultPropertyValues.put(USE_DUMMY_IAPS, "false");
        instance.defaultPropertyValues.put(SIMULATE_STORAGE_FAILURE, "false");
        instance.defaultPropertyValues.put(USE_DEBUG_AMPLITUDE_ENVIRONMENT, "true");

        try (InputStream propertiesFile = context.getAssets().open(PROPERTIES_FILE)) {

            instance.properties = new Properties();
            instance.properties.load(propertiesFile);

        } catch (Exception ex) {
            throw new RuntimeException("Could not read the application properties file!");
        }
    }

    private static final String LOG_TAG = "AppProperties";

    private void log(String message) {
        Log.d(LOG_TAG, message);
    }

    private void log(String message, Throwable t) {
        Log.d(LOG_TAG, message, t);
    }

    private static final String PROPERTIES_FILE = "app.properties";

    // *** BOOLEAN PROPERTIES ***

    private static final String USE_DUMMY_IAPS = "useDummyIAPs";
    private static final String SIMULATE_STORAGE_FAILURE = "simulateStorageFailure";
    private static final String ENABLE_DEBUG_UI = "enableDebugUI";
    private static final String USE_DEBUG_AMPLITUDE_ENVIRONMENT = "useDebugAmplitudeEnvironment";

    // *** DOWNLOADABLE CONTENT PROPERTIES ***

    private static final String MONSTER_BUNDLES_URL = "monsterBundlesURL";
    private static final String MONSTER_BUNDLES_SIZE_IN_BYTES = "monsterBundlesSizeInBytes";

    private Properties properties;
    private Map<String, String> defaultPropertyValues = new HashMap<String, String>();

    private String getPropertyValue(String name) {

        String defaultValue = defaultPropertyValues.get(name);

        // A value present in the file wins over the default, even when it is empty.
        return properties.getProperty(name, defaultValue);
    }

    public boolean getBooleanValue(String name) {

        String value = getPropertyValue(name);

        // Case-insensitive match on the whole value: "TRUE" gives true, while "yes", "1" or a
        // missing key give false.
        return value != null && value.toLowerCase().equals("true");
    }

    public boolean shouldUseDummyIAPs() {
        return getBooleanValue(USE_DUMMY_IAPS);
    }

    public boolean shouldSimulateStorageFailure() {
        return getBooleanValue(SIMULATE_STORAGE_FAILURE);
    }

    public boolean isDebugUIEnabled() {
        return getBooleanValue(ENABLE_DEBUG_UI);
    }

    public boolean shouldUseDebugAmplitudeEnvironment() {
        return getBooleanValue(USE_DEBUG_AMPLITUDE_ENVIRONMENT);
    }

    public String getMonsterBundlesURL() {
        return getPropertyValue(MONSTER_BUNDLES_URL);
    }

    public long getMonsterBundlesSizeInBytes() {
        // Long.parseLong throws NumberFormatException when the value is missing or not a whole
        // number.
        return Long.parseLong(getPropertyValue(MONSTER_BUNDLES_SIZE_IN_BYTES));
    }
}
