/*
 * Static holder for the Application, its context, the BaseInterface, one shared Handler and a
 * debug flag that is kept in shared preferences. init must run before getContext, getResources or
 * getBaseInterface give usable values. post, postDelayed and removeCallbacks all go through that
 * one handler.
 */
package com.calbenor.base.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

import com.calbenor.base.util.SharedPrefsUtils;

public class AppHolder
{
	private static Context context;
	private static Application application;
	private static BaseInterface baseInterface;
	/**
	 * Created when the class loads, so it binds to the looper of whichever thread first touches
	 * AppHolder, and that thread must have a looper.
	 */
	private static Handler handler = new NamedHandler("BaseApplicationHandler");

	private static boolean debug;
	private static boolean foreground = true;

	/**
	 * 初始化app
	 *
	 */
	public static void init(Application application, BaseInterface baseInterface)
	{
        context = application.getApplicationContext();
		AppHolder.baseInterface = baseInterface;
		AppHolder.application = application;
	}

	public static void loadDebugMode()
	{
		// Falls back to false when the flag was never saved.
		debug = SharedPrefsUtils.getBoolean2("is_debug", false);
	}

	public static Context getContext()
	{
		return context;
	}

    public static Application getApplication() {
        return application;
    }

	public static Resources getResources()
	{
		return context.getResources();
	}

	public static Handler getHandler()
	{
		return handler;
	}

	public static void post(Runnable task)
	{
		handler.post(task);
	}

	public static void postDelayed(Runnable task, long delayMills)
	{
		handler.postDelayed(task, delayMills);
	}

	public static void removeCallbacks(Runnable task)
	{
        handler.removeCallbacks(task);
	}

	@UiThread
	public static void setForeground(boolean foreground)
	{
		AppHolder.foreground = foreground;
	}

	public static boolean isDebug()
	{
		return debug;
	}

	public static void setDebug(boolean debug)
	{
		AppHolder.debug = debug;
		// Saved so that loadDebugMode restores it on the next start.
		SharedPrefsUtils.putBoolean("is_debug", debug);
	}

	public static BaseInterface getBaseInterface()
	{
		return AppHolder.baseInterface;
	}

	@UiThread
	public static void runWhenIdle(final Runnable task)
	{
		// Needs a looper on the calling thread. Returning false removes the idle handler, so the
		// task runs once, when the queue next has nothing pending.
		Looper.myQueue().addIdleHandler(() -> {
			task.run();
			return false;
		});
	}
}
