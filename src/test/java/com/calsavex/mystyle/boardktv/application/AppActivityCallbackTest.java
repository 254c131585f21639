/*
 * Checks that AppActivityCallback, once registered, keeps AppManager's current activity in step
 * with activities being created and destroyed. Setting up each activity publishes a
 * KSongMediaPlayManagerEvent of type 4 on mPublish. On a global focus change it gives the newly
 * focused view a ScaleAnimation, while a move to the view with id mLoadingLayout clears the
 * animation on the old view and gives the loading view none. track() is shared with other tests
 * that need the same tracking.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.Application;
import android.view.View;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.AppCompatActivity;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.widget.ksong.manager.bean.KSongMediaPlayManagerEvent;
import com.calsavex.mystyle.ukids.extension.UserActiveExtensionKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Activity tracking as the app registers it: the stack, the stop event and the focus pulse.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityCallbackTest {

    /**
     * A bare activity, so only the registered callbacks act on it.
     */
    public static class Screen extends AppCompatActivity { }

    /**
     * Robolectric makes a new application for each test, while AppActivityCallback registers with
     * the first one only (as in a process, which has one): hook it into this test's application.
     */
    public static void track() {
        // Reads the application's private callback list by reflection and registers only when the
        // singleton is absent, so calling track twice does not deliver every lifecycle event
        // twice.
        Application app = RuntimeEnvironment.getApplication();
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        if (!callbacks.contains(AppActivityCallback.getInstance())) {
            app.registerActivityLifecycleCallbacks(AppActivityCallback.getInstance());
        }
    }

    @Test
    public void tracksTheStackStopsKaraokeMediaAndPulsesTheFocus() {
        track();
        List<Integer> stops = new ArrayList<>();
        Disposable subscription = UserActiveExtensionKt.getMPublish().subscribe(event -> {
            if (event instanceof KSongMediaPlayManagerEvent) {
                stops.add(((KSongMediaPlayManagerEvent) event).getType());
            }
        });
        Screen below = Robolectric.buildActivity(Screen.class).setup().get();
        // The newest set-up activity becomes current; destroying the top one makes the lower one
        // current again.
        assertSame(below, AppManager.getAppManager().currentActivity());
        assertEquals(1, stops.size());
        assertEquals(4, (int) stops.get(0));

        ActivityController<Screen> top = Robolectric.buildActivity(Screen.class).setup();
        assertSame(top.get(), AppManager.getAppManager().currentActivity());
        assertEquals(2, stops.size());
        top.pause().stop().destroy();
        assertSame(below, AppManager.getAppManager().currentActivity());
        subscription.dispose();

        View button = new View(below);
        View loading = new View(below);
        loading.setId(R.id.mLoadingLayout);
        AppActivityCallback.getInstance().onGlobalFocusChanged(null, button);
        assertTrue(button.getAnimation() instanceof ScaleAnimation);
        // Focus moving to the loading view removes the old view's animation and adds none to the
        // loading view.
        AppActivityCallback.getInstance().onGlobalFocusChanged(button, loading);
        assertNull(button.getAnimation());
        assertNull(loading.getAnimation());
    }
}
