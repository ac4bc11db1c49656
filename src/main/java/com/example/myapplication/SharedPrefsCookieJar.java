/*
 * Keeps OkHttp cookies in a private SharedPreferences file so they outlive the process. Each
 * cookie is stored as one tab-separated string under the key host|name. A string set under
 * KEY_NAMES indexes those keys. saveFromResponse caps expiries and adds entries; loadForRequest
 * walks the index, prunes missing, unreadable or expired entries and returns the ones matching the
 * URL. Both are synchronized on the jar, so their read-modify-write of the index cannot
 * interleave.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie persistence in SharedPreferences: uses commit() and keeps cookies up to 30 days.
 */
public class SharedPrefsCookieJar implements CookieJar {

    private static final String PREFS = "eirs_cookies";
    private static final String KEY_NAMES = "cookie_names";
    /**
     * Cap on stored lifetime: 30 days, which is 2,592,000,000 ms.
     */
    private static final long PERSIST_MS = TimeUnit.DAYS.toMillis(30);

    private final SharedPreferences prefs;

    public SharedPrefsCookieJar(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Copied because the set returned by getStringSet must not be modified in place; re-adding
        // an existing key leaves it once.
        Set<String> names = new HashSet<>(prefs.getStringSet(KEY_NAMES, new HashSet<>()));

        for (Cookie cookie : cookies) {
            Cookie persistent = makePersistent(cookie);
            // Keyed by request host and name only, so a later cookie with the same name from the
            // same host overwrites the earlier one whatever its path or domain.
            String entryKey = cookieKey(url, persistent.name());
            editor.putString(entryKey, serialize(persistent));
            names.add(entryKey);
        }

        editor.putStringSet(KEY_NAMES, names);
        // commit() writes synchronously, blocking the caller until the file is saved.
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Set<String> names = new HashSet<>(prefs.getStringSet(KEY_NAMES, new HashSet<>()));
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> validNames = new HashSet<>();
        boolean changed = false;

        for (String entryKey : names) {
            String raw = prefs.getString(entryKey, null);
            // An index key with no stored value is only dropped from the index.
            if (raw == null) {
                changed = true;
                continue;
            }
            // Unreadable entries are deleted as well as dropped from the index.
            Cookie cookie = deserialize(url, raw);
            if (cookie == null) {
                editor.remove(entryKey);
                changed = true;
                continue;
            }
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(entryKey);
                changed = true;
                continue;
            }
            // A live cookie that does not match this URL stays stored for other requests.
            if (cookie.matches(url)) {
                result.add(cookie);
            }
            validNames.add(entryKey);
        }

        // Writes only when something was pruned. Example: three keys with one expired leave two
        // valid keys and one commit.
        if (changed || validNames.size() != names.size()) {
            editor.putStringSet(KEY_NAMES, validNames);
            editor.commit();
        }
        return result;
    }

    public void clear() {
        // Clears the whole file: every cookie entry and the index.
        prefs.edit().clear().commit();
    }

    public boolean hasCookies() {
        // Counts index keys only, so expired entries that no load has pruned yet still count.
        Set<String> names = prefs.getStringSet(KEY_NAMES, new HashSet<>());
        return names != null && !names.isEmpty();
    }

    private static Cookie makePersistent(Cookie cookie) {
        long expiresAt = cookie.expiresAt();
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE is OkHttp's marker for a session cookie. Example: a one-year cookie saved
        // now is stored as now + 2,592,000,000 ms. An already expired cookie (a server's delete)
        // keeps its expiry, so the next load prunes it.
        if (expiresAt == Long.MAX_VALUE || expiresAt > now + PERSIST_MS) {
            expiresAt = now + PERSIST_MS;
        }
        Cookie.Builder builder = new Cookie.Builder()
                .name(cookie.name())
                .value(cookie.value())
                .expiresAt(expiresAt);
        if (cookie.hostOnly()) {
            builder.hostOnlyDomain(cookie.domain());
        } else {
            builder.domain(cookie.domain());
        }
        String path = cookie.path();
        if (path != null && !path.isEmpty()) {
            builder.path(path);
        }
        if (cookie.secure()) {
            builder.secure();
        }
        if (cookie.httpOnly()) {
            builder.httpOnly();
        }
        return builder.build();
    }

    private static String cookieKey(HttpUrl url, String name) {
        return url.host() + "|" + name;
    }

    private static String serialize(Cookie cookie) {
        // Eight fields in fixed order, flags as 1 or 0; deserialize reads them back by these
        // positions.
        return cookie.name()
                + "\t" + cookie.value()
                + "\t" + cookie.expiresAt()
                + "\t" + cookie.domain()
                + "\t" + cookie.path()
                + "\t" + (cookie.secure() ? "1" : "0")
                + "\t" + (cookie.httpOnly() ? "1" : "0")
                + "\t" + (cookie.hostOnly() ? "1" : "0");
    }

    private static Cookie deserialize(HttpUrl url, String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // A value with no tab is parsed as a Set-Cookie string for the request URL and gets the
        // same expiry cap.
        if (!raw.contains("\t")) {
            Cookie legacy = Cookie.parse(url, raw);
            return legacy != null ? makePersistent(legacy) : null;
        }
        // The -1 limit keeps trailing empty fields, so an empty last field still counts toward the
        // eight.
        String[] parts = raw.split("\t", -1);
        if (parts.length < 8) {
            return null;
        }
        try {
            long expiresAt = Long.parseLong(parts[2]);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(parts[0])
                    .value(parts[1])
                    .expiresAt(expiresAt)
                    .path(parts[4].isEmpty() ? "/" : parts[4]);
            if ("1".equals(parts[7])) {
                builder.hostOnlyDomain(parts[3]);
            } else {
                builder.domain(parts[3]);
            }
            if ("1".equals(parts[5])) {
                builder.secure();
            }
            if ("1".equals(parts[6])) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }
}
