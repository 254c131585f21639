/*
 * Tracks every activity through its lifecycle callbacks and gives the focused view a pulsing
 * shrink animation. Created activities are registered with AppManager and marked visible or hidden
 * as they start, resume, pause and stop. Started activities not on the exclude list get this
 * object as a global focus listener, which is removed again on stop and destroy. Each focus change
 * clears the animation on the previously focused view, held in a static weak reference, and starts
 * one on the new view unless its id is excluded. The static helpers reuse that reference, so
 * getInstance(MApplication) must run before startLastViewAnimation.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.calsavex.mystyle.boardktv.ui.activity.KSongActivity;
import com.calsavex.mystyle.boardktv.utils.LogUtils;
import com.calsavex.mystyle.boardktv.widget.ksong.manager.bean.KSongMediaPlayManagerEvent;
import com.calsavex.mystyle.boxktv.R;
import com.calsavex.mystyle.ukids.extension.UserActiveExtensionKt;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class AppActivityCallback implements Application.ActivityLifecycleCallbacks, ViewTreeObserver.OnGlobalFocusChangeListener {

    private static final String TAG = "AppActivityCallback";

    /**
     * Set only by getInstance(MApplication); the no-argument getInstance returns null until that
     * has run.
     */
    private static AppActivityCallback instance;

    /**
     * Matched against getSimpleName, so a subclass of an excluded activity is not excluded unless
     * its own simple name is added.
     */
    private HashSet<String> excludeActivity = new HashSet<>();

    private HashSet<Integer> excludeView = new HashSet<>();

    /**
     * Weak, so the remembered view does not keep a finished activity in memory; static so the
     * static helpers can reach it.
     */
    private static WeakReference<View> lastFocusView;

    private View mLastView;

    /**
     * Synchronized so concurrent first calls build one instance, since each construction registers
     * the lifecycle callbacks again.
     */
    public static synchronized AppActivityCallback getInstance(MApplication application) {
        if (instance == null) {
            instance = new AppActivityCallback(application);
        }
        return instance;
    }

    public static AppActivityCallback getInstance() {
        return instance;
    }

    private AppActivityCallback(MApplication application) {
        application.registerActivityLifecycleCallbacks(this);

        addExcludeActivity("BaseWebActivity");
        addExcludeActivity("ViewPagerActivity");
        addExcludeActivity("VideoPlayerActivity");
        addExcludeActivity("SplashActivity");
        //排除 的view
        addExcludeView(R.id.proView);
        addExcludeView(R.id.proView);
        addExcludeView(R.id.mRefreshRecyclerView);
        addExcludeView(R.id.mLoadingLayout);
        addExcludeView(R.id.mRecyclerView);
        addExcludeView(R.id.llTitleBg);
        addExcludeView(R.id.flBanner);
        addExcludeView(R.id.rlReportError);
    }

    public void addExcludeActivity(String activity) {
        excludeActivity.add(activity);
    }

    public void addExcludeView(Integer view) {
        excludeView.add(view);
    }

    public void removeExcludeView(Integer view) {
        excludeView.remove(view);
    }

    public boolean isExcludeActivity(Activity activity) {
        return excludeActivity.contains(activity.getClass().getSimpleName());
    }

    public boolean isExcludeView(View view) {
        return excludeView.contains(view.getId());
    }

    /**
     * A ViewTreeObserver that is no longer alive throws when used, hence the liveness check before
     * adding.
     */
    private void addFocusChangeListener(Activity activity) {
        if (isExcludeActivity(activity))
            return;
        ViewTreeObserver observer = activity.getWindow().getDecorView().getRootView().getViewTreeObserver();
        if (!observer.isAlive())
            return;
        observer.addOnGlobalFocusChangeListener(this);
    }

    private void removeFocusChangeListener(Activity activity) {
        ViewTreeObserver observer = activity.getWindow().getDecorView().getRootView().getViewTreeObserver();
        if (!observer.isAlive())
            return;
        if (!isExcludeActivity(activity))
            observer.removeOnGlobalFocusChangeListener(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AppManager.getAppManager().addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppManager.getAppManager().setVisable(activity, true);
        addFocusChangeListener(activity);
    }

    /**
     * Runs after 300 ms with no old view, so the view holding focus on resume gets the animation
     * even without a focus-change event.
     */
    @Override
    public void onActivityResumed(final Activity activity) {
        if (isExcludeActivity(activity))
            return;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity != null && !activity.isFinishing()) {
                    onGlobalFocusChanged(null, activity.getCurrentFocus());
                }
            }
        }, 300);

        AppManager.getAppManager().setVisable(activity, true);
        // A non-KSongActivity resuming publishes event 4; KSongActivity publishes the same event
        // only when it is destroyed.
        if (!(activity instanceof KSongActivity)) {
            UserActiveExtensionKt.getMPublish().onNext(new KSongMediaPlayManagerEvent(4, null, null));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppManager.getAppManager().setVisable(activity, false);

    }

    /**
     * Stop and destroy both remove the listener, so an activity destroyed without a stop still
     * detaches.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        removeFocusChangeListener(activity);
        AppManager.getAppManager().setVisable(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeFocusChangeListener(activity);
        AppManager.getAppManager().removeActivity(activity);

        if (activity instanceof KSongActivity) {
            UserActiveExtensionKt.getMPublish().onNext(new KSongMediaPlayManagerEvent(4, null, null));
        }
    }


    /**
     * With no new focus, the last view's animation is cleared only once it is no longer visible.
     * Refocusing the same view leaves its running animation alone.
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        LogUtils.i(TAG, "onGlobalFocusChanged: oldFocus:" + oldFocus + "   newFocus:" + newFocus);
        View last = getLastFocusView();
        if (newFocus == null) {
            if (last != null && last.getVisibility() != View.VISIBLE)
                last.clearAnimation();
            return;
        }

        if (newFocus == last)
            return;

        if (last != null) {
            last.clearAnimation();
        }

        if (oldFocus != null && oldFocus != last && !isExcludeView(oldFocus)) {
            oldFocus.clearAnimation();
        }

        // Recorded before the exclusion check, so an excluded view still becomes the last view and
        // the previous one is not cleared twice.
        lastFocusView = new WeakReference<>(newFocus);

        if (isExcludeView(newFocus))
            return;

        newFocus.clearAnimation();
        // Shrinks from 100% to 94% about the view centre in 400 ms, then reverses forever, so one
        // shrink-and-grow cycle takes 800 ms. It starts 100 ms from now, and fillAfter false
        // returns the view to full size once cleared.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.94f, 1.0f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(400L);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 100L);
        scaleAnimation.setFillAfter(false);
        newFocus.setAnimation(scaleAnimation);
    }

    private static View getLastFocusView() {
        View last = null;
        if (lastFocusView != null) {
            last = lastFocusView.get();
        }
        return last;
    }

    public static void clearViewAnimation() {
        View last = getLastFocusView();
        if (last != null) {
            last.clearAnimation();
        }
    }

    /**
     * Calls the no-argument getInstance, so it throws a NullPointerException if the singleton has
     * not been created.
     */
    public static void startLastViewAnimation() {
        View last = getLastFocusView();
        if (last != null) {
            last.clearAnimation();
            if (getInstance().isExcludeView(last))
                return;

            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.94f, 1.0f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setDuration(400L);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 100L);
            scaleAnimation.setFillAfter(false);
            last.setAnimation(scaleAnimation);
        }
    }

    /**
     * Ignores the exclude list and does not record view as the last focus view.
     */
    public static void startViewAnimation(View view) {
        view.clearAnimation();

        View last = getLastFocusView();
        if (last != null) {
            last.clearAnimation();
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.94f, 1.0f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(400L);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 100L);
        scaleAnimation.setFillAfter(false);

        view.setAnimation(scaleAnimation);
    }
}
