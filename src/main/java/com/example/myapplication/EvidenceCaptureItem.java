/*
 * Holds one captured photo or video with optional capture coordinates. All fields are fixed at
 * construction except verified. isVideo, exists and aiImageFile pick which existing image file
 * stands for the item, using the frame image for a video.
 */
package com.example.myapplication;

import java.io.File;

/** One camera evidence item (photo or video). */
public class EvidenceCaptureItem implements java.io.Serializable {
    public static final String KIND_PHOTO = "photo";
    public static final String KIND_VIDEO = "video";

    public final String kind;
    public final File file;
    public final File frameFile; // frame image for video evidence
    public final Double captureLatitude;
    public final Double captureLongitude;
    public final Float captureAccuracyMeters;

    /**
     * Starts null in both constructors, so it has three states: unset, true or false.
     */
    public Boolean verified;

    public EvidenceCaptureItem(String kind, File file, File frameFile) {
        this(kind, file, frameFile, null, null, null);
    }

    public EvidenceCaptureItem(String kind, File file, File frameFile,
                               Double captureLatitude, Double captureLongitude, Float captureAccuracyMeters) {
        this.kind = kind;
        this.file = file;
        this.frameFile = frameFile;
        this.captureLatitude = captureLatitude;
        this.captureLongitude = captureLongitude;
        this.captureAccuracyMeters = captureAccuracyMeters;
        this.verified = null;
    }

    public boolean isVideo() {
        return KIND_VIDEO.equals(kind);
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    /**
     * Both coordinates must be present, and a point within 0.0001 of zero on both axes counts as
     * absent: (0.00005, -0.00002) gives false, while (14.6, 0.0) gives true.
     */
    public boolean hasCaptureGps() {
        return captureLatitude != null && captureLongitude != null
                && (Math.abs(captureLatitude) > 0.0001 || Math.abs(captureLongitude) > 0.0001);
    }

    /**
     * Returns null rather than a missing file. A video yields only its frame image, never the
     * video file itself; any other kind yields file if it exists on disk.
     */
    public File aiImageFile() {
        if (isVideo()) {
            return frameFile != null && frameFile.exists() ? frameFile : null;
        }
        return exists() ? file : null;
    }
}
