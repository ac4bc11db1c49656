/*
 * Registers a resident account only after a photo of an ID has been read by a server-side OCR
 * endpoint through EirsApiClient and judged to carry an address whose city contains "bago" and
 * whose barangay matches the resource list. On creation the activity warms the OCR engine and
 * keeps ID upload disabled until warm-up answers. An image picked before the engine is ready is
 * parked in pendingIdUri and replayed once warm-up succeeds. A picked image is downscaled, rotated
 * per EXIF, written to a cache JPEG and sent for verification, and the response fills the name and
 * address fields and sets idResidenceVerified. That flag gates the Create Account button, and
 * attemptRegistration checks it again with the local field rules before calling register.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity {

    private View layoutIdUpload;
    private ImageView ivIdPreview;
    private ProgressBar progressOcr;
    private TextView tvOcrStatus;
    private EditText etGivenNames;
    private EditText etLastName;
    private EditText etNationalId;
    private EditText etStreet;
    private EditText etMobile;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private Spinner spinnerBarangay;
    private CheckBox cbTerms;
    private View btnCreateAccount;

    /**
     * Loaded from the bago_barangays array; index 0 is treated everywhere as "no choice", since
     * the code only accepts a spinner position greater than 0.
     */
    private String[] barangayOptions;
    /**
     * Set true only by a successful warm-up and set false again by any warm-up error.
     */
    private boolean ocrEngineReady;
    /**
     * Cleared whenever a new image is picked or verification fails, and set only in
     * applyVerifiedId, so a result from an earlier image can never enable the button for a later
     * one.
     */
    private boolean idResidenceVerified;
    /**
     * Holds at most one image; a second pick during warm-up overwrites the first.
     */
    private Uri pendingIdUri;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. GetContent hands back null when the user cancels, and
     * onIdImagePicked ignores that.
     */
    private final ActivityResultLauncher<String> pickIdLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onIdImagePicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        layoutIdUpload = findViewById(R.id.layoutIdUpload);
        ivIdPreview = findViewById(R.id.ivIdPreview);
        progressOcr = findViewById(R.id.progressOcr);
        tvOcrStatus = findViewById(R.id.tvOcrStatus);
        etGivenNames = findViewById(R.id.etGivenNames);
        etLastName = findViewById(R.id.etLastName);
        etNationalId = findViewById(R.id.etNationalId);
        etStreet = findViewById(R.id.etStreet);
        spinnerBarangay = findViewById(R.id.spinnerBarangay);
        etMobile = findViewById(R.id.etMobile);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        cbTerms = findViewById(R.id.cbTerms);

        setupBarangaySpinner();

        findViewById(R.id.btnBackToHome).setOnClickListener(v -> finish());
        findViewById(R.id.tvSignInLink).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        // Starts disabled and dimmed; only applyVerifiedId can enable it.
        btnCreateAccount.setEnabled(false);
        btnCreateAccount.setAlpha(0.55f);
        btnCreateAccount.setOnClickListener(v -> attemptRegistration());

        // Before the engine is ready, a tap starts a forced warm-up instead of opening the picker.
        // Because a failed warm-up re-enables the upload views, this tap is the retry path.
        View.OnClickListener pickIdImage = v -> {
            if (!ocrEngineReady) {
                Toast.makeText(this, R.string.ocr_wait_warm, Toast.LENGTH_SHORT).show();
                warmOcrEngine(true);
                return;
            }
            pickIdLauncher.launch("image/*");
        };
        layoutIdUpload.setOnClickListener(pickIdImage);
        ivIdPreview.setOnClickListener(pickIdImage);

        // Upload stays disabled until the first warm-up callback; forceRetry is false because
        // nothing has run yet.
        setIdUploadEnabled(false);
        warmOcrEngine(false);
    }

    /**
     * With forceRetry false, a ready engine is left alone. Otherwise the spinner and a warming
     * status are shown and upload is disabled while the server call is in flight.
     */
    private void warmOcrEngine(boolean forceRetry) {
        if (ocrEngineReady && !forceRetry) {
            return;
        }
        setOcrLoading(true, getString(R.string.ocr_warming_model));
        setIdUploadEnabled(false);
        EirsApiClient.getInstance(this).warmRegistrationOcr(new EirsApiClient.ApiCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject data) {
                // A null body or a missing "success" key counts as success; only an explicit false
                // is routed to onError, with the server's "error" text or a default.
                boolean okStatus = data == null || data.optBoolean("success", true);
                if (!okStatus) {
                    onError(data != null ? data.optString("error", "Warm-up failed") : "Warm-up failed");
                    return;
                }
                ocrEngineReady = true;
                setIdUploadEnabled(true);
                // "already_warm" only chooses which ready message is shown.
                boolean alreadyWarm = data != null && data.optBoolean("already_warm", false);
                setOcrLoading(false, getString(alreadyWarm ? R.string.ocr_ready : R.string.ocr_model_ready));
                // The pending URI is cleared before the replay, so onIdImagePicked, now seeing a
                // ready engine, runs OCR instead of parking the image again.
                if (pendingIdUri != null) {
                    Uri pending = pendingIdUri;
                    pendingIdUri = null;
                    onIdImagePicked(pending);
                }
            }

            @Override
            public void onError(String message) {
                // Upload is re-enabled even on failure, so that a tap reaches pickIdImage, which
                // forces another warm-up.
                ocrEngineReady = false;
                setIdUploadEnabled(true);
                setOcrLoading(false, getString(R.string.ocr_warm_failed_retry));
            }
        });
    }

    /**
     * Uses the same 0.55 alpha as the disabled Create Account button. Both views are toggled
     * because either one opens the picker.
     */
    private void setIdUploadEnabled(boolean enabled) {
        layoutIdUpload.setAlpha(enabled ? 1f : 0.55f);
        layoutIdUpload.setEnabled(enabled);
        ivIdPreview.setEnabled(enabled);
    }

    private void setupBarangaySpinner() {
        barangayOptions = getResources().getStringArray(R.array.bago_barangays);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                barangayOptions
        );
        spinnerBarangay.setAdapter(adapter);
    }

    /**
     * A null URI from a cancelled pick returns early, leaving the previous preview and
     * verification state untouched. Any real image first resets verification and disables the
     * button, then either parks the image or runs OCR.
     */
    private void onIdImagePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        ivIdPreview.setImageURI(uri);
        ivIdPreview.setVisibility(View.VISIBLE);
        layoutIdUpload.setVisibility(View.GONE);
        idResidenceVerified = false;
        btnCreateAccount.setEnabled(false);
        btnCreateAccount.setAlpha(0.55f);
        if (etNationalId != null) {
            etNationalId.setText(R.string.id_not_verified);
        }

        if (!ocrEngineReady) {
            pendingIdUri = uri;
            warmOcrEngine(true);
            return;
        }
        runOcr(uri);
    }

    /**
     * Shows the verifying status, writes a downscaled copy of the image to a temp file and uploads
     * it. The temp file is deleted in both callbacks.
     */
    private void runOcr(Uri uri) {
        setOcrLoading(true, getString(R.string.ocr_verifying_residency));
        try {
            File upload = prepareIdUpload(uri);
            EirsApiClient.getInstance(this).verifyRegistrationId(upload, new EirsApiClient.ApiCallback<org.json.JSONObject>() {
                @Override
                public void onSuccess(org.json.JSONObject data) {
                    upload.delete();
                    setOcrLoading(false, null);
                    applyVerifiedId(data);
                }

                @Override
                public void onError(String message) {
                    upload.delete();
                    setOcrLoading(false, null);
                    idResidenceVerified = false;
                    btnCreateAccount.setEnabled(false);
                    btnCreateAccount.setAlpha(0.55f);
                    String display = message != null ? message : getString(R.string.ocr_failed);
                    // The lowercased message is checked for either wording, so a message like
                    // "Request timed out" is replaced with the retry hint.
                    if (display.toLowerCase(Locale.US).contains("timed out")
                            || display.toLowerCase(Locale.US).contains("timeout")) {
                        display = getString(R.string.ocr_timeout_retry_hint);
                    }
                    showOcrMessage(display, false);
                }
            });
        } catch (java.io.IOException ex) {
            setOcrLoading(false, null);
            showOcrMessage(getString(R.string.ocr_image_error), false);
        }
    }

    /**
     * Downscale large photos before upload.
     */
    private File prepareIdUpload(Uri uri) throws java.io.IOException {
        // The temp file lives in the cache dir with a .jpg suffix, and the caller owns deleting
        // it.
        File out = File.createTempFile("eirs_national_id_", ".jpg", getCacheDir());
        final int maxEdge = 1280;
        // The first pass reads only the dimensions, so the full image is not loaded just to pick a
        // sample size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream probe = getContentResolver().openInputStream(uri)) {
            if (probe == null) {
                throw new java.io.IOException("Could not open selected image.");
            }
            BitmapFactory.decodeStream(probe, null, bounds);
        }
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Finds the largest power-of-two sample that keeps the long edge at or above 1280. For
        // 4000x3000: 4000/2 = 2000 ≥ 1280 gives sample 2, and 4000/4 = 1000 stops the loop, so the
        // decode is about 2000x1500. If the bounds cannot be read, outWidth is -1, the loop never
        // runs and sample stays 1.
        while (largest / (sample * 2) >= maxEdge) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
            if (in == null) {
                throw new java.io.IOException("Could not open selected image.");
            }
            android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // When the format cannot be decoded, the original bytes are copied unchanged into the
            // output file with no resizing or rotation.
            if (bitmap == null) {
                try (java.io.InputStream raw = getContentResolver().openInputStream(uri)) {
                    if (raw == null) {
                        throw new java.io.IOException("Could not open selected image.");
                    }
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = raw.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                }
            } else {
                // Rotation comes before the size check, so the scale uses the rotated dimensions.
                bitmap = applyExifOrientation(uri, bitmap);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int largestDim = Math.max(w, h);
                // Exact resize of the sampled bitmap: 2000x1500 gives scale 0.64 and a 1280x960
                // target. Each side is kept at least 1 pixel.
                if (largestDim > maxEdge) {
                    float scale = maxEdge / (float) largestDim;
                    int targetW = Math.max(1, Math.round(w * scale));
                    int targetH = Math.max(1, Math.round(h * scale));
                    android.graphics.Bitmap scaled =
                            android.graphics.Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
                    // createScaledBitmap can return the same instance when no change is needed,
                    // and recycling that instance would free the bitmap still in use.
                    if (scaled != bitmap) {
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                }
                // Written as JPEG at quality 85 whether or not it was resized.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, os);
                bitmap.recycle();
            }
        }
        return out;
    }

    private android.graphics.Bitmap applyExifOrientation(Uri uri, android.graphics.Bitmap bitmap) {
        // Opens the URI a third time because the EXIF tags must be read from the original stream,
        // not from the decoded bitmap.
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return bitmap;
            }
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            int deg;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    deg = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    deg = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    deg = 270;
                    break;
                // Only plain 90, 180 and 270 degree rotations are applied. Normal, mirrored,
                // transposed and unknown orientations return the bitmap as it is.
                default:
                    return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return its input, so the source is recycled only when a new bitmap
            // was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (java.io.IOException ex) {
            return bitmap;
        }
    }

    /**
     * Fills the form from the OCR response and decides verification. Missing street or barangay
     * values are recovered from the comma-separated "address". Verification needs a first name,
     * last name, street, a matched non-placeholder barangay and a city containing "bago".
     */
    private void applyVerifiedId(org.json.JSONObject data) {
        String idType = data.optString("id_type", "Philippine National ID").trim();
        String firstName = jsonText(data, "first_name");
        String lastName = jsonText(data, "last_name");
        // Prefers "street_address" and falls back to the "street" key.
        String streetAddress = jsonText(data, "street_address");
        if (streetAddress.isEmpty()) {
            streetAddress = jsonText(data, "street");
        }
        String barangay = jsonText(data, "barangay");
        String fullAddress = jsonText(data, "address");
        String city = jsonText(data, "city");
        // Any city text containing "bago", in any case, is replaced with the fixed "Bago City"
        // label.
        if (city.toLowerCase(Locale.US).contains("bago")) {
            city = "Bago City";
        }

        // Example: "12 Main St, Brgy. 5-A, Bago City" splits into three parts. An empty street
        // takes "12 Main St", and the barangay loop keeps the first part that selectBarangay
        // accepts.
        if ((streetAddress.isEmpty() || barangay.isEmpty()) && !fullAddress.isEmpty()) {
            String[] parts = fullAddress.split("\\s*,\\s*");
            if (streetAddress.isEmpty() && parts.length > 0) {
                streetAddress = parts[0].trim();
            }
            if (barangay.isEmpty()) {
                for (String part : parts) {
                    // selectBarangay also moves the spinner, so the first accepted part is already
                    // selected when the loop breaks.
                    if (selectBarangay(part.trim())) {
                        barangay = part.trim();
                        break;
                    }
                }
            }
        }

        // The city field is looked up here rather than in onCreate and is null-checked. An empty
        // city shows the default_city string.
        EditText etCity = findViewById(R.id.etCity);
        if (etCity != null) {
            etCity.setText(city.isEmpty() ? getString(R.string.default_city) : city);
        }

        etGivenNames.setText(firstName);
        etLastName.setText(lastName);
        etStreet.setText(streetAddress);
        etNationalId.setText(idType + " — AI verified");

        // If the barangay text fails to match, the whole address string is tried, which relies on
        // the partial-match pass in selectBarangay.
        boolean barangayMatched = selectBarangay(barangay);
        if (!barangayMatched && !fullAddress.isEmpty()) {
            barangayMatched = selectBarangay(fullAddress);
        }
        boolean bagoAddress = city.toLowerCase(Locale.US).contains("bago");

        // The last check ensures the spinner is not left on the placeholder row at index 0.
        idResidenceVerified = !firstName.isEmpty()
                && !lastName.isEmpty()
                && !streetAddress.isEmpty()
                && barangayMatched
                && bagoAddress
                && spinnerBarangay.getSelectedItemPosition() > 0;
        btnCreateAccount.setEnabled(idResidenceVerified);
        btnCreateAccount.setAlpha(idResidenceVerified ? 1f : 0.55f);

        // Shows the spinner's own wording when an option is selected, otherwise the raw OCR text.
        String displayBarangay = spinnerBarangay.getSelectedItemPosition() > 0
                ? String.valueOf(spinnerBarangay.getSelectedItem())
                : barangay;

        // Success shows the filled fields. A non-empty city without "bago" names that city. Every
        // other failure, including an empty city, gets the generic missing-address message.
        if (idResidenceVerified) {
            showOcrMessage(getString(
                    R.string.ocr_ai_fields_verified,
                    firstName,
                    lastName,
                    displayBarangay,
                    city), true);
        } else if (!bagoAddress && !city.isEmpty()) {
            showOcrMessage(getString(R.string.ocr_city_not_bago, city), false);
        } else {
            showOcrMessage(getString(R.string.ocr_bago_address_missing), false);
        }
    }

    /**
     * Both a missing key and a JSON null give "" (org.json's isNull is true for either), so
     * callers only need to test isEmpty.
     */
    private String jsonText(org.json.JSONObject data, String key) {
        if (data == null || data.isNull(key)) {
            return "";
        }
        return data.optString(key, "").trim();
    }

    /**
     * Selects the spinner entry matching the given barangay, trying an exact or normalized
     * match first and then a partial match on the normalized keys.
     */
    private boolean selectBarangay(String ocrBarangay) {
        // Empty or null input never selects anything and leaves the spinner where it is.
        if (TextUtils.isEmpty(ocrBarangay)) {
            return false;
        }
        String needle = normalizeBarangayKey(ocrBarangay);
        // A value that is only a prefix or punctuation would match every option.
        if (needle.isEmpty()) {
            return false;
        }
        // The exact pass includes index 0. Matching the placeholder selects it but returns false.
        for (int i = 0; i < barangayOptions.length; i++) {
            String option = barangayOptions[i];
            if (option == null) {
                continue;
            }
            if (ocrBarangay.equalsIgnoreCase(option) || needle.equals(normalizeBarangayKey(option))) {
                spinnerBarangay.setSelection(i);
                return i > 0;
            }
        }
        // Partial pass from index 1, in either direction; the first option in array order wins. A
        // short needle can therefore select an earlier option whose key merely contains it.
        for (int i = 1; i < barangayOptions.length; i++) {
            String optionKey = normalizeBarangayKey(barangayOptions[i]);
            if (optionKey.contains(needle) || needle.contains(optionKey)) {
                spinnerBarangay.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Uppercases, strips every "BARANGAY" and "BRGY", then drops everything but A–Z and 0–9.
     * "Brgy. 5-A" and "Barangay 5 A" both become "5A".
     */
    private String normalizeBarangayKey(String value) {
        return value.toUpperCase(Locale.US)
                .replace("BARANGAY", "")
                .replace("BRGY", "")
                .replaceAll("[^A-Z0-9]", "");
    }

    /**
     * A null status leaves the current text and visibility alone, so callers can hide the spinner
     * without clearing a message.
     */
    private void setOcrLoading(boolean loading, String statusText) {
        progressOcr.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (statusText != null) {
            tvOcrStatus.setVisibility(View.VISIBLE);
            tvOcrStatus.setText(statusText);
        }
    }

    /**
     * Green marks success and the secondary text color marks failure. The same text is also shown
     * as a toast.
     */
    private void showOcrMessage(String message, boolean success) {
        tvOcrStatus.setVisibility(View.VISIBLE);
        tvOcrStatus.setText(message);
        tvOcrStatus.setTextColor(
                getColor(success ? R.color.app_primary_green : R.color.text_secondary));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the checks in order: verification first, then empty fields, spinner position, terms,
     * email format, password length of at least 8, and password match. The first failure shows a
     * toast and stops.
     */
    private void attemptRegistration() {
        String givenNames = getText(etGivenNames);
        String lastName = getText(etLastName);
        String street = getText(etStreet);
        String mobile = getText(etMobile);
        String email = getText(etEmail);
        String password = getText(etPassword);
        String confirmPassword = getText(etConfirmPassword);
        // The placeholder position maps to "", so an unchosen barangay fails the empty-field check
        // first.
        String barangay = spinnerBarangay.getSelectedItemPosition() > 0
                ? spinnerBarangay.getSelectedItem().toString()
                : "";

        if (!idResidenceVerified) {
            Toast.makeText(this, R.string.ocr_required_before_register, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(givenNames) || TextUtils.isEmpty(lastName)
                || TextUtils.isEmpty(street) || TextUtils.isEmpty(barangay)
                || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (spinnerBarangay.getSelectedItemPosition() <= 0) {
            Toast.makeText(this, R.string.select_barangay_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!cbTerms.isChecked()) {
            Toast.makeText(this, R.string.accept_terms_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 8) {
            // Reuses the password hint string as the error message for passwords shorter than 8
            // characters.
            Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled during the request to block double submission and re-enabled only on error. The
        // national ID label, city and terms state are not sent; register gets seven trimmed
        // fields.
        btnCreateAccount.setEnabled(false);
        EirsApiClient.getInstance(this).register(
                givenNames,
                lastName,
                street,
                barangay,
                mobile,
                email,
                password,
                new EirsApiClient.ApiCallback<org.json.JSONObject>() {
                    @Override
                    public void onSuccess(org.json.JSONObject data) {
                        Toast.makeText(RegistrationActivity.this, R.string.registration_success,
                                Toast.LENGTH_LONG).show();
                        // On success the user goes to the login screen and this activity is
                        // finished, so back does not return to the form.
                        startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        btnCreateAccount.setEnabled(true);
                        Toast.makeText(RegistrationActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Trimmed text, or "" when the EditText holds no Editable.
     */
    private String getText(EditText editText) {
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }
}
