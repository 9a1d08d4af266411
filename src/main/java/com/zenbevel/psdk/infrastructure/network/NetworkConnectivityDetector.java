package com.zenbevel.psdk.infrastructure.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.JSONSerializer;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Must be registered through initialize, which also sets the connectivity manager; before that
 * getInstance has no instance.
 */
public class NetworkConnectivityDetector extends BroadcastReceiver {

    /*-----------------------------------------------------------------------*
    |-- constants --------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    private static final String IP_API_URL = "http://ip-api.com/json";
    private static final long IP_API_TIMEOUT = 5000; //5-second timeout
    private static final String IP_API_STATUS_SUCCESS = "success";

    /*-----------------------------------------------------------------------*
    |-- singleton interface ----------------------------------------------- |
    *-----------------------------------------------------------------------*/

    private static NetworkConnectivityDetector instance;
    public static synchronized void initialize(Context context) {
        instance = new NetworkConnectivityDetector();
        instance.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver stays registered with this context; calling initialize again registers
        // another instance.
        context.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        instance.getBestAvailableConnectivity(); //do this to set the "current connectivity" if it isn't already set
    }

    public static NetworkConnectivityDetector getInstance() {
        // barf is called with no return afterwards, so if it does not throw, null is returned.
        if (null == instance) PlatformSDK.barf("You must initialize the network connectivity detector in order to retrieve its instance.");

        return instance;
    }

    private NetworkConnectivityDetector() {
        listeners = new ArrayList<>();
    }

    /*-----------------------------------------------------------------------*
    |-- properties -------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /** The connectivity manager. */
    private ConnectivityManager connectivityManager;
    /** A set of listeners that will be called when the network connectivity changes. */
    private List<NetworkConnectivityChangeListener> listeners;
    /** The current connectivity option. */
    private NetworkConnectivity currentConnectivity;
    /** A model with the latest set of GeoIP statistics for the client. Set to NULL if no data has been retrieved yet, or if statistics cannot be gathered automatically. */
    private GeoIPStatistics currentGeoIPStats;

    /*-----------------------------------------------------------------------*
    |-- private methods --------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Called when the app is resumed. Refreshes the GeoIP statistics on a background thread.
     */
    public void appWasResumed() {
        // Each resume starts a new thread; overlapping refreshes can finish in any order and the
        // last one wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshGeoIPStatistics();
            }
        }).start();
    }

    /**
     * Get the best current connectivity information based on Android's connectivity status.
     * @return                  the best network connectivity available at this time.
     */
    public NetworkConnectivity getBestAvailableConnectivity() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no connected network, the current connectivity becomes NONE.
        if (networkInfo == null || !networkInfo.isConnected()) currentConnectivity = NetworkConnectivity.NONE;
        else currentConnectivity = NetworkConnectivity.fromAndroidConstant(networkInfo.getType());
        return currentConnectivity;
    }

    /*-----------------------------------------------------------------------*
    |-- public methods ---------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Get the most recent set of GeoIP statistics, or NULL if no statistics have been received yet or they cannot be retrieved.
     * @return      the latest statistics.
     */
    public GeoIPStatistics getGeoIPStatistics() {
        return currentGeoIPStats;
    }

    /**
     * Request a refresh of the GeoIP statistics.
     */
    private void refreshGeoIPStatistics() {
        try {
            //query the ip-api.com service
            HTTPClient.ResponseData response = HTTPClient.getInstance().get(IP_API_URL, IP_API_TIMEOUT);
            // A null response from the client throws here and is logged by the catch block
            // instead.
            if ( StringUtils.isBlank(response.responseBody) ) {
                //there was no response body
                Logger.write("No response body came back from the ip-api.com request. Cannot retrieve geo-IP data.");
                currentGeoIPStats = null;
                return;
            }

            //parse the response body as a generic JSON object
            Map<String, Object> values = JSONSerializer.getInstance().deserializeFromJSONToGenericCollection(response.responseBody);

            //see if the request was a success or not
            String status = (String)values.get("status");
            // A missing "status" key gives a null and throws, ending in the catch block with the
            // old statistics left in place.
            if ( !status.equalsIgnoreCase(IP_API_STATUS_SUCCESS) ) {
                //there was some sort of failure
                String message = (String)values.get("message");
                Logger.write("The request to ip-api.com failed." + (StringUtils.isNotBlank(message) ? " Message was: " + message : ""));
                currentGeoIPStats = null;
                return;
            }

            //scrape the data from the values otherwise
            currentGeoIPStats = new GeoIPStatistics();
            currentGeoIPStats.ipAddress = (String)values.get("query");
            currentGeoIPStats.countryName = (String)values.get("country");
            currentGeoIPStats.countryCode = (String)values.get("countryCode");
            currentGeoIPStats.regionName = (String)values.get("regionName");
            currentGeoIPStats.regionCode = (String)values.get("region");
            currentGeoIPStats.city = (String)values.get("city");
            currentGeoIPStats.zip = (String)values.get("zip");
            // The cast assumes the JSON parser yields Double for "lat" and "lon"; a missing key
            // throws and the refresh ends in the catch.
            currentGeoIPStats.latitude = Double.toString((Double)values.get("lat"));
            currentGeoIPStats.longitude = Double.toString((Double)values.get("lon"));
            currentGeoIPStats.ISP = (String)values.get("isp");
            currentGeoIPStats.organization = (String)values.get("org");
            currentGeoIPStats.AS = (String)values.get("as");

            //check to see if the connection is cellular or not
            Object mobileObject = values.get("mobile");
            // Absent flags leave isCellular and isBehindProxy false.
            if (mobileObject != null) currentGeoIPStats.isCellular = (boolean)mobileObject;
            Object proxyObject = values.get("proxy");
            if (proxyObject != null) currentGeoIPStats.isBehindProxy = (boolean)proxyObject;
        }
        catch ( Exception ex ) {
            //just log the exception
            Logger.write("There was an exception when refreshing the Geo-IP statistics: ", ex);
        }
    }

    /**
     * Add a new listener to the collection that will be called when the device's network connectivity changes.
     * @param listener                      the listener to add.
     */
    public void registerNetworkConnectivityChangeListener ( NetworkConnectivityChangeListener listener ) {
        // The list is not synchronized and is iterated in onReceive, so registration should not
        // race with broadcasts.
        listeners.add(listener);
    }

    /*-----------------------------------------------------------------------*
    |-- framework events -------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * The device's network connectivity has changed.
     * @param context                       the context in which the activity lives.
     * @param intent                        the intent that triggered this call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkConnectivity oldConnectivity = currentConnectivity;
        // Listeners are called on every broadcast, even when old and new connectivity are equal.
        NetworkConnectivity newConnectivity = getBestAvailableConnectivity();

        for (NetworkConnectivityChangeListener listener : listeners) {
            listener.networkConnectivityChanged(oldConnectivity, newConnectivity);
        }
    }
}
