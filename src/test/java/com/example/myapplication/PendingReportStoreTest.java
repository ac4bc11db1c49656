/*
 * Checks the offline queue of unsent reports. Enqueueing copies the evidence into app storage, the
 * saved state survives reopening the singleton, and status changes decide what is retried and what
 * is counted. After each test the singleton is reset by reflection, which also serves as the
 * simulated restart.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingReportStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PendingReportStore store = PendingReportStore.getInstance(app);

    @After
    public void dropStore() throws Exception {
        // Closing the held instance and nulling the static field makes the next getInstance build
        // a fresh store that reads from disk.
        Field field = PendingReportStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) ((PendingReportStore) field.get(null)).close();
        field.set(null, null);
    }

    private File file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private static PendingReport report(String category, long createdAt) {
        // createdAt is set afterwards so that ordering can be tested with known values.
        PendingReport r = new PendingReport(category, "Smoke near the river", 10.54, 122.84, 10.55, 122.85, "");
        r.createdAt = createdAt;
        return r;
    }

    @Test
    public void enqueueCopiesEvidenceAndLoadsItBackAfterRestart() throws Exception {
        File photo = file("shot.jpg", "photo-bytes");
        File video = file("clip.mp4", "video-bytes");
        File frame = file("clip_frame.jpg", "frame-bytes");
        // Of the four entries, the null one and the photo whose file doesn't exist are expected to
        // be dropped, leaving two stored items.
        List<EvidenceCaptureItem> items = Arrays.asList(
                null,
                new EvidenceCaptureItem("photo", new File(app.getCacheDir(), "gone.jpg"), null),
                new EvidenceCaptureItem("photo", photo, null, 10.5401, 122.8402, 6.5f),
                new EvidenceCaptureItem("video", video, frame, 0.0, 0.0, null));

        // createdAt is passed as 0, yet the saved value must be positive, so the store stamps its
        // own time in that case.
        long id = store.enqueueEvidence(report("Air Pollution", 0), items);
        assertTrue(id > 0);
        // Deleting the originals shows that the loaded evidence comes from copies.
        photo.delete();
        video.delete();
        frame.delete();

        dropStore();
        PendingReportStore reopened = PendingReportStore.getInstance(app);
        PendingReport saved = reopened.findById(id);
        assertEquals("Air Pollution", saved.category);
        assertEquals("pending", saved.status);
        // 122.85 is the second longitude given to the constructor, and it comes back as
        // captureLongitude.
        assertEquals(122.85, saved.captureLongitude, 1e-9);
        assertTrue(saved.createdAt > 0);
        assertEquals(1, reopened.countPending());

        List<EvidenceCaptureItem> loaded = reopened.loadEvidence(saved);
        assertEquals(2, loaded.size());
        EvidenceCaptureItem p = loaded.get(0);
        assertFalse(p.isVideo());
        assertArrayEquals("photo-bytes".getBytes(), Files.readAllBytes(p.file.toPath()));
        assertEquals(10.5401, p.captureLatitude, 1e-9);
        assertEquals(6.5f, p.captureAccuracyMeters, 1e-6);
        EvidenceCaptureItem v = loaded.get(1);
        assertTrue(v.isVideo());
        assertTrue(v.file.getName().endsWith(".mp4"));
        assertArrayEquals("frame-bytes".getBytes(), Files.readAllBytes(v.frameFile.toPath()));
        // The video was given 0.0, 0.0 and comes back with a null latitude.
        assertNull(v.captureLatitude);
        // Copies live under filesDir/pending_reports, each under its own name.
        assertEquals(new File(app.getFilesDir(), "pending_reports"), v.file.getParentFile());
        assertNotEquals(p.file, v.file);

        reopened.delete(id);
        // delete removes the row and every copied file, including the video frame.
        assertFalse(p.file.exists() || v.file.exists() || v.frameFile.exists());
        assertNull(reopened.findById(id));
        assertEquals(0, reopened.countPending());
    }

    @Test
    public void queueStatesDecideWhatIsRetriedAndCounted() throws Exception {
        long older = store.enqueue(report("Flooding", 1_000L), file("a.jpg", "a"));
        long newer = store.enqueue(report("Illegal Dumping", 2_000L), file("b.jpg", "b"));

        // A syncing report is not offered for retry but still counts as pending.
        store.markSyncing(older);
        assertEquals(Arrays.asList(newer), ids(store.getReadyToSync()));
        assertEquals(2, store.countPending());

        // A null error is stored as "Sync failed". Failed reports are offered again, ordered by
        // createdAt with the oldest first.
        store.markFailed(older, null);
        store.markFailed(newer, "Request failed (500).");
        assertEquals(Arrays.asList(older, newer), ids(store.getReadyToSync()));
        assertEquals("Sync failed", store.findById(older).lastError);
        assertEquals("failed", store.findById(newer).status);

        store.markSyncing(newer);
        // Marking a report syncing again clears its last error to an empty string.
        assertEquals("", store.findById(newer).lastError);
        assertEquals(Arrays.asList(older, newer), ids(store.getAll()));

        // With no evidence file, or a path that doesn't exist, enqueue returns -1 and stores
        // nothing.
        assertEquals(-1, store.enqueue(report("Flooding", 3_000L), null));
        assertEquals(-1, store.enqueue(report("Flooding", 3_000L), new File(app.getCacheDir(), "none.jpg")));
        assertEquals(2, store.getAll().size());
    }

    private static List<Long> ids(List<PendingReport> reports) {
        Long[] ids = new Long[reports.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = reports.get(i).id;
        return Arrays.asList(ids);
    }
}
