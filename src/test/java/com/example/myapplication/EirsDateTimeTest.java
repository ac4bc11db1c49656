/*
 * Checks that server timestamps and the current time are shown in Manila time with US month names
 * whatever the device zone, and how blank or unreadable input is shown. The zone and locale are
 * JVM-wide defaults, so they are moved far from Manila before each test and restored afterwards.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EirsDateTimeTest {

    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void farAwayDevice() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void serverTimesShowInManilaTimeWhateverTheDeviceZone() {
        // 14:30 in the server text is shown as 2:30 PM, so the text is read as Manila time rather
        // than converted from New York time. The surrounding spaces are trimmed.
        assertEquals("Mar 5, 2024 2:30 PM", EirsDateTime.formatSubmitted(" 2024-03-05 14:30:00 "));

        SimpleDateFormat manila = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
        manila.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
        // The minute may change between these calls, so either the reading taken before or the one
        // taken after is accepted.
        String before = manila.format(new Date());
        String now = EirsDateTime.nowDisplay();
        String after = manila.format(new Date());
        assertTrue(now, now.equals(before) || now.equals(after));
    }

    @Test
    public void blankShowsDashAndUnparseableTextIsKept() {
        assertEquals("—", EirsDateTime.formatSubmitted(null));
        assertEquals("—", EirsDateTime.formatSubmitted("   "));
        assertEquals("yesterday", EirsDateTime.formatSubmitted(" yesterday "));
    }
}
