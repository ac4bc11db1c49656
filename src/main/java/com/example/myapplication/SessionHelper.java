/*
 * Static helpers that check the stored login against the server and switch between the login and
 * home screens. validateOrClear reports through the callback. It calls onInvalid when there is no
 * local login, no session cookie or a failed user fetch. It calls onValid after the fetched user
 * has been stored. Every invalid path except the first also wipes both the session preferences and
 * the API session.
 */
package com.example.myapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class SessionHelper {

    public interface Callback {
        void onValid();
        void onInvalid();
    }

    private SessionHelper() {
    }

    public static void validateOrClear(Context context, Callback callback) {
        SessionManager session = new SessionManager(context);
        EirsApiClient api = EirsApiClient.getInstance(context);

        if (!session.isLoggedIn()) {
            callback.onInvalid();
            return;
        }
        // Without cookies the server cannot recognise the session, so the local login is dropped
        // without making a network call.
        if (!api.hasSessionCookies()) {
            clearLocalSession(context);
            callback.onInvalid();
            return;
        }

        api.fetchMe(new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                session.applyUser(user);
                callback.onValid();
            }

            @Override
            public void onError(String message) {
                clearLocalSession(context);
                callback.onInvalid();
            }
        });
    }

    public static void clearLocalSession(Context context) {
        new SessionManager(context).clear();
        EirsApiClient.getInstance(context).clearSession();
    }

    public static void openHome(Activity activity, SessionManager session) {
        Intent intent = new Intent(activity, session.homeActivityClass());
        // Clearing the task leaves the new screen as the only one on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
