package com.example.myapplication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads case images off the main thread and sets them on the main thread. */
public final class ImageLoader {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ImageLoader() {}

    /** A failed download or undecodable data leaves the view as it is. */
    public static void loadInto(ImageView view, String url) {
        if (url == null || url.trim().isEmpty()) return;
        executor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url.trim()).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            if (result != null) {
                new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(result));
            }
        });
    }
}
