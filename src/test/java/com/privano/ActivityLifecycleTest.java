/*
 * Drives MainActivity through Robolectric's ActivityController to check lifecycle handling: pause
 * and resume against the game thread and the keyguard, new intents and results, destruction and
 * exit, and rotation. setUp launches without a surface, so there is no game thread until a test
 * creates one. exitOf installs a SecurityManager that refuses System.exit and records the status,
 * so code paths that end the process can be observed and still return.
 */
package com.privano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import engine.Engine;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest
{
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp()
    {
        controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        Engine.clear();
    }

    @Test
    public void pauseRunsOnGameThreadUnlessResumeDropsItAndKeyguardDefersResume() throws Exception
    {
        // No surface yet, so no game thread: the pause stays queued until resume drops it.
        controller.get().setAllowNativeKeyDown(true);
        controller.pause().windowFocusChanged(true);
        assertEquals(0, Engine.calls("nativeResume").size());
        controller.resume();
        // Creating the surface starts the game thread. A latch posted to it is released only after
        // the work queued before it has run.
        Host.createSurface(controller.get());
        CountDownLatch drained = new CountDownLatch(1);
        controller.get().runOnGameThread(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        // One resume ran and the queued pause was dropped.
        assertEquals("1 0", Engine.calls("nativeResume").size() + " " + Engine.calls("nativePause").size());

        // Restricted input mode means the keyguard is up, so the next resume waits for window
        // focus before nativeResume.
        shadowOf(controller.get().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        controller.pause().resume();
        // This time the pause, and the keyboard-hidden call, run on the game thread.
        assertTrue(Engine.await("nativePause").thread.startsWith("Thread-"));
        assertTrue(Engine.calls("nativeKeyboardHidden").get(0).thread.startsWith("Thread-"));
        assertEquals(1, Engine.calls("nativeResume").size());
        controller.windowFocusChanged(true);
        assertEquals(2, Engine.calls("nativeResume").size());
    }

    @Test
    public void newIntentLowMemoryAndActivityResultReachEngine()
    {
        // The "note_ID" extra produces nativeNotificationReceived(false) and the privano URI
        // produces nativeDeepLinkURI. The mailto intent produces no call at all.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("privano://open/level?id=3")).putExtra("note_ID", 7));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.com")));
        Intent data = new Intent();
        controller.get().onLowMemory();
        controller.get().onActivityResult(5, -1, data);
        assertEquals("[nativeNotificationReceived(false), nativeDeepLinkURI(privano://open/level?id=3), nativeLowMemory(0), nativeOnActivityResult(5, -1, "
                + data + ")]", Host.calls());
    }

    @Test
    public void destroyUnloadsBeforeExitAndQuitExits()
    {
        // Destroy calls nativeUnload before exit status 0.
        assertEquals("unloaded, exit 0", exitOf(controller::destroy));
        // quitApplication finishes and exits at once: the process ends before onDestroy can run.
        MainActivity second = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        Engine.clear();
        assertEquals("exit 0", exitOf(second::quitApplication));
        assertTrue(second.isFinishing());
    }

    @Test
    public void rotationReachesRunningActivityWithoutRecreatingIt() throws Exception
    {
        Host.createSurface(controller.get());
        Engine.await("nativeTick");
        MainActivity before = controller.get();
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change neither exits nor recreates the activity.
        assertEquals("no exit", exitOf(() -> controller.configurationChange(landscape)));
        long ticks = Engine.ticks();
        Thread.sleep(100);
        // The tick count still rises 100 ms later, so the game loop kept running.
        assertTrue(Engine.ticks() > ticks);
        assertSame(before, controller.get());
        assertEquals(0, Engine.calls("nativeUnload").size());
    }

    /** Runs the action with System.exit refused; tells the exit status and whether nativeUnload came first. */
    private static String exitOf(Runnable action)
    {
        String[] exit = { "no exit" };
        // The empty permission checks let every other operation pass, including removing this
        // manager again in the finally block. Only exit is refused.
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status)
            {
                exit[0] = (Engine.calls("nativeUnload").isEmpty() ? "" : "unloaded, ") + "exit " + status;
                // Throwing aborts the exit. The catch below swallows it, and the rest of the
                // action after the exit never runs.
                throw new SecurityException(exit[0]);
            }
        });
        try
        {
            action.run();
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            System.setSecurityManager(null);
        }
        return exit[0];
    }
}
