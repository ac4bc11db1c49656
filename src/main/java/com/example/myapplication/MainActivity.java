/*
 * Acts as the launch screen: when SessionManager reports a login it shows a gate layout and lets
 * SessionHelper decide between opening home and falling back to the landing page, and otherwise it
 * shows the landing page at once. showLandingPage inflates activity_main and then fills each
 * repeated include (stats, services, steps, categories) by finding the include by id and setting
 * the views inside it, so every setup call depends on that layout already being set. Navigation
 * sends sign-in buttons to LoginActivity, register buttons to RegistrationActivity and header
 * links to sections of the scroll view. Once the page is built it also runs AppUpdateChecker and
 * calls warmRegistrationOcr with a null argument.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The gate layout stays up until SessionHelper calls back: onValid opens home with this
        // session and onInvalid swaps the gate for the landing page.
        SessionManager session = new SessionManager(this);
        if (session.isLoggedIn()) {
            setContentView(R.layout.activity_session_gate);
            SessionHelper.validateOrClear(this, new SessionHelper.Callback() {
                @Override
                public void onValid() {
                    SessionHelper.openHome(MainActivity.this, session);
                }

                @Override
                public void onInvalid() {
                    showLandingPage();
                }
            });
            // Without this return the landing page would be built on top of the gate right away,
            // and a later callback would replace it again.
            return;
        }

        showLandingPage();
    }

    /**
     * Reached directly or from onInvalid. setContentView replaces the whole view tree, gate
     * included, so it must come before every setup call that uses findViewById.
     */
    private void showLandingPage() {
        setContentView(R.layout.activity_main);

        setupHeroTitle();
        setupHeroStats();
        setupPartnerCarousel();
        setupServices();
        setupProcessSteps();
        setupCategories();
        setupAboutHighlight();
        setupNavigation();
        setupAdvisoryMarquee();
        AppUpdateChecker.check(this);
        EirsApiClient.getInstance(this).warmRegistrationOcr(null);
    }

    private void setupHeroTitle() {
        TextView tvHeroTitle = findViewById(R.id.tvHeroTitle);
        // The trailing space and the leading newline keep the highlight a separate word and put
        // line2 on its own line, and the span offsets below depend on these exact lengths.
        String line1 = getString(R.string.landing_hero_line1) + " ";
        String green = getString(R.string.landing_hero_highlight);
        String line2 = "\n" + getString(R.string.landing_hero_line2);
        tvHeroTitle.setText(line1 + green + line2);

        // Spans are computed from the string lengths: if line1 is 7 characters and green is 5,
        // white covers 0 to 7, teal covers 7 to 12, and white covers 12 to the end.
        tvHeroTitle.post(() -> {
            SpannableString spannable = new SpannableString(tvHeroTitle.getText());
            spannable.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, line1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(0xFF2DD4BF), line1.length(),
                    line1.length() + green.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                    line1.length() + green.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvHeroTitle.setText(spannable);
        });
    }

    private void setupHeroStats() {
        // The figures are fixed literals; only the labels come from resources.
        setupStat(R.id.statBarangays, "24", R.string.landing_stat_barangays);
        setupStat(R.id.statCategories, "6", R.string.landing_stat_categories);
        setupStat(R.id.statAccess, "24/7", R.string.landing_stat_access);
    }

    /**
     * Each statId names an include with its own tvStatValue and tvStatLabel, and the lookup runs
     * inside that include so the same inner ids can repeat.
     */
    private void setupStat(int statId, String value, int labelRes) {
        View stat = findViewById(statId);
        ((TextView) stat.findViewById(R.id.tvStatValue)).setText(value);
        ((TextView) stat.findViewById(R.id.tvStatLabel)).setText(labelRes);
    }

    private void setupPartnerCarousel() {
        ViewPager2 pager = findViewById(R.id.partnerPager);
        TextView tvPage = findViewById(R.id.tvPartnerPage);
        pager.setAdapter(new PartnerPagerAdapter());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Shows the page as 1-based against a total written as the literal 2, not read
                // from the adapter, so position 0 shows "01 / 02".
                tvPage.setText(String.format("%02d / %02d", position + 1, 2));
            }
        });
    }

    private void setupServices() {
        setupService(R.id.serviceReport, R.drawable.bg_icon_green, "+",
                R.string.service_report_title, R.string.service_report_desc);
        setupService(R.id.serviceTrack, R.drawable.bg_icon_blue, "📋",
                R.string.service_track_title, R.string.service_track_desc);
        setupService(R.id.serviceRegister, R.drawable.bg_icon_purple, "👤",
                R.string.service_register_title, R.string.service_register_desc);
    }

    /**
     * Follows the same include pattern as setupStat; the icon is a text glyph drawn over a
     * background drawable, not an image.
     */
    private void setupService(int serviceId, int iconBg, String icon, int titleRes, int descRes) {
        View service = findViewById(serviceId);
        service.findViewById(R.id.serviceIconBg).setBackgroundResource(iconBg);
        ((TextView) service.findViewById(R.id.tvServiceIcon)).setText(icon);
        ((TextView) service.findViewById(R.id.tvServiceTitle)).setText(titleRes);
        ((TextView) service.findViewById(R.id.tvServiceDesc)).setText(descRes);
    }

    private void setupProcessSteps() {
        setupProcessStep(R.id.step1, "01", R.drawable.bg_step_green,
                R.string.step1_title, R.string.step1_desc);
        setupProcessStep(R.id.step2, "02", R.drawable.bg_step_blue,
                R.string.step2_title, R.string.step2_desc);
        setupProcessStep(R.id.step3, "03", R.drawable.bg_step_purple,
                R.string.step3_title, R.string.step3_desc);
        setupProcessStep(R.id.step4, "04", R.drawable.bg_step_orange,
                R.string.step4_title, R.string.step4_desc);
    }

    private void setupProcessStep(int stepId, String number, int bgRes, int titleRes, int descRes) {
        View step = findViewById(stepId);
        TextView stepNumber = step.findViewById(R.id.stepNumber);
        stepNumber.setText(number);
        // The step number view carries the coloured background itself, so number and badge are one
        // TextView.
        stepNumber.setBackgroundResource(bgRes);
        ((TextView) step.findViewById(R.id.stepTitle)).setText(titleRes);
        ((TextView) step.findViewById(R.id.stepDesc)).setText(descRes);
    }

    private void setupCategories() {
        setupCategory(R.id.catAir, R.drawable.bg_icon_red, "☁",
                R.string.cat_air_title, R.string.cat_air_desc);
        setupCategory(R.id.catWater, R.drawable.bg_icon_blue, "💧",
                R.string.cat_water_title, R.string.cat_water_desc);
        setupCategory(R.id.catDumping, R.drawable.bg_icon_orange, "🗑",
                R.string.cat_dumping_title, R.string.cat_dumping_desc);
        setupCategory(R.id.catDeforest, R.drawable.bg_icon_green, "🌲",
                R.string.cat_deforest_title, R.string.cat_deforest_desc);
        setupCategory(R.id.catOil, R.drawable.bg_icon_navy, "🛢",
                R.string.cat_oil_title, R.string.cat_oil_desc);
        setupCategory(R.id.catNoise, R.drawable.bg_icon_purple, "🔊",
                R.string.cat_noise_title, R.string.cat_noise_desc);
    }

    private void setupCategory(int catId, int iconBg, String icon, int titleRes, int descRes) {
        View cat = findViewById(catId);
        cat.findViewById(R.id.categoryIconBg).setBackgroundResource(iconBg);
        ((TextView) cat.findViewById(R.id.tvCategoryIcon)).setText(icon);
        ((TextView) cat.findViewById(R.id.tvCategoryTitle)).setText(titleRes);
        ((TextView) cat.findViewById(R.id.tvCategoryDesc)).setText(descRes);
    }

    private void setupAboutHighlight() {
        TextView tvHighlight = findViewById(R.id.tvAboutHighlight);
        tvHighlight.post(() -> {
            // The gradient runs across the measured width of the current text and down by the text
            // size, with the three colours spaced evenly because positions is null. CLAMP holds
            // the end colours past that width. It runs in post so the text and paint are in place
            // before measuring.
            Shader shader = new LinearGradient(0, 0,
                    tvHighlight.getPaint().measureText(tvHighlight.getText().toString()),
                    tvHighlight.getTextSize(),
                    new int[]{0xFF38BDF8, 0xFFA78BFA, 0xFFFB923C},
                    null, Shader.TileMode.CLAMP);
            tvHighlight.getPaint().setShader(shader);
            // Changing the paint's shader does not redraw the view by itself, so invalidate is
            // needed to show the gradient.
            tvHighlight.invalidate();
        });
    }

    private void setupAdvisoryMarquee() {
        TextView tvAdvisory = findViewById(R.id.tvAdvisory);
        // A marquee TextView scrolls only while it is selected or focused, so this starts the
        // advisory scrolling without taking focus.
        tvAdvisory.setSelected(true);
    }

    private void setupNavigation() {
        // Two shared listeners serve every sign-in and register entry point, so a change of target
        // happens in one place.
        View.OnClickListener goLogin = v -> startActivity(new Intent(this, LoginActivity.class));
        View.OnClickListener goRegister = v -> startActivity(new Intent(this, RegistrationActivity.class));

        findViewById(R.id.btnSignIn).setOnClickListener(goLogin);
        findViewById(R.id.btnHeaderSignIn).setOnClickListener(goLogin);
        findViewById(R.id.btnGetStarted).setOnClickListener(goRegister);
        findViewById(R.id.btnHeaderRegister).setOnClickListener(goRegister);
        findViewById(R.id.btnRegisterResident).setOnClickListener(goRegister);

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        setupScrollNav(scrollView, R.id.navServices, R.id.sectionServices);
        setupScrollNav(scrollView, R.id.navProcess, R.id.sectionProcess);
        setupScrollNav(scrollView, R.id.navCategories, R.id.sectionCategories);
        setupScrollNav(scrollView, R.id.navAbout, R.id.sectionAbout);

        // The service cards reuse the same listeners: register goes to registration, while report
        // and track go to login.
        findViewById(R.id.serviceRegister).setOnClickListener(goRegister);
        findViewById(R.id.serviceReport).setOnClickListener(goLogin);
        findViewById(R.id.serviceTrack).setOnClickListener(goLogin);
    }

    /**
     * The section is looked up on each click, so its position reflects the layout at that moment.
     * getTop is relative to the section's parent, so the scroll target matches only while sections
     * sit directly inside the scroll view's child.
     */
    private void setupScrollNav(NestedScrollView scrollView, int navId, int sectionId) {
        findViewById(navId).setOnClickListener(v -> {
            View section = findViewById(sectionId);
            scrollView.smoothScrollTo(0, section.getTop());
        });
    }
}
