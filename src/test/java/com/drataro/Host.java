package com.drataro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper: plays Android's part around the app under Robolectric. It starts the launcher
 * activity from the manifest, then follows what the app asks of the system: each started activity
 * is created and resumed over its caller, a finished one is destroyed and its result handed back,
 * and started or bound services are created from the manifest.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<String> created = new ArrayList<String>();

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent request;
		int requestCode;
		boolean paused, stopped;   // as Android calls each once
	}

	@SuppressWarnings("unchecked")
	public Host() {
		try {
			Accounts.get("stub/fail");   // what an earlier test made fail on the stub server works again
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo s : info.services) {
				Intent intent = new Intent().setClassName(app, s.name);
				ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) Class.forName(s.name), intent);
				services.put(s.name, c);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, s.name), c.get().onBind(intent));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app as the launcher does and returns the screen it settles on. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		shadowOf(app).clearNextStartedActivities();
		open(intent, null, -1);
		return settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity caller, int requestCode) {
		if (bringToFront(intent)) {
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).controller.pause();
			stack.get(stack.size() - 1).paused = true;
		}
		Entry e = new Entry();
		e.caller = caller;
		e.request = intent;
		e.requestCode = requestCode;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			e.controller = Robolectric.buildActivity(cls, intent);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		stack.add(e);
		e.controller.setup();
		if (stack.size() > 1) {
			Activity below = stack.get(stack.size() - 2).controller.get();
			if (!below.isFinishing()) {
				stack.get(stack.size() - 2).controller.stop();
				stack.get(stack.size() - 2).stopped = true;
			}
		}
	}

	/** Runs what the main thread has to do and follows activity and service starts until nothing changes. */
	public Activity settle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				startService(s);
				changed = true;
			}
			Activity top = top();
			ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (forResult != null) {
				open(forResult.intent, top, forResult.requestCode);
				changed = true;
			} else if (next != null && next.getComponent() != null) {
				open(next, top, -1);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				Activity a = e.controller.get();
				if (a.isFinishing() || a.isDestroyed()) {
					finishEntry(i);
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
		}
		showTask();
		return top();
	}

	private void finishEntry(int i) {
		Entry e = stack.remove(i);
		Activity a = e.controller.get();
		boolean wasTop = i == stack.size();
		if (!a.isDestroyed() && !e.paused) {
			e.controller.pause();
		}
		if (e.caller != null && e.requestCode >= 0 && !e.caller.isDestroyed()) {
			ShadowActivity sa = shadowOf(a);
			shadowOf(e.caller).receiveResult(e.request, sa.getResultCode(), sa.getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Entry below = stack.get(stack.size() - 1);
			if (!below.controller.get().isFinishing()) {
				below.controller.restart().resume();
				below.paused = below.stopped = false;
			}
		}
		if (!a.isDestroyed()) {
			(e.stopped ? e.controller : e.controller.stop()).destroy();
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (!created.contains(name)) {
			created.add(name);
			c.create();
		}
		c.withIntent(intent).startCommand(0, created.size());
	}

	/** The system ends the service: its clients are unbound, then it is destroyed. */
	public void endService(Class<? extends Service> cls) {
		services.get(cls.getName()).unbind().destroy();
	}

	/** The running service of the given class, created on first use. */
	public Service service(Class<? extends Service> cls) {
		return services.get(cls.getName()).get();
	}

	/** Settles until the condition holds, while the app's threads and the stub server work; fails after 15 s. */
	public Activity until(java.util.concurrent.Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out on " + screen());
				}
				Thread.sleep(50);
				settle();
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		return settle();
	}

	/** Settles until the screen in front is of the given class. */
	public Activity until(final Class<? extends Activity> screen) {
		return until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(top());
			}
		});
	}

	/** Settles until the given toast has shown. */
	public Activity untilToast(final String text) {
		return until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowToast.showedToast(text);
			}
		});
	}

	/** Clicks a view of the dialog in front. */
	public Activity clickInDialog(int id) {
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
		return settle();
	}

	/** Chooses an item of the list dialog in front. */
	public Activity chooseInDialog(int position) {
		android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		return settle();
	}


	public Activity click(int id) {
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
		}
		v.performClick();
		return settle();
	}

	/** Clicks a view, and the queue falls idle once, as a phone's does right after a tap: its idle handlers run. */
	public Activity tap(View v) {
		v.performClick();
		new android.os.Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
		return settle();
	}

	public Activity type(int id, String text) {
		((TextView) top().findViewById(id)).setText(text);
		return settle();
	}

	/** Clicks the shown view whose text is the given one. */
	public Activity clickText(String text) {
		View v = find(top().getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" on " + screen());
		}
		v.performClick();
		return settle();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A finger moved across the screen in front by dx pixels. */
	public Activity swipe(float dx) {
		long t = android.os.SystemClock.uptimeMillis();
		top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		top().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400, 0));
		top().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 400 + dx, 400, 0));
		return settle();
	}

	/** The activity in front and the texts it shows, one line each. */
	public String screen() {
		StringBuilder b = new StringBuilder(top().getClass().getSimpleName()).append('\n');
		texts(top().getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				b.append("  ").append(t.toString().trim().replace('\n', ' ')).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), b);
			}
		}
	}

	/** Taps the row at the given position of a list on the screen in front. */
	public Activity clickItem(int listId, int position) {
		android.widget.ListView list = (android.widget.ListView) top().findViewById(listId);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		return settle();
	}

	/** A singleTask activity that is already running comes to the front: the screens above it finish, as Android clears them. */
	private boolean bringToFront(Intent intent) {
		try {
			if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (int k = stack.size() - 1; k >= 0; k--) {
			Activity a = stack.get(k).controller.get();
			if (a.getClass().getName().equals(intent.getComponent().getClassName()) && !a.isFinishing()) {
				for (int i = k + 1; i < stack.size(); i++) {
					stack.get(i).controller.get().finish();
				}
				return true;
			}
		}
		return false;
	}

	/** The task as ActivityManager.getRunningTasks reports it: the screen in front. */
	private void showTask() {
		List<android.app.ActivityManager.RunningTaskInfo> tasks = new ArrayList<android.app.ActivityManager.RunningTaskInfo>();
		if (top() != null) {
			android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
			task.topActivity = top().getComponentName();
			tasks.add(task);
		}
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** Presses the Back key on the screen in front, as the key reaches the activity. */
	public Activity back() {
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** Whether the dialog in front shows the given text. */
	public boolean dialogShows(String text) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
	}
}
