/*
 * Offers in-app updates. check asks the server for its latest version, and handleVersion compares
 * it with the installed version code and a remembered dismissed code before showing a dialog.
 * Accepting downloads the APK with OkHttp into the cache directory, verifies its package name and
 * signers against the installed app, then hands it to the system installer through a FileProvider
 * URI. CHECK_IN_FLIGHT keeps at most one version request pending. A failed forced download calls
 * check again.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Checks the server's app version and offers an in-app APK download.
 */
public final class AppUpdateChecker {

    private static final String PREFS = "eirs_update";
    /**
     * Highest version code already handled. It is written when the app is up to date, when the
     * user taps Later, and just before install. Non-forced offers at or below it are skipped.
     */
    private static final String KEY_DISMISSED_CODE = "dismissed_version_code";
    /**
     * check sets this with compareAndSet and both callbacks clear it, so a second check while one
     * is pending returns at once.
     */
    private static final AtomicBoolean CHECK_IN_FLIGHT = new AtomicBoolean(false);

    private AppUpdateChecker() {}

    public static void check(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!CHECK_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        EirsApiClient.getInstance(activity).fetchAppVersion(new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                CHECK_IN_FLIGHT.set(false);
                handleVersion(activity, data);
            }

            @Override
            public void onError(String message) {
                CHECK_IN_FLIGHT.set(false);
            }
        });
    }

    private static void handleVersion(Activity activity, JSONObject data) {
        int serverCode = data.optInt("version_code", 0);
        int currentCode = currentVersionCode(activity);
        // A missing or non-positive version_code counts as no update. Storing max(current, server)
        // means that with installed 12 and server 10, 12 is stored, so a later offer of 12 is
        // skipped but 13 is shown.
        if (serverCode <= 0 || serverCode <= currentCode) {
            prefs(activity).edit().putInt(KEY_DISMISSED_CODE, Math.max(currentCode, serverCode)).apply();
            return;
        }

        boolean forceUpdate = data.optBoolean("force_update", false);
        int dismissedCode = prefs(activity).getInt(KEY_DISMISSED_CODE, 0);
        // Forced updates ignore the dismissed code. Otherwise, tapping Later on 14 stores 14, and
        // every later check offering 14 returns here.
        if (!forceUpdate && dismissedCode >= serverCode) {
            return;
        }

        final String versionName = data.optString("version_name", String.valueOf(serverCode));
        final String message = data.optString("message", activity.getString(R.string.update_default_message));
        String apkUrl = data.optString("apk_url", "").trim();
        // With no apk_url the fixed download path is used, tagged with the offered code; for
        // example, version 15 gives a ?v=15 suffix.
        if (apkUrl.isEmpty()) {
            apkUrl = ApiConfig.apiUrl("/downloads/EIRS-Bago-Android.apk") + "?v=" + serverCode;
        }
        final String downloadUrl = apkUrl;
        final int offerCode = serverCode;

        String body = activity.getString(R.string.update_body, versionName, message);
        // A forced dialog cannot be cancelled and gets no Later button, so Update is the only
        // choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(body)
                .setCancelable(!forceUpdate)
                .setPositiveButton(R.string.update_now, (d, w) -> downloadAndInstall(activity, downloadUrl, forceUpdate, offerCode));
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.update_later, (d, w) ->
                    prefs(activity).edit().putInt(KEY_DISMISSED_CODE, offerCode).apply());
        }
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int currentVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android P the long version code is read and narrowed to int. If the package
            // lookup fails, the code falls back to 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    private static void downloadAndInstall(Activity activity, String apkUrl, boolean forceUpdate, int offerCode) {
        // From Android O the app needs the user's permission to install packages. Without it, the
        // user is sent to that settings screen and nothing downloads, so a later check must offer
        // the update again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, R.string.update_allow_unknown, Toast.LENGTH_LONG).show();
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return;
        }

        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(R.string.update_downloading_title);
        progress.setMessage(activity.getString(R.string.update_downloading_body));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        // A separate client with long timeouts suits a large file: 45 seconds to connect and 180
        // seconds per read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(apkUrl)
                .get()
                .build();

        // OkHttp runs these callbacks on a background thread, so every UI step is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> {
                    dismissQuietly(progress);
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                    // Re-running check gives the user another forced dialog if the server still
                    // requires the update.
                    if (forceUpdate) {
                        check(activity);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    File apkFile = null;
                    try {
                        // A non-2xx status or a missing body becomes an IOException, so it takes
                        // the same failure path as a rejected file, and the catch below deletes
                        // any written file.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        apkFile = writeApk(activity, response.body());
                        if (!matchesInstalledSigner(activity, apkFile)) {
                            throw new IOException("APK package or signer does not match installed app");
                        }
                        final File installFile = apkFile;
                        activity.runOnUiThread(() -> {
                            dismissQuietly(progress);
                            // The offered code is stored before the installer launches, so a
                            // non-forced offer of this version is not shown again even if
                            // installation is abandoned.
                            prefs(activity).edit().putInt(KEY_DISMISSED_CODE, offerCode).apply();
                            installApk(activity, installFile);
                        });
                    } catch (Exception e) {
                        if (apkFile != null) {
                            //noinspection ResultOfMethodCallIgnored
                            apkFile.delete();
                        }
                        activity.runOnUiThread(() -> {
                            dismissQuietly(progress);
                            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                            // As in onFailure, a failed forced download shows the forced dialog again.
                            if (forceUpdate) {
                                check(activity);
                            }
                        });
                    }
                } finally {
                    // Closing the response in finally releases the connection whether the write
                    // succeeded or threw.
                    response.close();
                }
            }
        });
    }

    private static File writeApk(Activity activity, ResponseBody body) throws IOException {
        // A single fixed file name means each download overwrites the previous one instead of
        // filling the cache.
        File out = new File(activity.getCacheDir(), "eirs-update.apk");
        try (InputStream in = body.byteStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                fos.write(buf, 0, n);
            }
            fos.flush();
        }
        return out;
    }

    /**
     * Returns true only when the archive parses and declares this app's package name. There must
     * also be at least one installed signer, and the archive's signer set must contain all of
     * them. A failed lookup gives false.
     */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledSigner(Activity activity, File apk) {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
            Set<Signature> expected = signersOf(installed);
            Set<Signature> actual = signersOf(archive);
            return !expected.isEmpty() && actual.containsAll(expected);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From Android P, signingInfo gives the current signers for multi-signer packages and
     * otherwise the certificate history, which includes rotated certificates. Older versions read
     * signatures. Null data yields an empty set, which matchesInstalledSigner treats as a
     * mismatch.
     */
    @SuppressWarnings("deprecation")
    private static Set<Signature> signersOf(PackageInfo info) {
        Signature[] sigs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            sigs = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        } else if (info.signatures != null) {
            sigs = info.signatures;
        }
        return sigs == null ? new HashSet<>() : new HashSet<>(Arrays.asList(sigs));
    }

    private static void installApk(Activity activity, File apk) {
        if (apk == null || !apk.isFile()) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The URI authority is the package name plus .fileprovider, so a FileProvider must be
        // registered under that authority for getUriForFile to succeed.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider",
                apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. If no installer activity exists
        // or the launch fails, a toast is shown instead.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismiss can throw if the activity's window is already gone, so errors are ignored after the
     * isShowing check.
     */
    private static void dismissQuietly(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
