/*
 * Builds minimal activities and a fragment on the MVP base classes, each recording the hooks it
 * receives, and checks what the bases do with them. The checks cover the order of the set-up
 * steps, EventBus registration while resumed, and reloads driven by the refreshMap flags. They
 * also cover how loading statuses set a presenter's needRefresh and how the loading page's button
 * reloads. A command event on mPublish must reach only the top activity, which depends on
 * lifecycle tracking being hooked in first.
 */
package com.calsavex.mystyle.boardktv.base.baseView;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.calsavex.mystyle.boardktv.application.AppActivityCallbackTest;
import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.rongyun.event.CommandEvent;
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout;
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter;
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView;
import com.calsavex.mystyle.ukids.extension.UserActiveExtensionKt;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MVP bases through small screens of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMvpTest {

    /**
     * Shared by the Screen and Presenter hooks; only the step-order test reads it, and it clears
     * it first.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Presenter extends BasePresenter<IBaseView> {
        Presenter(IBaseView view) {
            super(view);
        }

        @Override
        public void initData(Bundle bundle) {
            calls.add("initData " + (bundle == null ? null : bundle.getString("k")));
        }

    }

    public static class Screen extends BaseMvpActivity<Presenter> implements IBaseView {
        int reloads;
        Object event;

        @Override public int getRootLayoutId() { calls.add("layout"); return android.R.layout.simple_list_item_1; }
        @Override public void initBeforeSetContentView() { calls.add("before"); }
        /**
         * Records whether the content view already exists when the presenter is bound; the test
         * expects true.
         */
        @Override protected Presenter bindPresenter() { calls.add("bind " + (findViewById(android.R.id.text1) != null)); return new Presenter(this); }
        @Override public void afterSetContentView(Bundle state) { calls.add("after"); }
        @Override public void initListener() { calls.add("listener"); }
        @Override public void loadData() { calls.add("load"); }
        /**
         * Counts reloads so tests can check that a refresh flag causes exactly one.
         */
        @Override public void reLoad() { reloads++; }
        @Override public void onEventMainThread(Object event) { this.event = event; }
        @Override public void onRequestError(Throwable throwable) { }
    }

    public static class NetworkScreen extends BaseMvpNetworkActivity<Presenter> implements IBaseView {
        final List<String> commands = new ArrayList<>();

        @Override public int getRootLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override protected Presenter bindPresenter() { return new Presenter(this); }
        /**
         * The loading layout is installed after the content view, where the status tests look for
         * it.
         */
        @Override public void afterSetContentView(Bundle state) { setLoadingView(new LoadingLayout(this, null)); }
        @Override public void loadData() { }
        @Override public void onCommandEvent(String cmd, MusicBean data) { commands.add(cmd + " " + data.getUid()); }
        @Override public void onRequestError(Throwable throwable) { }
    }

    /**
     * A separate class, so the two activities in the command test differ by type.
     */
    public static class OtherNetworkScreen extends NetworkScreen { }

    public static class Fragment extends BaseMvpFragment<Presenter> implements IBaseView {
        int reloads;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            super.onCreateView(inflater, container, state);
            return new View(inflater.getContext());
        }
        @Override protected Presenter bindPresenter() { return new Presenter(this); }
        /**
         * The key this fragment's refresh flag is kept under in refreshMap.
         */
        @Override public String getRefreshKey() { return "fragment-key"; }
        @Override public void reload() { super.reload(); reloads++; }
        @Override public void onRequestError(Throwable throwable) { }
    }

    @Test
    public void mvpActivityRunsItsStepsInOrderAndReloadsOncePerFlag() {
        calls.clear();
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class,
                new android.content.Intent().putExtras(extras)).setup();
        Screen screen = controller.get();
        // The expected order: pre-content hook, layout id, presenter bound after the content view,
        // post-content hook, listeners, data load, then the presenter's initData with the intent
        // extras.
        assertEquals(Arrays.asList("before", "layout", "bind true", "after", "listener", "load", "initData v"), calls);
        assertTrue(screen.getMPresenter().getLifecycleOwner() == screen);

        // resumed, it takes EventBus events; paused, it is unregistered
        EventBus.getDefault().post("hello");
        assertEquals("hello", screen.event);
        controller.pause();
        assertFalse(EventBus.getDefault().isRegistered(screen));

        // The activity's simple class name is its key: a true flag gives one reload on restart and
        // is set back to false, so the second restart does not reload.
        UserActiveExtensionKt.getRefreshMap().put("Screen", true);
        controller.stop().restart().start();
        assertEquals(1, screen.reloads);
        assertEquals(false, UserActiveExtensionKt.getRefreshMap().get("Screen"));
        controller.stop().restart().start();
        assertEquals(1, screen.reloads);

        Presenter presenter = screen.getMPresenter();
        controller.pause().stop().destroy();
        // Destroying the activity detaches the view from its presenter.
        assertNull(presenter.getView());
    }

    @Test
    public void mvpNetworkActivityMarksThePresenterOnErrorStatusAndReloadsByItsButton() {
        NetworkScreen screen = Robolectric.buildActivity(NetworkScreen.class).setup().get();
        Presenter presenter = screen.getMPresenter();
        LoadingLayout layout = screen.getLoadingView();

        screen.setLoadStatus(LoadingLayout.STATUS_LOADING);
        // Loading leaves needRefresh false, while an error sets it and shows the loading layout.
        assertFalse(presenter.getNeedRefresh());
        screen.setLoadStatus(LoadingLayout.STATUS_ERROR);
        assertTrue(presenter.getNeedRefresh());
        assertEquals(View.VISIBLE, layout.getVisibility());

        // the page button reloads while the network is there: the page shows its progress
        ViewGroup page = (ViewGroup) layout.getChildAt(0);
        page.getChildAt(2).performClick();
        assertEquals(Integer.valueOf(LoadingLayout.STATUS_LOADING), screen.getLoadStatus());
        assertEquals(View.VISIBLE, page.getChildAt(0).getVisibility());
        assertEquals(View.GONE, page.getChildAt(2).getVisibility());
    }

    @Test
    public void commandEventsReachOnlyTheTopActivity() throws Exception {
        AppActivityCallbackTest.track();
        NetworkScreen below = Robolectric.buildActivity(NetworkScreen.class).setup().get();
        OtherNetworkScreen top = Robolectric.buildActivity(OtherNetworkScreen.class).setup().get();
        MusicBean song = new MusicBean();
        song.setUid("u1");

        // Delivery reaches the main thread later, so the loop idles the looper up to 200 times, 10
        // ms apart, until the top activity records the command.
        UserActiveExtensionKt.getMPublish().onNext(new CommandEvent("6", song));
        for (int i = 0; i < 200 && top.commands.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("6 u1"), top.commands);
        assertTrue(below.commands.isEmpty());
    }

    @Test
    public void mvpFragmentReloadsByItsRefreshKey() {
        // The flag is set before the fragment is added, so attaching it reloads once and clears
        // the flag; showing it again with the flag set reloads a second time.
        UserActiveExtensionKt.getRefreshMap().put("fragment-key", true);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(1, fragment.reloads);
        assertEquals(false, UserActiveExtensionKt.getRefreshMap().get("fragment-key"));

        UserActiveExtensionKt.getRefreshMap().put("fragment-key", true);
        host.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        assertEquals(2, fragment.reloads);

        fragment.setLoadingView(new LoadingLayout(host, null));
        // An empty status marks the presenter for refresh, as an error does.
        fragment.setLoadStatus(LoadingLayout.STATUS_EMPTY);
        assertTrue(fragment.getMPresenter().getNeedRefresh());
    }
}
