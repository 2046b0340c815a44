// Stand-in for the map SDK's entry point: keeps the access token and the connected flag, nothing else.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private static Boolean connected;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }

    public static synchronized void setConnected(Boolean connected) {
        Mapbox.connected = connected;
    }
}
