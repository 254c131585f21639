/*
 * Single shared entry point for activity bookkeeping and a fragment list. Activity calls go
 * straight through to AbsActivityManager's instance. Fragments are kept in a local list guarded by
 * this object's lock. AppExit clears the fragments and then asks AbsActivityManager to finish its
 * activities.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.obtazo.library.abs.AbsActivityManager;

import java.util.ArrayList;

/**
 * 应用的Activity与Fragment管理: Activity栈就是AbsActivityManager的栈, 由AppActivityCallback维护
 */
public class AppManager {

	private static final AppManager INSTANCE = new AppManager();

	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		AbsActivityManager.getInstance().addActivity(activity);
	}

	public void removeActivity(Activity activity) {
		AbsActivityManager.getInstance().removeActivity(activity);
	}

	public void setVisable(Activity activity, boolean visable) {
		AbsActivityManager.getInstance().setVisible(activity, visable);
	}

	/**
	 * 栈顶Activity
	 */
	public Activity currentActivity() {
		return AbsActivityManager.getInstance().getTopActivity();
	}

	public synchronized void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	public synchronized void removeFragment(Fragment fragment) {
		fragments.remove(fragment);
	}

	/**
	 * 关闭所有Activity
	 */
	public void AppExit() {
		synchronized (this) {
			// Only the list clear holds the lock; finishing the activities runs outside it.
			fragments.clear();
		}
		AbsActivityManager.getInstance().finishActivities();
	}
}
