/*
 * Persists queued incident reports in one SQLite table and keeps copies of their evidence files in
 * a private directory, so reports survive restarts until they are uploaded. enqueueEvidence copies
 * each file, records the copies as a JSON array in photo_path and inserts a pending row;
 * loadEvidence turns that column back into items whose files still exist. OfflineSyncManager reads
 * getReadyToSync, moves rows through markSyncing and markFailed, and removes finished ones with
 * delete, which erases the files before the row. One instance per process is shared through
 * getInstance.
 */
package com.example.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline queue for incident reports (SQLite + evidence files).
 */
public class PendingReportStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "eirs_offline.db";
    /**
     * onUpgrade drops and recreates the table, so raising this version discards every queued row.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "pending_reports";

    private static PendingReportStore instance;

    /**
     * Directory in internal app storage holding the copied evidence; the constructor creates it if
     * missing without checking the mkdirs result.
     */
    private final File photosDir;

    public static synchronized PendingReportStore getInstance(Context context) {
        if (instance == null) {
            instance = new PendingReportStore(context.getApplicationContext());
        }
        return instance;
    }

    private PendingReportStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        photosDir = new File(context.getFilesDir(), "pending_reports");
        if (!photosDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            photosDir.mkdirs();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // photo_path holds the JSON evidence array or a single file path, created_at orders the
        // queue, and last_error is the only column allowed to be null.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "category TEXT NOT NULL,"
                + "description TEXT NOT NULL,"
                + "latitude REAL NOT NULL,"
                + "longitude REAL NOT NULL,"
                + "capture_latitude REAL NOT NULL,"
                + "capture_longitude REAL NOT NULL,"
                + "photo_path TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "status TEXT NOT NULL,"
                + "last_error TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Save a report for later upload. Copies photo into app storage so it survives app restarts.
     */
    public long enqueue(PendingReport report, File sourcePhoto) {
        List<EvidenceCaptureItem> items = new ArrayList<>();
        if (sourcePhoto != null) {
            items.add(new EvidenceCaptureItem(EvidenceCaptureItem.KIND_PHOTO, sourcePhoto, null));
        }
        return enqueueEvidence(report, items);
    }

    /**
     * Returns the new row id, or -1 when the list is empty, every item is skipped, a copy fails or
     * the insert fails.
     */
    public long enqueueEvidence(PendingReport report, List<EvidenceCaptureItem> evidenceItems) {
        if (evidenceItems == null || evidenceItems.isEmpty()) return -1;

        JSONArray stored = new JSONArray();
        List<File> copied = new ArrayList<>();
        try {
            // One timestamp per call plus a running index names the copies: for stamp S, a photo
            // then a video with a frame give pending_S_0.jpg, pending_S_1.mp4 and
            // pending_S_1_frame.jpg.
            long stamp = System.currentTimeMillis();
            int index = 0;
            for (EvidenceCaptureItem item : evidenceItems) {
                // Null or missing items are skipped without advancing index, so the numbers stay
                // contiguous.
                if (item == null || !item.exists()) continue;
                boolean video = item.isVideo();
                String ext = video ? "mp4" : "jpg";
                File dest = new File(photosDir, String.format(Locale.US,
                        "pending_%d_%d.%s", stamp, index, ext));
                copyFile(item.file, dest);
                // Each copy is recorded right after it succeeds, so a later failure can remove it.
                copied.add(dest);

                JSONObject row = new JSONObject();
                row.put("kind", video ? EvidenceCaptureItem.KIND_VIDEO : EvidenceCaptureItem.KIND_PHOTO);
                row.put("path", dest.getAbsolutePath());
                // Accuracy is stored only along with capture coordinates.
                if (item.hasCaptureGps()) {
                    row.put("capture_lat", item.captureLatitude);
                    row.put("capture_lng", item.captureLongitude);
                    if (item.captureAccuracyMeters != null) {
                        row.put("capture_accuracy", item.captureAccuracyMeters);
                    }
                }

                if (video && item.frameFile != null && item.frameFile.exists()) {
                    File frameDest = new File(photosDir, String.format(Locale.US,
                            "pending_%d_%d_frame.jpg", stamp, index));
                    copyFile(item.frameFile, frameDest);
                    copied.add(frameDest);
                    row.put("frame", frameDest.getAbsolutePath());
                }
                stored.put(row);
                index++;
            }
        } catch (Exception e) {
            // Any copy or JSON error deletes every copy made so far and drops the whole report.
            for (File f : copied) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
            return -1;
        }

        // All items were skipped, so there is nothing to queue.
        if (stored.length() == 0) return -1;

        ContentValues values = new ContentValues();
        values.put("category", report.category);
        values.put("description", report.description);
        values.put("latitude", report.latitude);
        values.put("longitude", report.longitude);
        values.put("capture_latitude", report.captureLatitude);
        values.put("capture_longitude", report.captureLongitude);
        values.put("photo_path", stored.toString());
        // Keeps the report's own creation time when set, otherwise uses the current time.
        values.put("created_at", report.createdAt > 0 ? report.createdAt : System.currentTimeMillis());
        values.put("status", "pending");
        values.put("last_error", "");

        long id = getWritableDatabase().insert(TABLE, null, values);
        // A failed insert returns -1; the copies are removed so no files are left without a row.
        if (id <= 0) {
            for (File f : copied) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        return id;
    }

    /**
     * Returns items whose main file still exists, in stored order; a null report or empty path
     * gives an empty list.
     */
    public List<EvidenceCaptureItem> loadEvidence(PendingReport report) {
        List<EvidenceCaptureItem> items = new ArrayList<>();
        if (report == null || report.photoPath == null || report.photoPath.isEmpty()) {
            return items;
        }
        String raw = report.photoPath.trim();
        // A leading bracket marks the JSON form; anything else is treated as one photo path.
        if (raw.startsWith("[")) {
            // A parse error stops at the bad row and returns the items already read.
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject row = arr.getJSONObject(i);
                    // A missing kind defaults to photo; a missing path becomes an empty path that
                    // fails the existence check below.
                    String kind = row.optString("kind", EvidenceCaptureItem.KIND_PHOTO);
                    File file = new File(row.optString("path", ""));
                    File frame = null;
                    if (row.has("frame")) {
                        frame = new File(row.optString("frame", ""));
                    }
                    Double captureLat = row.has("capture_lat") ? row.optDouble("capture_lat") : null;
                    Double captureLng = row.has("capture_lng") ? row.optDouble("capture_lng") : null;
                    Float captureAccuracy = row.has("capture_accuracy")
                            ? (float) row.optDouble("capture_accuracy") : null;
                    // Rows whose file is gone are skipped; the frame file is passed on without an
                    // existence check.
                    if (file.exists()) {
                        items.add(new EvidenceCaptureItem(kind, file, frame,
                                captureLat, captureLng, captureAccuracy));
                    }
                }
            } catch (Exception ignored) {
            }
            return items;
        }
        File photo = new File(raw);
        if (photo.exists()) {
            items.add(new EvidenceCaptureItem(EvidenceCaptureItem.KIND_PHOTO, photo, null));
        }
        return items;
    }

    public List<PendingReport> getAll() {
        List<PendingReport> list = new ArrayList<>();
        // Every row regardless of status, oldest first.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "created_at ASC");
        if (c == null) return list;
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<PendingReport> getReadyToSync() {
        List<PendingReport> list = new ArrayList<>();
        // Leaves out rows in syncing state so an upload in flight is not started again.
        Cursor c = getReadableDatabase().query(TABLE, null,
                "status IN (?, ?)",
                new String[]{"pending", "failed"},
                null, null, "created_at ASC");
        if (c == null) return list;
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public int countPending() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE status IN ('pending','failed','syncing')", null);
        if (c == null) return 0;
        try {
            if (c.moveToFirst()) return c.getInt(0);
        } finally {
            c.close();
        }
        return 0;
    }

    public void markSyncing(long id) {
        ContentValues values = new ContentValues();
        values.put("status", "syncing");
        // Clears any error left from an earlier failed attempt.
        values.put("last_error", "");
        getWritableDatabase().update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
    }

    public void markFailed(long id, String error) {
        ContentValues values = new ContentValues();
        values.put("status", "failed");
        // Falls back to a fixed message so last_error is never null for a failed row.
        values.put("last_error", error != null ? error : "Sync failed");
        getWritableDatabase().update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the evidence and frame files, then the row; for an unknown id only the row delete
     * runs, and it matches nothing.
     */
    public void delete(long id) {
        PendingReport report = findById(id);
        if (report != null) {
            for (EvidenceCaptureItem item : loadEvidence(report)) {
                if (item.file != null && item.file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    item.file.delete();
                }
                if (item.frameFile != null && item.frameFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    item.frameFile.delete();
                }
            }
            // For a single-path row the path itself is also removed if it still exists.
            if (report.photoPath != null && !report.photoPath.trim().startsWith("[")) {
                File photo = new File(report.photoPath);
                if (photo.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    photo.delete();
                }
            }
        }
        getWritableDatabase().delete(TABLE, "id=?", new String[]{String.valueOf(id)});
    }

    public PendingReport findById(long id) {
        Cursor c = getReadableDatabase().query(TABLE, null, "id=?", new String[]{String.valueOf(id)},
                null, null, null);
        if (c == null) return null;
        try {
            if (c.moveToFirst()) return fromCursor(c);
        } finally {
            c.close();
        }
        return null;
    }

    private PendingReport fromCursor(Cursor c) {
        PendingReport r = new PendingReport();
        // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column.
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        r.category = c.getString(c.getColumnIndexOrThrow("category"));
        r.description = c.getString(c.getColumnIndexOrThrow("description"));
        r.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        r.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        r.captureLatitude = c.getDouble(c.getColumnIndexOrThrow("capture_latitude"));
        r.captureLongitude = c.getDouble(c.getColumnIndexOrThrow("capture_longitude"));
        r.photoPath = c.getString(c.getColumnIndexOrThrow("photo_path"));
        r.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        r.status = c.getString(c.getColumnIndexOrThrow("status"));
        r.lastError = c.getString(c.getColumnIndexOrThrow("last_error"));
        return r;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams even
     * when a read or write fails, and an existing dest is overwritten.
     */
    private static void copyFile(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        }
    }
}
