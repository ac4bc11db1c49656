package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AppUpdateCheckerTest extends ServerTestBase {

    /** A check left in flight by an earlier test's screen would silently skip this one's, unlike in a new process. */
    @Before
    public void noCheckInFlight() throws Exception {
        // The flag is a static AtomicBoolean, so it outlives each test within one JVM. Reflection
        // reaches it without changing its visibility.
        Field flag = AppUpdateChecker.class.getDeclaredField("CHECK_IN_FLIGHT");
        flag.setAccessible(true);
        ((AtomicBoolean) flag.get(null)).set(false);
    }

    /** Restarts the stub so it publishes an APK-shaped archive of another app at its download path. */
    private void publishForeignApk() throws Exception {
        // The archive holds a manifest naming a different package plus a four-byte classes.dex
        // entry. That is enough to be APK-shaped while belonging to another app.
        File apk = File.createTempFile("other-app", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"com.other.app\"/>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{'d', 'e', 'x', '\n'});
        }
        // The property must be set when the stub starts, so the stub is stopped and started again
        // on the same port. The finally block clears the property even if the start fails, so it
        // cannot leak into later starts.
        server.stop();
        System.setProperty("stub.apk_file", apk.getPath());
        try {
            server = StubServer.start(URI.create(ApiConfig.BASE_URL).getPort());
        } finally {
            System.clearProperty("stub.apk_file");
        }
        // Confirms that the download path answers 200 without any session cookie before the app
        // requests it.
        assertEquals(200, JobFixtures.statusWithCookie("/downloads/EIRS-Bago-Android.apk", ""));
    }

    private static AlertDialog offerAfter(Object previous) {
        // Waits for an AlertDialog that differs from the one passed in, so an earlier dialog is
        // not mistaken for the next offer. Passing null accepts any AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersUpdateLaterIsStoredAndForeignApkIsRefused() throws Exception {
        publishForeignApk();
        // Offers version code 19, not forced, with release notes. The expected message joins the
        // version name and the notes with a blank line.
        server.setAppVersion(19, "1.4.0", false, "Faster map loading.", null);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        SharedPreferences updates = app.getSharedPreferences("eirs_update", Context.MODE_PRIVATE);

        Robolectric.buildActivity(NotificationsActivity.class).setup();
        AlertDialog offer = offerAfter(null);
        assertEquals("Version 1.4.0 is available.\n\nFaster map loading.",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The negative button must store 19 as the dismissed code and close the dialog.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> updates.getInt("dismissed_version_code", 0) == 19);
        assertFalse(offer.isShowing());

        // A higher code, 20, is offered although 19 was dismissed, which shows that dismissal
        // applies to a single version code.
        server.setAppVersion(20, "1.5.0", false, "Security fix.", null);
        // Granting install permission lets the flow reach the download. The download is then
        // refused because the served archive is another app's.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog second = offerAfter(offer);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Download failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused file must not stay in the cache, no installer may start, and accepting the
        // offer must leave the stored dismissal at 19.
        assertFalse(new File(app.getCacheDir(), "eirs-update.apk").exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(19, updates.getInt("dismissed_version_code", 0));
    }

    @Test
    public void forcedOfferWithoutMessageComesBackAfterFailedDownload() throws Exception {
        // This version is forced and has null notes, so the message falls back to a default
        // sentence where the notes would go.
        server.setAppVersion(19, "1.4.0", true, null, null);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        Robolectric.buildActivity(NotificationsActivity.class).setup();
        AlertDialog offer = offerAfter(null);
        assertEquals("Version 1.4.0 is available.\n\nThis update includes fixes and improvements.",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Download failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Because the update is forced, a new offer dialog must appear and be showing after the
        // failed download.
        assertTrue(offerAfter(offer).isShowing());
    }
}
