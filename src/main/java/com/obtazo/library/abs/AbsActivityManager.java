package com.obtazo.library.abs;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * 应用唯一的Activity栈, 栈顶为最后创建的Activity; 同时记录哪些Activity正在显示
 */
public final class AbsActivityManager {

	private static final AbsActivityManager INSTANCE = new AbsActivityManager();

	private final Stack<Activity> activities = new Stack<Activity>();

	private final HashSet<Activity> visibleActivities = new HashSet<Activity>();

	private AbsActivityManager() {
	}

	public static AbsActivityManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
		visibleActivities.remove(activity);
	}

	public synchronized void setVisible(Activity activity, boolean visible) {
		if (visible) {
			visibleActivities.add(activity);
		} else {
			visibleActivities.remove(activity);
		}
	}

	/**
	 * @return 正在显示的最上层Activity, 没有则为null
	 */
	public synchronized Activity getCurrentActivity() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (visibleActivities.contains(activity) && !activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * @return 栈顶Activity, 栈空则为null
	 */
	public synchronized Activity getTopActivity() {
		return activities.isEmpty() ? null : activities.peek();
	}

	public synchronized void finishActivities() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
		visibleActivities.clear();
	}
}
