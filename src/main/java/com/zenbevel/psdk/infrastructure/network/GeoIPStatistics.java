package com.zenbevel.psdk.infrastructure.network;

/**
 * A set of GeoIP statistics for the client.
 */
public class GeoIPStatistics {

    /**
     * All fields are filled from the GeoIP response keys and can be null when a key is missing.
     */
    public String ipAddress;
    public String countryName;
    public String countryCode;
    public String regionName;
    public String regionCode;
    public String city;
    public String zip;
    /**
     * Held as text, converted from the numeric value in the response.
     */
    public String latitude;
    public String longitude;
    public String ISP;
    public String organization;
    public String AS;
    /** If TRUE, then the connection was detected as being on a cellular network. */
    public boolean isCellular;
    /** If TRUE, then the connection was detected as coming through a router or proxy of some kind. */
    public boolean isBehindProxy;
}
