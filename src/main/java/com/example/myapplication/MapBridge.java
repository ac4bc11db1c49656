/*
 * Holds one Listener and passes each coordinate pair from page script straight to it, dropping the
 * call when the listener is null.
 */
package com.example.myapplication;

import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge that forwards map location picks from a WebView.
 */
public class MapBridge {

    public interface Listener {
        void onLocationSelected(double latitude, double longitude);
    }

    private final Listener listener;

    public MapBridge(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only methods with this annotation are exposed to page script. Calls arrive on a WebView
     * background thread, not the main thread.
     */
    @JavascriptInterface
    public void onLocationSelected(double latitude, double longitude) {
        if (listener != null) {
            listener.onLocationSelected(latitude, longitude);
        }
    }
}
