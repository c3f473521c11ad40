/*
 * Robolectric tests that start MainActivity through Host and read back the native calls Engine
 * recorded, checking their arguments and their order. Each test starts from an empty record, and
 * names() flattens it so that indexOf can compare when calls happened. One test checks the start
 * sequence and that the game thread keeps ticking; the other checks how launch intents reach the
 * engine.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void clear()
    {
        // Engine's record is static and outlives each test, so without this get(0) and indexOf
        // could pick up calls made by an earlier test.
        Engine.clear();
    }

    /**
     * Names come back in the order the engine heard the calls, so comparing their indexOf values
     * compares call order.
     */
    private static List<String> names()
    {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls())
            names.add(call.name);
        return names;
    }

    @Test
    public void startLoadsTheEngineAndTicksAfterTheSurface() throws Exception
    {
        MainActivity activity = Host.start();

        Point real = MainActivity.getRealScreenSize(activity);
        Engine.Call immersive = Engine.calls("useImmersiveMode").get(0);
        // Both sides are boxed before comparing, so the argument must be a Float equal to the real
        // screen size, not an Integer.
        assertEquals((float) real.x, immersive.args[0]);
        assertEquals((float) real.y, immersive.args[1]);
        Engine.Call surface = Engine.calls("nativeSurfaceCreated").get(0);
        // Arguments 1 and 2 of the surface call are the laid-out view's width and height, so the
        // surface must be reported only after layout.
        assertEquals(Host.view(activity).getWidth(), surface.args[1]);
        assertEquals(Host.view(activity).getHeight(), surface.args[2]);
        List<String> names = names();
        assertTrue(names.indexOf("nativeLoad") < names.indexOf("nativeSurfaceCreated"));
        // The orientation call must come directly after surface creation, with no other call
        // between them.
        assertEquals(names.indexOf("nativeSurfaceCreated") + 1, names.indexOf("nativeOrientationChanged"));

        long ticks = Engine.ticks();
        // The game thread ticks on its own, so 100 ms of sleep must let the counter rise at least
        // once.
        Thread.sleep(100);
        assertTrue(Engine.ticks() > ticks);
    }

    @Test
    public void launchFromANoteOrADeepLinkTellsTheEngine()
    {
        // A note_ID extra marks the launch as coming from a notification, and the engine hears
        // true.
        Host.launch(new Intent(Intent.ACTION_MAIN).putExtra("note_ID", 3));
        assertEquals(true, Engine.calls("nativeNotificationReceived").get(0).args[0]);

        Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level?id=7")));
        assertEquals("game://open/level?id=7", Engine.calls("nativeDeepLinkURI").get(0).args[0]);

        // The record is cleared first so that the earlier deep link cannot satisfy the empty
        // check; a mailto URI must not be forwarded.
        Engine.clear();
        Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
        assertTrue(Engine.calls("nativeDeepLinkURI").isEmpty());
    }
}
