/*
 * Helpers for Robolectric tests. launch builds MainActivity through the full setup lifecycle,
 * gives it window focus and runs the main looper. start then calls createSurface, which wraps
 * Robolectric's fake holder in a DisplayHolder that has a real Surface and frame and calls every
 * registered callback with it. calls renders Engine's record without thread names, and idle drains
 * the main looper.
 */
package com.privano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android's part for the launcher and the tests: launches MainActivity as the system does and
 * gives its view a surface of the view's size, as the display would.
 */
public final class Host
{
    /** The displays' surfaces stay referenced, as the display holds them while the app runs. */
    private static final List<SurfaceHolder> displays = new ArrayList<>();

    private Host() {}

    /** Launches MainActivity with the intent (create, start, resume, visible, window focus). */
    public static ActivityController<MainActivity> launch(Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible in order. Focus comes
        // afterwards, and idle runs whatever those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** Launches MainActivity and creates its surface, which starts the game thread. */
    public static MainActivity start()
    {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        createSurface(activity);
        return activity;
    }

    public static SurfaceView view(MainActivity activity)
    {
        // The surface view is looked up by id 1, so MainActivity must give it that id.
        return activity.findViewById(1);
    }

    /** The display's part: the surface is created and sized as the view is. */
    public static void createSurface(MainActivity activity)
    {
        SurfaceView view = view(activity);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // The size is the view's laid-out size, which is only known after launch.
        SurfaceHolder holder = new DisplayHolder(fake, view.getWidth(), view.getHeight());
        // The static list is never cleared, so every holder and its surface stay referenced for
        // the rest of the run.
        displays.add(holder);
        for (SurfaceHolder.Callback callback : fake.getCallbacks())
        {
            callback.surfaceCreated(holder);
            // Each callback first sees the surface created and then sized, with an opaque format.
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    /** The calls the engine received, as "[name(args), ...]" without their threads. */
    public static String calls()
    {
        // Removes each entry's " on …" part up to the next comma or closing bracket, which leaves
        // just name(args).
        return Engine.calls().toString().replaceAll(" on [^,\\]]*", "");
    }

    /** Runs what is queued on the main thread. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A holder with a real surface and frame, where Robolectric's own has neither. */
    private static final class DisplayHolder implements SurfaceHolder
    {
        private final ShadowSurfaceView.FakeSurfaceHolder fake;
        private final Rect frame;
        /**
         * A Surface built on a SurfaceTexture, so getSurface never returns null.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));

        DisplayHolder(ShadowSurfaceView.FakeSurfaceHolder fake, int width, int height)
        {
            this.fake = fake;
            this.frame = new Rect(0, 0, width, height);
        }

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return frame; }
        /**
         * Registration goes to the fake holder, so createSurface finds the callbacks in its list.
         */
        @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
        /**
         * The surface is never reported as still being created.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /**
         * No canvas is ever handed out, so software drawing through this holder gets null.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
    }
}
