/*
 * Shows the splash layout in the saved orientation, then finishes after about two seconds. A
 * background thread polls every 100 ms; a touch clears _active, which ends the wait early, and
 * leaving the screen finishes it at once.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

public class splash extends Activity
{
	private static final String TAG = "splash";
	/**
	 * Shared between the UI thread, which clears it on touch, and the timer thread that polls it.
	 */
	protected boolean _active = true;
	protected int _splashTime = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "splash onCreate()!");
		super.onCreate(savedInstanceState);
		
		boolean Orientation = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("orientation", false);
		if (!Orientation)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setContentView(R.layout.splash);

		// thread for displaying the SplashScreen
		Thread splashThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int waited = 0;
					while (_active && (waited < _splashTime))
					{
						sleep(100);
						// The count only grows while active; once cleared, the loop exits on its
						// next check.
						if (_active)
						{
							waited += 100;
						}
					}
				} catch (InterruptedException e)
				{
					// do nothing
				} finally
				{
					// Runs after a full wait, an early touch or an interruption alike, so the
					// splash always closes.
					finish();
				}
			}
		};
		splashThread.start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			_active = false;
		}
		// Returning true consumes every touch event.
		return true;
	}
}
