/*
 * Provides the shared drawer-host screen. onCreate applies the app theme and sends logged-out
 * users to LoginActivity. Otherwise it inflates the subclass content into the content frame, wires
 * the toolbar, sidebar and user header, and then calls the onContentReady hook. Sidebar
 * visibility, labels and destinations depend on whether the session is staff, and navigating
 * replaces the current screen unless the tapped item is already active. The profile photo
 * downloads on one background thread and is posted back to the main thread. Sign-out calls logout
 * on the API client and clears the local session whether that call succeeds or fails.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the shared top bar + sidebar drawer used across the app.
 * Subclasses provide their screen content and highlight the active nav item.
 */
public abstract class BaseDrawerActivity extends AppCompatActivity {

    /**
     * Assigned in setupDrawer, which runs only when the session is logged in at creation.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Created at the start of onCreate, before the login check, and read by subclasses for role
     * and profile data.
     */
    protected SessionManager sessionManager;
    /**
     * A single worker thread, so photo downloads run one at a time off the main thread; onDestroy
     * calls shutdownNow on it, which interrupts a download in progress.
     */
    private final ExecutorService photoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries decode results back to the UI thread, where the views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * ID of the sidebar row to highlight; navigateTo also compares against it to avoid relaunching
     * the current screen.
     */
    @IdRes
    protected abstract int getActiveNavId();

