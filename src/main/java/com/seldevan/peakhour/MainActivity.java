package com.seldevan.peakhour;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.LiveEvents;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.push.PeakHourMessagingService;
import com.seldevan.peakhour.ui.auth.LocationWelcomeDialogFragment;
import com.seldevan.peakhour.ui.common.HidesBottomNav;
import com.seldevan.peakhour.ui.auth.SignInDialogFragment;
import com.seldevan.peakhour.ui.auth.SignedOutFragment;
import com.seldevan.peakhour.ui.home.HomeFragment;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.OrdersFragment;
import com.seldevan.peakhour.ui.profile.ProfileFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;

import java.net.HttpURLConnection;

/**
 * Single-activity host. If a notification launched us with an order id,
 * jump straight to that order's detail screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so every method that reads prefs must run after onCreate has started.
     */
    public UserPrefs prefs;
    public BottomNavigationView nav;

    // Search receives the hub's pre-filled category + focus flag.
    public String pendingCategory = "";
    /**
     * One-shot values: showTab reads them into the new SearchFragment's arguments and resets them
     * to defaults.
     */
    public boolean pendingFocus = false;

    // Android 13+ notification permission (launch the system prompt on demand).
    public final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> { });

    /**
     * Ask for notification permission once, on Android 13+, when a user is signed
     * in and the permission hasn't been granted yet.
     */
    public final void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return;                       // pre-13: auto-granted
        if (!prefs.isLoggedIn()) return;
        // This flag is set before the prompt is launched. A denial, a dismissal or an activity
        // that dies before the post runs all still count as asked, so the prompt is never retried.
        if (prefs.sp.getBoolean("notif_asked", false)) return;         // no repeat-nag
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            prefs.sp.edit().putBoolean("notif_asked", true).apply();
            // Deferred until the view has been laid out.
            nav.post(() -> {
                // The posted runnable can run after the activity has begun finishing, and
                // launching the prompt then is skipped.
                if (isFinishing() || isDestroyed()) return;
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            });
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new UserPrefs(this);

        nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });

        // When the Orders tab resumes, refresh its list.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        // Registered non-recursively, so only fragments of this FragmentManager
                        // are seen. Child fragments do not trigger a refresh.
                        if (f instanceof OrdersFragment) ((OrdersFragment) f).onLiveUpdate();
                        // Screens marked HidesBottomNav cover the tab bar; dialogs (id 0) leave it.
                        if (f.getId() == R.id.container) nav.setVisibility(f instanceof HidesBottomNav ? View.GONE : View.VISIBLE);
                    }
                }, false);

        // Null only on a fresh launch. After recreation the container's fragments are restored,
        // and the prompts and intent handling are not repeated.
        if (savedInstanceState == null) {
            // This fires the item listener, which calls showTab(nav_home).
            nav.setSelectedItemId(R.id.nav_home);
            // Guest: show a sign-in/register prompt on first launch
            // (tab still defaults to Home).
            if (!prefs.isLoggedIn()) {
                nav.post(() -> {
                    // Login is checked again because the user may have signed in before this
                    // posted runnable ran.
                    if (!isFinishing() && !isDestroyed() && !prefs.isLoggedIn()) {
                        SignInDialogFragment.show(this);
                    }
                });
            }
            // Ask for location + notifications.
            maybeAskLocation();
            // Handle a notification tap that started the app.
            nav.post(() -> handleOpenIntent(getIntent()));
        }
        PeakHourMessagingService.register(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls, including the deferred open task, see this intent instead of
        // the launch one.
        setIntent(intent);
        handleOpenIntent(intent);
    }

    /** Open the order (or the notifications list) when a notification is tapped. */
    public final void handleOpenIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("open_notice", false)) return;
        String orderId = intent.getStringExtra("notice_order_id");
        // Consume it so a rotation/no-op doesn't re-trigger (and re-stack) this.
        intent.removeExtra("open_notice");
        intent.removeExtra("notice_order_id");
        if (!prefs.isLoggedIn() || isFinishing() || isDestroyed()) return;
        // A missing or empty order id falls back to the notifications list.
        if (orderId != null && !orderId.isEmpty()) push(OrderDetailFragment.newInstance(orderId));
        else push(new NotificationsFragment());
    }

    /**
     * For a signed-in user, show the location-permission step once (unless already
     * granted), then the notification prompt.
     */
    public final void maybeAskLocation() {
        if (!prefs.isLoggedIn()) return;                       // guests get no prompts

        // On the dialog path below, the notification prompt is not requested from this method.
        if (prefs.sp.getBoolean("location_step_done", false)) { askNotificationPermission(); return; }
        if (JsonParsers.hasPermission(this)) {
            prefs.sp.edit().putBoolean("location_step_done", true).apply();   // already granted
            JsonParsers.capture(this);
            askNotificationPermission();
            return;
        }
        // Show the location welcome dialog once the view has been laid out.
        nav.post(() -> {
            if (isFinishing() || isDestroyed() || !prefs.isLoggedIn()) return;
            // The tag check keeps a second dialog from stacking, for example when one was restored
            // after recreation or is already showing.
            if (getSupportFragmentManager().findFragmentByTag("location_welcome") == null) {
                new LocationWelcomeDialogFragment().show(getSupportFragmentManager(), "location_welcome");
            }
        });
    }

    /**
     * Live item updates only matter while the app is in front: the shared stream is
     * started when the activity starts and stopped when it stops.
     */
    @Override
    public final void onStart() {
        super.onStart();
        LiveEvents events = LiveEvents.INSTANCE;
        // addIfAbsent keeps repeated onStart calls from registering the listener twice.
        events.listeners.addIfAbsent(liveListener);
        events.start(this);
    }

    @Override
    public final void onStop() {
        LiveEvents events = LiveEvents.INSTANCE;
        events.listeners.remove(liveListener);
        // The stop flag, the generation bump and the connection read share the lock on events, so
        // they are seen together.
        synchronized (events) {
            events.running = false;
            // After the increment, the stopped stream's generation no longer matches the current
            // one.
            events.generation++;
            HttpURLConnection conn = events.conn;
            if (conn != null) {
                // Close the open connection off the main thread.
                new Thread(conn::disconnect).start();
            }
        }
        // The stream is torn down before the superclass stops the activity.
        super.onStop();
    }

    /** Subscriber to the shared live-event stream. */
    public final ActivityLiveListener liveListener = new ActivityLiveListener(this);

    /** Switch to the Search tab with a category pre-filtered and optional keyboard focus. */
    public final void openSearch(String categoryId, boolean focusSearch) {
        // Null becomes "", so Search always receives a non-null category.
        pendingCategory = categoryId != null ? categoryId : "";
        pendingFocus = focusSearch;
        nav.setSelectedItemId(R.id.nav_search); // triggers showTab(nav_search)
    }

    /** Guest sign-in button: show the sign-in dialog. */
    public final void openSignIn() {
        SignInDialogFragment.show(this);
    }

    /** Open any screen on top of the current one, with back-stack entry. */
    public final void push(Fragment f) {
        // Back returns to the screen that was replaced.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f).addToBackStack(null).commit();
    }

    public final void showTab(int id) {
        // Clears every pushed screen, so Back from a new tab never returns into another tab's
        // detail screens.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f;
        if (id == R.id.nav_home) {
            f = new HomeFragment();
        } else if (id == R.id.nav_search) {
            // A fresh instance carries the hub's pre-filled category + focus flag.
            f = new SearchFragment();
            Bundle args = new Bundle();
            // The null guard keeps the "cat" argument non-null even if the field was set to null
            // directly.
            args.putString("cat", pendingCategory == null ? "" : pendingCategory);
            args.putBoolean("focus", pendingFocus);
            f.setArguments(args);
            // Consume the one-shot values so a later tap back to Search opens clean,
            // instead of being pinned to the old category.
            pendingCategory = "";
            pendingFocus = false;
        } else if (id == R.id.nav_orders) {
            // Signed-out users get a sign-in prompt instead of their orders.
            if (prefs.isLoggedIn()) {
                f = new OrdersFragment();
            } else {
                f = new SignedOutFragment();
                Bundle args = new Bundle();
                // The title is passed as a string resource id, not as text.
                args.putInt("title", R.string.my_orders);
                f.setArguments(args);
            }
        } else {
            // Profile (hub). Signed-out users get a plain sign-in prompt.
            if (prefs.isLoggedIn()) {
                f = new ProfileFragment();
            } else {
                f = new SignedOutFragment();
                Bundle args = new Bundle();
                args.putInt("title", R.string.profile);
                f.setArguments(args);
            }
        }
        // Tabs replace the container without a back-stack entry.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }
}
