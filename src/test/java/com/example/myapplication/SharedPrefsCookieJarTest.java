/*
 * Tests SharedPrefsCookieJar. Each check reads through a new jar over the same Application, so the
 * results show what was kept beyond the instance that saved the cookies. The first test covers
 * host and domain matching, path scoping, Secure cookies, replacement of a cookie by name, and
 * clear. The second covers the thirty-day lifetime cap, kept short lifetimes and pruning of
 * expired or Max-Age=0 cookies.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsCookieJarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private static final HttpUrl API = HttpUrl.get("http://127.0.0.1:18765/api/login");

    private static String names(List<Cookie> cookies) {
        StringBuilder sb = new StringBuilder();
        // Joins name=value pairs with commas, adding a separator only after the first; no cookies
        // gives an empty string.
        for (Cookie c : cookies) sb.append(sb.length() > 0 ? "," : "").append(c.name()).append('=').append(c.value());
        return sb.toString();
    }

    @Test
    public void cookiesSurviveANewJarAndGoOnlyToMatchingHostsAndPaths() {
        HttpUrl portal = HttpUrl.get("http://portal.test/api/login");
        // Both cookies are host-only for the loopback host, one scoped to the root path and one to
        // /admin.
        new SharedPrefsCookieJar(app).saveFromResponse(API, Arrays.asList(
                Cookie.parse(API, "SESSION=abc; Path=/; HttpOnly"),
                Cookie.parse(API, "pref=1; Path=/admin")));
        // The Domain attribute makes SESSION match subdomains too, and the Secure cookie may only
        // go over https.
        new SharedPrefsCookieJar(app).saveFromResponse(portal, Arrays.asList(
                Cookie.parse(portal, "SESSION=other; Path=/; Domain=portal.test"),
                Cookie.parse(portal, "tls=1; Path=/; Secure")));

        SharedPrefsCookieJar jar = new SharedPrefsCookieJar(app);
        // /api/me is outside /admin, so only the root-path cookie goes.
        assertEquals("SESSION=abc", names(jar.loadForRequest(HttpUrl.get("http://127.0.0.1:18765/api/me"))));
        assertEquals(2, jar.loadForRequest(HttpUrl.get("http://127.0.0.1:18765/admin/x")).size());
        // The subdomain gets the domain cookie, but not the Secure one over plain http.
        assertEquals("SESSION=other", names(jar.loadForRequest(HttpUrl.get("http://m.portal.test/api/me"))));
        assertEquals(2, jar.loadForRequest(HttpUrl.get("https://portal.test/")).size());
        // A host with no stored cookies gets none.
        assertEquals("", names(jar.loadForRequest(HttpUrl.get("http://10.0.0.9/api/me"))));

        // Same name, host and path, so the new value replaces the old one.
        jar.saveFromResponse(API, Collections.singletonList(Cookie.parse(API, "SESSION=def; Path=/")));
        assertEquals("SESSION=def", names(new SharedPrefsCookieJar(app).loadForRequest(API)));

        // clear must wipe the stored copy as well, since a fresh jar then has nothing.
        jar.clear();
        SharedPrefsCookieJar fresh = new SharedPrefsCookieJar(app);
        assertFalse(fresh.hasCookies());
        assertTrue(fresh.loadForRequest(API).isEmpty());
    }

    @Test
    public void lifetimesAreCappedAtThirtyDaysAndExpiredCookiesArePruned() throws Exception {
        long now = System.currentTimeMillis();
        long cap = TimeUnit.DAYS.toMillis(30);
        SharedPrefsCookieJar jar = new SharedPrefsCookieJar(app);
        // A session cookie with no expiry, a one-year Max-Age, a one-day Max-Age and one that
        // expires 300 ms from now.
        jar.saveFromResponse(API, Arrays.asList(
                Cookie.parse(API, "session=s; Path=/"),
                Cookie.parse(API, "year=y; Path=/; Max-Age=31536000"),
                Cookie.parse(API, "day=d; Path=/; Max-Age=86400"),
                new Cookie.Builder().name("brief").value("b").hostOnlyDomain("127.0.0.1")
                        .expiresAt(now + 300).build()));

        List<Cookie> loaded = new SharedPrefsCookieJar(app).loadForRequest(API);
        assertEquals(4, loaded.size());
        for (Cookie c : loaded) {
            long life = c.expiresAt() - now;
            if (c.name().equals("day")) {
                // A one-day lifetime is under the cap and kept as is, within a minute.
                assertTrue(Math.abs(life - TimeUnit.DAYS.toMillis(1)) < 60_000);
            } else if (!c.name().equals("brief")) {
                // The session and one-year cookies both end up at about thirty days, within a
                // minute either way, and persistent.
                assertTrue(c.name() + " lives " + life, life > cap - 60_000 && life <= cap + 60_000);
                assertTrue(c.persistent());
            }
        }

        while (System.currentTimeMillis() <= now + 300) Thread.sleep(20);
        String left = names(new SharedPrefsCookieJar(app).loadForRequest(API));
        // Only the three longer-lived cookies are left, and the expired one is pruned on load.
        assertEquals(3, left.split(",").length);
        assertFalse(left, left.contains("brief"));

        // Max-Age=0 expires the stored year cookie, removing it.
        jar.saveFromResponse(API, Collections.singletonList(Cookie.parse(API, "year=; Path=/; Max-Age=0")));
        assertFalse(names(new SharedPrefsCookieJar(app).loadForRequest(API)).contains("year="));
    }
}
