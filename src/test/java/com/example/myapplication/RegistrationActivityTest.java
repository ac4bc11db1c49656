/*
 * Drives the registration screen through Robolectric against the per-test server from the base
 * class. Each test draws a fake identity card into a PNG and returns it as the result of the
 * picker that the upload area starts. It then runs the main looper until the text-recognition step
 * settles. The first test checks the filled fields, a password-mismatch refusal, a successful
 * registration that opens the login screen, and a sign-in with the new account. The second checks
 * that an address whose area part is only a generic word leaves the form unverified.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ShadowFdImageDecoder.class)
public class RegistrationActivityTest extends ServerTestBase {

    /**
     * Draws a 1400×420 white card with three bold 44-point black lines (surname, given names,
     * address) at heights 100, 210 and 320, and saves it as national-id.png in the app cache.
     * Every call overwrites the same file.
     */
    private File idCard(String address) throws Exception {
        // Headless mode has to be set before AWT builds any graphics, so the image can be drawn
        // without a display.
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(1400, 420, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        g.drawString("Last Name: SANTOS", 40, 100);
        g.drawString("Given Names: ANA MARIE", 40, 210);
        g.drawString("Address: " + address, 40, 320);
        g.dispose();
        File file = new File(app.getCacheDir(), "national-id.png");
        ImageIO.write(img, "png", file);
        return file;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void idPictureFillsTheFormAndValidFormRegistersAnAccountThatCanSignIn() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.layoutIdUpload).isEnabled());
        // The create button starts disabled and is expected to stay so until an ID is verified.
        assertFalse(activity.findViewById(R.id.btnCreateAccount).isEnabled());

        activity.findViewById(R.id.layoutIdUpload).performClick();
        // The click must have started an activity for result. The recorded intent is handed back
        // below, so the request code matches.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(idCard("12 Rizal Street, Poblacion, Bago City"))));
        // The create button turning enabled is the sign that recognition finished and found an
        // address in the city.
        waitFor(() -> activity.findViewById(R.id.btnCreateAccount).isEnabled());

        // The address line is split at commas. The first part fills the street, the second selects
        // the area spinner entry, and the status joins given names, surname, area and city.
        assertEquals("ANA MARIE", text(activity, R.id.etGivenNames));
        assertEquals("SANTOS", text(activity, R.id.etLastName));
        assertEquals("12 Rizal Street", text(activity, R.id.etStreet));
        assertEquals("Poblacion", ((Spinner) activity.findViewById(R.id.spinnerBarangay)).getSelectedItem());
        assertEquals("ID verified: ANA MARIE SANTOS, Poblacion, Bago City", text(activity, R.id.tvOcrStatus));

        ((TextView) activity.findViewById(R.id.etMobile)).setText("09171234567");
        ((TextView) activity.findViewById(R.id.etEmail)).setText("ana@eirs.test");
        ((TextView) activity.findViewById(R.id.etPassword)).setText("anapass123");
        ((TextView) activity.findViewById(R.id.etConfirmPassword)).setText("anapass124");
        ((CheckBox) activity.findViewById(R.id.cbTerms)).setChecked(true);
        // The confirmation differs from the password in its last character, so submission is
        // refused with a toast.
        activity.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals("Passwords do not match.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.etConfirmPassword)).setText("anapass123");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        // Registration runs asynchronously, and success finishes the screen.
        waitFor(activity::isFinishing);
        assertEquals("Registration successful. You can now sign in.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The new account signs in through the base helper. The session's display name is the
        // given names followed by the surname, and the role is Reporter.
        signIn("ana@eirs.test", "anapass123");
        SessionManager session = new SessionManager(app);
        assertEquals("ANA MARIE SANTOS", session.getDisplayName());
        assertEquals("Reporter", session.getRole());
    }

    @Test
    public void addressPartWithOnlyABarangayWordMatchesNoBarangay() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.layoutIdUpload).isEnabled());
        activity.findViewById(R.id.layoutIdUpload).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(idCard("12 Rizal Street, Barangay, Bago City"))));
        // Nothing gets enabled in this case, so the end of recognition is detected by the progress
        // indicator going GONE.
        waitFor(() -> activity.findViewById(R.id.progressOcr).getVisibility() == View.GONE);

        // The middle address part is only the generic word and matches no area entry. So the
        // status reports no city address, the spinner stays at position 0, and account creation
        // stays disabled.
        assertEquals("No Bago City address was found on the ID.", text(activity, R.id.tvOcrStatus));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerBarangay)).getSelectedItemPosition());
        assertFalse(activity.findViewById(R.id.btnCreateAccount).isEnabled());
    }
}
