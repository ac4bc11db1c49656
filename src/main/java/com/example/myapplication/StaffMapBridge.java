/*
 * Exposes one method to WebView JavaScript that passes a tapped incident id on to a Java listener,
 * and ignores the call when no listener was given.
 */
package com.example.myapplication;

import android.webkit.JavascriptInterface;

public class StaffMapBridge {

    public interface Listener {
        void onIncidentSelected(int incidentId);
    }

    private final Listener listener;

    public StaffMapBridge(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onIncidentSelected(int incidentId) {
        if (listener != null) {
            listener.onIncidentSelected(incidentId);
        }
    }
}
