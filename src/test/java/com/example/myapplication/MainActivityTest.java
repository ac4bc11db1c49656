package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsLandingPageWhenSignedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView hero = activity.findViewById(R.id.tvHeroTitle);
        assertEquals(View.VISIBLE, hero.getVisibility());
        assertTrue(hero.getText().toString().contains(activity.getString(R.string.landing_hero_highlight)));
    }
}
