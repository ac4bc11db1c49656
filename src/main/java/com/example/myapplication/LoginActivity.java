/*
 * Signs a user in and routes them by role. At startup, a stored session shows a gate layout while
 * SessionHelper validates it, opening home when valid and falling back to the login form
 * otherwise; with no session the form shows at once. Submitting checks the input locally, clears
 * the API client's session and calls login. On success it stores the user in SessionManager and
 * starts the staff or reporter dashboard as a fresh task.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set only by showLoginForm. setLoading dereferences it, so setLoading must run only after the
     * form has been shown.
     */
    private View btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager existing = new SessionManager(this);
        if (existing.isLoggedIn()) {
            setContentView(R.layout.activity_session_gate);
            SessionHelper.validateOrClear(this, new SessionHelper.Callback() {
                @Override
                public void onValid() {
                    SessionHelper.openHome(LoginActivity.this, existing);
                }

                @Override
                public void onInvalid() {
                    showLoginForm();
                }
            });
            // Returning here keeps the login form from replacing the gate layout before validation
            // answers; the callbacks decide which screen follows.
            return;
        }
        showLoginForm();
    }

    private void showLoginForm() {
        setContentView(R.layout.activity_login);
        btnSubmit = findViewById(R.id.btnSignInSubmit);
        findViewById(R.id.btnBackToHome).setOnClickListener(v -> finish());
        findViewById(R.id.tvRegisterLink).setOnClickListener(v ->
                startActivity(new Intent(this, RegistrationActivity.class)));
        btnSubmit.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        TextInputEditText etEmail = findViewById(R.id.etEmail);
        TextInputEditText etPassword = findViewById(R.id.etPassword);

        // The email is trimmed, but the password is sent exactly as typed, including any leading
        // or trailing spaces.
        String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button while the request runs stops a second tap from sending another
        // login.
        setLoading(true);
        EirsApiClient api = EirsApiClient.getInstance(this);
        api.clearSession();
        api.login(email, password, new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                setLoading(false);
                SessionManager session = new SessionManager(LoginActivity.this);
                session.saveEmail(email);
                try {
                    JSONObject user = data.getJSONObject("user");
                    session.applyUser(user);
                    String role = user.optString("role", "Reporter");
                    Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    // The role match is exact and case-sensitive. Only "Staff" reaches the staff
                    // dashboard; "staff", a missing role (read as "Reporter") or any other value
                    // goes to DashboardActivity and also triggers an immediate offline sync.
                    Class<?> dest = "Staff".equals(role)
                            ? StaffDashboardActivity.class : DashboardActivity.class;
                    if (!"Staff".equals(role)) {
                        OfflineSyncManager.getInstance(LoginActivity.this).syncNow(true);
                    }
                    Intent intent = new Intent(LoginActivity.this, dest);
                    // NEW_TASK together with CLEAR_TASK drops this activity and everything beneath
                    // it, so Back from the dashboard does not return to the login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    session.saveRole("Reporter");
                    Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(String message) {
                // Re-enables the button so the user can retry, and shows the client's error
                // message as given.
                setLoading(false);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setLoading(boolean loading) {
        btnSubmit.setEnabled(!loading);
    }
}
