/*
 * Lets a user view and edit their profile: name, email, an optional password change and a photo.
 * On start it fetches the current user, fills the fields and stores the user in the session. It
 * then shows either the remote photo or a letter placeholder. Saving checks the fields, copies any
 * picked photo into the cache directory and sends everything in one updateSettings call. On
 * success it binds the returned user again and clears the password fields and the picked photo.
 * The save button is disabled while a fetch or save is running.
 */
package com.example.myapplication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class SettingsActivity extends BaseDrawerActivity {

    private ImageView ivProfilePhoto;
    private TextView tvPhotoPlaceholder;
    private TextInputEditText etFirstName;
    private TextInputEditText etLastName;
    private TextInputEditText etEmail;
    private TextInputEditText etCurrentPassword;
    private TextInputEditText etNewPassword;
    private TextInputEditText etConfirmPassword;
    private TextView btnSaveSettings;

    /**
     * This is registered as a field initializer because registerForActivityResult must be called
     * before the activity reaches STARTED. The picked Uri arrives in onPhotoPicked, or null if the
     * user cancels.
     */
    private final ActivityResultLauncher<String> pickPhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    /**
     * pickedPhotoUri is the chosen image and pickedPhotoFile is its cached copy. Later saves reuse
     * the copy until a new pick or a successful save resets both.
     */
    private Uri pickedPhotoUri;
    private File pickedPhotoFile;

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_settings;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navSettings;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.settings_title;
    }

    @Override
    protected void onContentReady() {
        tvPhotoPlaceholder = findViewById(R.id.tvPhotoPlaceholder);
        ivProfilePhoto = findViewById(R.id.ivProfilePhoto);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnSaveSettings = findViewById(R.id.btnSaveSettings);

        clipPhotoCircle(ivProfilePhoto);

        findViewById(R.id.btnChoosePhoto).setOnClickListener(v -> pickPhotoLauncher.launch("image/*"));
        findViewById(R.id.btnCancelSettings).setOnClickListener(v -> finish());
        btnSaveSettings.setOnClickListener(v -> saveSettings());

        loadProfile();
    }

    private void clipPhotoCircle(ImageView imageView) {
        // Clipping to an oval outline shows the photo as a circle. The outline uses the view's
        // current size each time it is requested.
        imageView.setClipToOutline(true);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
    }

    private void loadProfile() {
        // The button is disabled so a save cannot begin before the current profile has arrived.
        // Both callbacks enable it again.
        btnSaveSettings.setEnabled(false);
        Toast.makeText(this, R.string.settings_loading, Toast.LENGTH_SHORT).show();
        EirsApiClient.getInstance(this).fetchMe(new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                btnSaveSettings.setEnabled(true);
                bindUser(user);
            }

            @Override
            public void onError(String message) {
                btnSaveSettings.setEnabled(true);
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void bindUser(JSONObject user) {
        String first = user.optString("first_name", "");
        String last = user.optString("last_name", "");
        String email = user.optString("email", "");
        String displayName = user.optString("display_name", "");
        String photoUrl = user.optString("profile_photo_url", "");

        etFirstName.setText(first);
        etLastName.setText(last);
        etEmail.setText(email);

        // Storing the user in the session before refreshing the drawer lets the drawer show the
        // new name and photo.
        sessionManager.applyUser(user);
        refreshDrawerUserInfo();

        // The placeholder letter comes from display_name alone: "ben" gives "B" and an empty name
        // gives "?". This differs from SessionManager, which falls back to the email.
        String avatar = displayName.isEmpty() ? "?" : displayName.substring(0, 1).toUpperCase();
        tvPhotoPlaceholder.setText(avatar);

        if (!photoUrl.isEmpty()) {
            loadRemotePhoto(photoUrl);
        } else {
            showPlaceholder(avatar);
        }
    }

    private void loadRemotePhoto(String url) {
        // The download runs on a new thread because network access is not allowed on the main
        // thread. The views are touched only back on the UI thread.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                runOnUiThread(() -> {
                    // A stream that does not decode to an image leaves the current placeholder in
                    // place. Connection failures are dropped the same way.
                    if (bitmap != null) {
                        ivProfilePhoto.setImageBitmap(bitmap);
                        ivProfilePhoto.setVisibility(View.VISIBLE);
                        tvPhotoPlaceholder.setVisibility(View.GONE);
                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void onPhotoPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        pickedPhotoUri = uri;
        // Clearing the old cached copy makes resolvePhotoFile copy the newly picked image.
        pickedPhotoFile = null;
        ivProfilePhoto.setImageURI(uri);
        ivProfilePhoto.setVisibility(View.VISIBLE);
        tvPhotoPlaceholder.setVisibility(View.GONE);
    }

    private void saveSettings() {
        String firstName = textOf(etFirstName);
        String lastName = textOf(etLastName);
        String email = textOf(etEmail);
        String currentPassword = textOf(etCurrentPassword);
        String newPassword = textOf(etNewPassword);
        String confirmPassword = textOf(etConfirmPassword);

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        // Filling any one of the three password fields starts a password change, and then all
        // three checks apply. For example, filling only the current password fails the length
        // check first, because the new password is empty.
        boolean wantsPasswordChange = !newPassword.isEmpty()
                || !confirmPassword.isEmpty()
                || !currentPassword.isEmpty();

        if (wantsPasswordChange) {
            // The checks run in this order: length, match, then current password present. The
            // first failure stops the save.
            if (newPassword.length() < 8) {
                Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentPassword.isEmpty()) {
                Toast.makeText(this, R.string.settings_current_password, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // When no photo was picked this is null, and the settings are sent without a photo.
        File photoFile = resolvePhotoFile();
        // A picked photo that could not be copied stops the save instead of saving without it.
        if (photoFile == null && pickedPhotoUri != null) {
            Toast.makeText(this, R.string.ocr_image_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The button stays disabled until one of the callbacks runs, so a second tap cannot send a
        // duplicate update.
        btnSaveSettings.setEnabled(false);

        EirsApiClient.getInstance(this).updateSettings(
                firstName, lastName, email,
                currentPassword, newPassword, confirmPassword,
                photoFile,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        btnSaveSettings.setEnabled(true);
                        // A response without a user object skips the rebinding, but the fields are
                        // still cleared and success is still reported.
                        try {
                            JSONObject user = result.getJSONObject("user");
                            sessionManager.applyUser(user);
                            bindUser(user);
                            refreshDrawerUserInfo();
                        } catch (Exception ignored) {
                        }
                        etCurrentPassword.setText("");
                        etNewPassword.setText("");
                        etConfirmPassword.setText("");
                        pickedPhotoUri = null;
                        pickedPhotoFile = null;
                        Toast.makeText(SettingsActivity.this, R.string.settings_saved, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String message) {
                        btnSaveSettings.setEnabled(true);
                        Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Copies the picked image into the cache directory so it can be uploaded as a file. */
    private File resolvePhotoFile() {
        // A copy made during an earlier failed save is reused, so a retry does not copy the image
        // again.
        if (pickedPhotoFile != null && pickedPhotoFile.exists()) {
            return pickedPhotoFile;
        }
        if (pickedPhotoUri == null) {
            return null;
        }
        try {
            // The timestamp in the file name keeps each copy in a separate file.
            File out = new File(getCacheDir(), "profile_upload_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(pickedPhotoUri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                if (in == null) {
                    return null;
                }
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }
            pickedPhotoFile = out;
            return out;
        } catch (Exception e) {
            // Any I/O failure returns null, which saveSettings reports as an image error while a
            // photo is picked.
            return null;
        }
    }

    private String textOf(TextInputEditText field) {
        // Returns the trimmed text, or an empty string when the field has no Editable, so callers
        // can test isEmpty without null checks.
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private void showPlaceholder(String letter) {
        tvPhotoPlaceholder.setText(letter);
        tvPhotoPlaceholder.setVisibility(View.VISIBLE);
        ivProfilePhoto.setVisibility(View.GONE);
    }

}