    /**
     * Inflated into contentFrame in onCreate, and only after the login check passes.
     */
    @LayoutRes
    protected abstract int getContentLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(R.style.Theme_MyApplication_App);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_host);

        sessionManager = new SessionManager(this);
        // A logged-out user goes to login in a cleared task, and the early return skips the
        // content, the drawer and the hook; drawerLayout stays null on this path.
        if (!sessionManager.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // attachToRoot is true, so the content is added straight into contentFrame; onContentReady
        // runs after drawer and user setup, so subclasses can find every view.
        getLayoutInflater().inflate(getContentLayoutId(),
                findViewById(R.id.contentFrame), true);

        setupDrawer();
        setupUserInfo();
        onContentReady();
        // Runs on each creation of any drawer screen, once the UI is in place.
        AppUpdateChecker.check(this);
    }

    /**
     * Subclass hook, called once from onCreate after content, drawer and user info are bound; it
     * does nothing by default.
     */
    protected void onContentReady() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a session that is no longer logged in when the user returns to a screen that was
        // already created.
        if (sessionManager != null && !sessionManager.isLoggedIn()) {
            SessionHelper.openLogin(this);
        }
    }

    /** Optional: set screen title in the toolbar instead of app name. */
    @StringRes
    protected int getToolbarTitleRes() {
        // 0 means no override, and setupDrawer then falls back to the app name.
        return 0;
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        View drawerMenu = findViewById(R.id.navDrawer);

        int titleRes = getToolbarTitleRes();
        toolbar.setTitle(titleRes != 0 ? getString(titleRes) : getString(R.string.app_name));

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_menu_button);
        toolbar.setNavigationContentDescription(R.string.open_navigation);
        // The menu icon toggles the drawer, so a second tap closes it.
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu, true);
            } else {
                drawerLayout.openDrawer(drawerMenu, true);
            }
        });

        // Highlighting runs before the staff-based visibility changes below, so setActiveNav sees
        // each row's visibility as it is set in the layout.
        setActiveNav(findViewById(getActiveNavId()));

        // Staff get the report row hidden, and different labels and targets for the home,
        // my-reports and map rows.
        boolean staff = sessionManager.isStaff();
        View navReport = findViewById(R.id.navReport);
        View navMap = findViewById(R.id.navMap);
        View navSettings = findViewById(R.id.navSettings);

        navReport.setVisibility(staff ? View.GONE : View.VISIBLE);
        // navMap and navSettings are optional in the layout and null-checked; the other rows are
        // dereferenced directly and must exist.
        if (navMap != null) {
            navMap.setVisibility(View.VISIBLE);
            TextView tvMap = findViewById(R.id.tvNavMap);
            if (tvMap != null) {
                tvMap.setText(staff ? R.string.nav_gis_map : R.string.nav_my_reports_map);
            }
        }
        if (navSettings != null) {
            navSettings.setVisibility(View.VISIBLE);
            TextView tvSettings = findViewById(R.id.tvNavSettings);
            if (tvSettings != null) {
                tvSettings.setText(R.string.nav_settings);
            }
        }

        TextView tvMyReports = findViewById(R.id.tvNavMyReports);
        tvMyReports.setText(staff ? R.string.nav_my_assignments : R.string.nav_my_reports);

        // Resolved once here and captured by the click lambdas below.
        Class<?> homeClass = staff ? StaffDashboardActivity.class : DashboardActivity.class;
        Class<?> myReportsClass = staff ? StaffIncidentsActivity.class : MyReportsActivity.class;

        findViewById(R.id.navDashboard).setOnClickListener(v ->
                navigateTo(homeClass, R.id.navDashboard));
        navReport.setOnClickListener(v ->
                navigateTo(ReportIncidentActivity.class, R.id.navReport));
        findViewById(R.id.navMyReports).setOnClickListener(v ->
                navigateTo(myReportsClass, R.id.navMyReports));
        if (navMap != null) {
            navMap.setOnClickListener(v -> navigateTo(
                    staff ? StaffMapActivity.class : ReporterMapActivity.class,
                    R.id.navMap));
        }
        findViewById(R.id.navNotifications).setOnClickListener(v ->
                navigateTo(NotificationsActivity.class, R.id.navNotifications));
        if (navSettings != null) {
            navSettings.setOnClickListener(v ->
                    navigateTo(SettingsActivity.class, R.id.navSettings));
        }
        findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());

        // The header opens settings without finishing this screen, unlike navigateTo, so back
        // returns here.
        View profileHeader = findViewById(R.id.drawerProfileHeader);
        if (profileHeader != null) {
            profileHeader.setOnClickListener(v -> {
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, SettingsActivity.class));
            });
        }
    }

    /**
     * Always closes the drawer first, and a tap on the already active row stops there. Otherwise
     * the target starts with CLEAR_TOP and this activity finishes, so drawer screens do not pile
     * up. For example, on the dashboard a tap on Notifications starts NotificationsActivity and
     * finishes the dashboard.
     */
    private void navigateTo(Class<?> target, int navId) {
        drawerLayout.closeDrawers();
        if (getActiveNavId() == navId) {
            return;
        }
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Groups each row ID with its icon and label IDs so setActiveNav can style them together; rows
     * absent from the layout are skipped there.
     */
    private static final NavEntry[] NAV_ITEMS = {
            new NavEntry(R.id.navDashboard, R.id.ivNavDashboard, R.id.tvNavDashboard),
            new NavEntry(R.id.navReport, R.id.ivNavReport, R.id.tvNavReport),
            new NavEntry(R.id.navMyReports, R.id.ivNavMyReports, R.id.tvNavMyReports),
            new NavEntry(R.id.navMap, R.id.ivNavMap, R.id.tvNavMap),
            new NavEntry(R.id.navNotifications, R.id.ivNavNotifications, R.id.tvNavNotifications),
            new NavEntry(R.id.navSettings, R.id.ivNavSettings, R.id.tvNavSettings)
    };

    /**
     * Matches by view identity. The row equal to activeItem gets the active background, the green
     * icon tint and a white label, and every other visible row gets its background cleared and
     * muted colours. Rows that are absent or not VISIBLE are left untouched, and a null activeItem
     * leaves no row highlighted.
     */
    private void setActiveNav(View activeItem) {
        int activeGreen = ContextCompat.getColor(this, R.color.sidebar_active_indicator);
        int iconDefault = ContextCompat.getColor(this, R.color.sidebar_text_muted);

        for (NavEntry entry : NAV_ITEMS) {
            View item = findViewById(entry.itemId);
            if (item == null || item.getVisibility() != View.VISIBLE) {
                continue;
            }
            ImageView icon = findViewById(entry.iconId);
            TextView label = findViewById(entry.labelId);
            boolean active = item == activeItem;

            // Resource 0 removes the background.
            item.setBackgroundResource(active ? R.drawable.bg_nav_item_active : 0);
            if (icon != null) {
                icon.setColorFilter(active ? activeGreen : iconDefault);
            }
            if (label != null) {
                label.setTextColor(active
                        ? Color.WHITE
                        : ContextCompat.getColor(this, R.color.sidebar_text));
            }
        }
    }

    /** Refreshes the sidebar user info (name, email, role, photo). */
    protected void refreshDrawerUserInfo() {
        // Re-runs the same binding used in onCreate, including a fresh photo download when a URL
        // is set.
        setupUserInfo();
    }

    /**
     * Each view is null-checked, and the letter avatar is shown first, so it stays visible while
     * the photo loads or if the load fails.
     */
    private void setupUserInfo() {
        TextView tvAvatar = findViewById(R.id.tvAvatar);
        ImageView ivPhoto = findViewById(R.id.ivDrawerPhoto);
        TextView tvName = findViewById(R.id.tvUserName);
        TextView tvEmail = findViewById(R.id.tvUserEmail);
        TextView tvRole = findViewById(R.id.tvUserRole);

        if (tvAvatar != null) {
            tvAvatar.setText(sessionManager.getAvatarLetter());
            tvAvatar.setVisibility(View.VISIBLE);
        }
        if (tvName != null) {
            tvName.setText(sessionManager.getDisplayName());
        }
        if (tvEmail != null) {
            tvEmail.setText(sessionManager.getEmail());
            tvEmail.setVisibility(View.VISIBLE);
        }
        if (tvRole != null) {
            tvRole.setText(sessionManager.isStaff()
                    ? R.string.role_staff_bago
                    : R.string.role_reporter_bago);
        }

        if (ivPhoto != null) {
            // The clip is applied before loading so the bitmap shows as a circle.
            clipCircle(ivPhoto);
            String url = sessionManager.getProfilePhotoUrl();
            // A null or whitespace-only URL hides the photo view and leaves the letter avatar;
            // otherwise the trimmed URL is loaded.
            if (url != null && !url.trim().isEmpty()) {
                loadDrawerPhoto(url.trim(), ivPhoto, tvAvatar);
            } else {
                ivPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the URL stream and decodes it on photoExecutor, and any exception leaves the bitmap
     * null. The result is posted to the main thread: a decoded bitmap replaces the letter avatar,
     * and a null one hides the photo and shows the letter.
     */
    private void loadDrawerPhoto(String url, ImageView ivPhoto, @Nullable TextView tvAvatar) {
        photoExecutor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            // An effectively-final copy so the posted lambda can capture it.
            Bitmap result = bitmap;
            mainHandler.post(() -> {
                // Stops a late download from touching the views of a screen that is closing or
                // closed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result != null) {
                    ivPhoto.setImageBitmap(result);
                    ivPhoto.setVisibility(View.VISIBLE);
                    if (tvAvatar != null) {
                        // INVISIBLE rather than GONE keeps the avatar's space in the layout under
                        // the photo.
                        tvAvatar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivPhoto.setVisibility(View.GONE);
                    if (tvAvatar != null) {
                        tvAvatar.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    /**
     * Clips the view to an oval of its current size. getOutline reads width and height when it is
     * called, which gives 0 by 0 before the first layout, so the layout listener invalidates the
     * outline whenever the bounds change.
     */
    private void clipCircle(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                v.invalidateOutline());
    }

    /**
     * Returns silently if includeId is not in the layout. The card background goes on statCardRoot
     * when present, otherwise on the include itself. The label, value and icon views are required,
     * and the icon wrap is optional.
     */
    protected void bindStatCard(@IdRes int includeId,
                                @StringRes int labelRes,
                                String value,
                                @DrawableRes int cardBgRes,
                                @DrawableRes int iconBgRes,
                                @DrawableRes int iconRes,
                                @ColorRes int iconTintRes) {
        View card = findViewById(includeId);
        if (card == null) {
            return;
        }
        View root = card.findViewById(R.id.statCardRoot);
        if (root != null) {
            root.setBackgroundResource(cardBgRes);
        } else {
            card.setBackgroundResource(cardBgRes);
        }
        ((TextView) card.findViewById(R.id.tvStatLabel)).setText(labelRes);
        ((TextView) card.findViewById(R.id.tvStatValue)).setText(value);
        View iconWrap = card.findViewById(R.id.statIconWrap);
        if (iconWrap != null) {
            iconWrap.setBackgroundResource(iconBgRes);
        }
        ImageView icon = card.findViewById(R.id.ivStatIcon);
        icon.setImageResource(iconRes);
        icon.setColorFilter(ContextCompat.getColor(this, iconTintRes));
    }

    /** Dynamic unread notification badge on sidebar nav. */
    protected void setUnreadNotificationBadge(int count) {
        TextView badge = findViewById(R.id.tvNavNotifBadge);
        if (badge == null) {
            return;
        }
        // Caps the text at "99+", and zero or negative counts hide the badge; 5 shows "5" and 150
        // shows "99+".
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void signOut() {
        // The logout result is ignored: both callbacks end the session locally, so a failed server
        // call still signs the user out on the device.
        EirsApiClient.getInstance(this).logout(new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                finishSignOut();
            }

            @Override
            public void onError(String message) {
                finishSignOut();
            }
        });
    }

    private void finishSignOut() {
        // Clears the API client's session and the stored session, then restarts at MainActivity in
        // a new cleared task so no drawer screen stays on the back stack.
        EirsApiClient.getInstance(this).clearSession();
        sessionManager.clear();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts any running photo download; a result that still posts is dropped by the
        // isDestroyed check.
        photoExecutor.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and the default back action runs only when the drawer
        // is closed.
        if (drawerLayout.isDrawerOpen(findViewById(R.id.navDrawer))) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An immutable triple of view IDs whose fields setActiveNav reads directly.
     */
    private static class NavEntry {
        final int itemId;
        final int iconId;
        final int labelId;

        NavEntry(int itemId, int iconId, int labelId) {
            this.itemId = itemId;
            this.iconId = iconId;
            this.labelId = labelId;
        }
    }
}
