/*
 * Staff-only screen that requests a predictive summary from the API client and renders it into
 * five text views: a headline, a metadata line, per-barangay predictions, per-category forecasts
 * and insight bullets. Sessions that are not staff are sent to the dashboard before any request is
 * made. Missing JSON keys fall back to defaults, while a failure while reading the response or an
 * API error is reported in a long toast.
 */
package com.example.myapplication;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class PredictiveInsightsActivity extends BaseDrawerActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_predictive;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMap;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.predictive_title;
    }

    @Override
    protected void onContentReady() {
        // finish removes this screen from the back stack, and the return skips the fetch entirely.
        if (!sessionManager.isStaff()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }
        loadPredictive();
    }

    private void loadPredictive() {
        EirsApiClient client = EirsApiClient.getInstance(this);
        client.fetchPredictiveSummary(new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // getJSONObject throws JSONException when an array element is not an object, which
                // the catch below turns into the predictive_error toast; the opt methods return
                // defaults instead of throwing.
                try {
                    JSONObject insights = result.optJSONObject("insights");

                    // Kept when insights is absent or has no headline key.
                    String headline = "Predictive summary ready.";
                    if (insights != null) {
                        headline = insights.optString("headline", headline);
                    }
                    TextView tvHeadline = findViewById(R.id.tvPredictiveHeadline);
                    tvHeadline.setText(headline);

                    // These three values fill predictive_meta in this order; missing counts show
                    // as 0 and a missing provider label as Statistical model.
                    int months = result.optInt("months_available", 0);
                    int nextTotal = result.optInt("total_next_month", 0);
                    String provider = insights != null
                            ? insights.optString("provider_label", "Statistical model")
                            : "Statistical model";

                    TextView tvMeta = findViewById(R.id.tvPredictiveMeta);
                    tvMeta.setText(getString(
                            R.string.predictive_meta,
                            months,
                            nextTotal,
                            provider));

                    JSONArray barangays = result.optJSONArray("barangays");
                    StringBuilder barangayText = new StringBuilder();
                    if (barangays != null) {
                        // Each row renders as a bullet line, e.g. barangay Pacol, predicted_next
                        // 4, risk high gives "• Pacol — predicted 4 (high risk)"; missing keys
                        // give an empty string or 0.
                        for (int i = 0; i < barangays.length(); i++) {
                            JSONObject row = barangays.getJSONObject(i);
                            barangayText.append("• ")
                                    .append(row.optString("barangay"))
                                    .append(" — predicted ")
                                    .append(row.optInt("predicted_next"))
                                    .append(" (")
                                    .append(row.optString("risk"))
                                    .append(" risk)\n");
                        }
                    }
                    TextView tvBarangays = findViewById(R.id.tvPredictiveBarangays);
                    // trim drops the final newline, and an absent or empty array shows the
                    // predictive_empty text instead.
                    tvBarangays.setText(barangayText.length() > 0
                            ? barangayText.toString().trim()
                            : getString(R.string.predictive_empty));

                    JSONArray categories = result.optJSONArray("category_forecast");
                    StringBuilder categoryText = new StringBuilder();
                    if (categories != null) {
                        // Each category row follows the same pattern, e.g. next_month 7 and trend
                        // rising give "— next month 7 · rising".
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject row = categories.getJSONObject(i);
                            categoryText.append("• ")
                                    .append(row.optString("category"))
                                    .append(" — next month ")
                                    .append(row.optInt("next_month"))
                                    .append(" · ")
                                    .append(row.optString("trend"))
                                    .append("\n");
                        }
                    }
                    TextView tvCategories = findViewById(R.id.tvPredictiveCategories);
                    tvCategories.setText(categoryText.length() > 0
                            ? categoryText.toString().trim()
                            : getString(R.string.predictive_empty));

                    // Unlike the two lists above, an absent or empty bullets array leaves this
                    // view blank rather than showing predictive_empty.
                    StringBuilder bullets = new StringBuilder();
                    if (insights != null) {
                        JSONArray bulletArray = insights.optJSONArray("bullets");
                        if (bulletArray != null) {
                            for (int i = 0; i < bulletArray.length(); i++) {
                                bullets.append("• ")
                                        .append(bulletArray.optString(i))
                                        .append("\n");
                            }
                        }
                    }
                    TextView tvBullets = findViewById(R.id.tvPredictiveBullets);
                    tvBullets.setText(bullets.toString().trim());
                } catch (Exception e) {
                    Toast.makeText(PredictiveInsightsActivity.this,
                            R.string.predictive_error,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                // The client's error text is shown as it arrives, with no fallback message.
                Toast.makeText(PredictiveInsightsActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
