/*
 * Keeps one process-wide instance that watches connectivity and uploads reports queued in
 * PendingReportStore, one at a time, once the device is online. start registers a network
 * callback, and its events plus one check at startup post delayed syncNow calls to the main
 * thread. syncNow uses the syncing flag so only one pass runs at a time, skips users who are not
 * logged in or are staff, and hands the ready queue to uploadNext. uploadNext walks that list by
 * index, calling itself again from each upload callback, and at the end reports totals by toast
 * and to the registered SyncListener.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Listens for connectivity and uploads queued offline reports automatically.
 */
public final class OfflineSyncManager {

    private static final String TAG = "OfflineSync";

    /**
     * Called on the main thread only after a pass reaches the end of a non-empty queue; remaining
     * counts rows still pending, failed or syncing in the store.
     */
    public interface SyncListener {
        void onSyncFinished(int synced, int remaining, String message);
    }

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot build two
     * instances.
     */
    private static OfflineSyncManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a pass runs; claimed by compareAndSet in syncNow and cleared on every exit path,
     * including the end of uploadNext.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Non-null once start has built it, which also marks the manager as already started.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * May be replaced at any time; uploadNext reads it once into a local before calling it.
     */
    private SyncListener listener;

    private OfflineSyncManager(Context context) {
        this.appContext = context;
    }

    public static synchronized OfflineSyncManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, since the instance lives for
            // the whole process.
            instance = new OfflineSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(SyncListener syncListener) {
        this.listener = syncListener;
    }

    /** Start listening for network changes and auto-sync when online. */
    public void start() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        if (networkCallback != null) return; // already started

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Waits before syncing after a network appears; repeat triggers during a running
                // pass return at the syncing check in syncNow.
                mainHandler.postDelayed(() -> syncNow(true), 1500);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Syncs only for networks reporting both internet and validated capabilities; this
                // can fire several times for one network, so several syncNow calls may be queued.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    mainHandler.postDelayed(() -> syncNow(true), 800);
                }
            }
        };

        // Matches any network with internet capability; validation is checked later in
        // onCapabilitiesChanged.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // A registration failure is only logged, and the startup sync below is still scheduled.
        try {
            cm.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            Log.w(TAG, "Could not register network callback", e);
        }

        // Also try once on app start if online.
        if (NetworkUtils.isOnline(appContext)) {
            // The startup pass passes false, so it shows no toasts, though the listener still gets
            // the result.
            mainHandler.postDelayed(() -> syncNow(false), 2000);
        }
    }

    /**
     * Upload all pending/failed queue items. Safe to call when offline — it will no-op.
     */
    public void syncNow(boolean notifyUser) {
        // Returns before claiming the flag, so an offline call leaves no state behind.
        if (!NetworkUtils.isOnline(appContext)) return;
        // Atomically claims the pass; an overlapping call returns here without syncing.
        if (!syncing.compareAndSet(false, true)) return;

        SessionManager session = new SessionManager(appContext);
        // The flag must be released before each early return, or every later call would stop at
        // the compareAndSet above.
        if (!session.isLoggedIn() || session.isStaff()) {
            syncing.set(false);
            return;
        }

        PendingReportStore store = PendingReportStore.getInstance(appContext);
        // Holds pending and failed rows, oldest first, so reports that failed earlier are retried
        // on each pass; rows in syncing state are left out.
        List<PendingReport> queue = store.getReadyToSync();
        if (queue.isEmpty()) {
            syncing.set(false);
            return;
        }

        if (notifyUser) {
            mainHandler.post(() -> Toast.makeText(appContext,
                    appContext.getString(R.string.offline_sync_started, queue.size()),
                    Toast.LENGTH_SHORT).show());
        }

        // Starts at the first report with nothing synced yet.
        uploadNext(store, queue, 0, 0, notifyUser);
    }

    /**
     * Uploads queue[index] and continues with index + 1 from the upload callback, so uploads run
     * one after another. Example: three reports where the second fails give synced counts 1, 1, 2,
     * then remaining 1 because the failed row stays in the store.
     */
    private void uploadNext(PendingReportStore store, List<PendingReport> queue,
                            int index, int syncedCount, boolean notifyUser) {
        if (index >= queue.size()) {
            // Cleared before the summary is built, so a new pass can start as soon as the last
            // callback returns.
            syncing.set(false);
            int remaining = store.countPending();
            String summary = syncedCount > 0
                    ? appContext.getString(R.string.offline_sync_done, syncedCount, remaining)
                    : appContext.getString(R.string.offline_sync_none);

            mainHandler.post(() -> {
                // The completion toast appears only when something was uploaded; the listener is
                // told either way.
                if (notifyUser && syncedCount > 0) {
                    Toast.makeText(appContext, summary, Toast.LENGTH_LONG).show();
                }
                SyncListener current = listener;
                if (current != null) {
                    current.onSyncFinished(syncedCount, remaining, summary);
                }
            });
            return;
        }

        final PendingReport report = queue.get(index);
        final List<EvidenceCaptureItem> evidenceItems = store.loadEvidence(report);
        // A report whose evidence files are all gone is removed from the store and not counted as
        // synced.
        if (evidenceItems.isEmpty()) {
            store.delete(report.id);
            uploadNext(store, queue, index + 1, syncedCount, notifyUser);
            return;
        }

        // Marked before the request so getReadyToSync skips it while in flight and countPending
        // still counts it.
        store.markSyncing(report.id);

        EirsApiClient.getInstance(appContext).submitIncidentEvidence(
                evidenceItems,
                report.category,
                report.description,
                report.latitude,
                report.longitude,
                report.captureLatitude,
                report.captureLongitude,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // On success the row and its copied files are removed before moving on.
                        store.delete(report.id);
                        uploadNext(store, queue, index + 1, syncedCount + 1, notifyUser);
                    }

                    @Override
                    public void onError(String message) {
                        // The row stays queued as failed with its message and is picked up again
                        // by the next pass.
                        store.markFailed(report.id, message != null ? message : "Upload failed");
                        uploadNext(store, queue, index + 1, syncedCount, notifyUser);
                    }
                });
    }
}
