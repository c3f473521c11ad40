/*
 * Application subclass that adds no startup work; both static hooks are empty.
 */
package com.privano;

import android.app.Application;

public class MainApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	public static void onNativeCrash()
	{
	}

	public static void setKey(String strKey)
	{
	}
}
