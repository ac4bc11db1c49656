/*
 * Picks one server root, the eirs.api.url system property or else the USE_CLOUD choice, and joins
 * request paths onto it.
 */
package com.example.myapplication;

public final class ApiConfig {
    /** Set false to use LOCAL_URL instead of CLOUD_URL. */
    public static final boolean USE_CLOUD = true;

    public static final String LOCAL_URL = "http://192.168.100.53/ok_live/public";
    public static final String CLOUD_URL = "https://portal.example";

    public static final String BASE_URL = System.getProperty("eirs.api.url", USE_CLOUD ? CLOUD_URL : LOCAL_URL);

    private ApiConfig() {}

    /**
     * Drops one trailing slash from the base and adds a leading slash to the path, so "base/" plus
     * "jobs" gives "base/jobs".
     */
    public static String apiUrl(String path) {
        String base = BASE_URL.endsWith("/")
                ? BASE_URL.substring(0, BASE_URL.length() - 1)
                : BASE_URL;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return base + path;
    }
}
