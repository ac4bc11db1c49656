/*
 * Drives the landing screen through Robolectric and checks its text, the partner carousel and its
 * two entry buttons. Views are read only after the main looper has run, and each button click is
 * checked by reading the next started intent from the activity's shadow.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTestBase {

    /**
     * Looks the id up inside the given parent, so the same child ids can be read from each
     * included stat, service, category and step block.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void landingPageShowsHeroStatsCarouselCardsAndOpensSignInAndRegister() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-thread work queued during setup, so text filled in after creation is present
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.findViewById(android.R.id.content);

        assertEquals("Protect Bago City's\nenvironment together", text(page, R.id.tvHeroTitle));
        View barangays = activity.findViewById(R.id.statBarangays);
        assertEquals("24", text(barangays, R.id.tvStatValue));
        assertEquals("Barangays", text(barangays, R.id.tvStatLabel));
        assertEquals("24/7", text(activity.findViewById(R.id.statAccess), R.id.tvStatValue));

        ViewPager2 pager = activity.findViewById(R.id.partnerPager);
        assertEquals(2, pager.getAdapter().getItemCount());
        // Moves to index 1 without animation; the looper must run again before the counter reads
        // "02 / 02", meaning page 2 of 2.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02 / 02", text(page, R.id.tvPartnerPage));

        assertEquals("Report an Incident", text(activity.findViewById(R.id.serviceReport), R.id.tvServiceTitle));
        assertEquals("Water Pollution", text(activity.findViewById(R.id.catWater), R.id.tvCategoryTitle));
        assertEquals("04", text(activity.findViewById(R.id.step4), R.id.stepNumber));

        // getNextStartedActivity removes the intent it returns, so the second click is checked
        // against its own entry.
        activity.findViewById(R.id.btnHeaderSignIn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
