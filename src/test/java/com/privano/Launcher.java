/*
 * A single test used as an entry point: it asserts nothing and leaves its result on standard
 * output, one line per engine call followed by the tick count.
 */
package com.privano;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android's part under Robolectric. MainActivity is launched, its surface is created
 * (which starts the game thread), a touch and a key reach it, it pauses and resumes; then what the
 * engine received is printed in order. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        ActivityController<MainActivity> controller = Host.launch(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        Host.createSurface(activity);

        long now = SystemClock.uptimeMillis();
        // Down and up at (120, 240), 50 ms apart, dispatched straight to the native view.
        Host.view(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 240, 0));
        Host.view(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 240, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Gives the game thread time to take the queued input before the pause, since no call
        // waits for it otherwise.
        Thread.sleep(100);

        controller.pause();
        // Resuming only after the engine has recorded its pause keeps the two in that order in the
        // printed record.
        Engine.await("nativePause");
        controller.resume();

        for (Engine.Call call : Engine.calls())
            System.out.println("engine: " + call);
        System.out.println("engine: " + Engine.ticks() + " ticks");
    }
}
