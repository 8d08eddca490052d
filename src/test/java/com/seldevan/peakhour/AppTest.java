package com.seldevan.peakhour;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.backend.Backend;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.LiveEvents;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/** Runs the app under Robolectric against the backend stand-in, started in-process for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.start(0);
        System.setProperty("peakhour.baseUrl", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Process-wide singletons outlive a test: the repository holds the previous test's application
     * context, and the live-events cursor counts the previous backend's notifications.
     */
    @Before
    public void resetSingletons() {
        JsonParsers.instance = null;
        LiveEvents.INSTANCE.cursor = -1;
        // This device has no framework credential service, so Credential Manager asks the provider the
        // manifest names: the Google identity stand-in (stubs/google-identity).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Stops the activity as leaving the app would, which also stops its live-events stream. */
    @After
    public void stopActivity() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        controller = null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background calls post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The first visible view under root showing exactly this text, or null. */
    protected static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
