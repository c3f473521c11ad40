/*
 * Exercises MainActivity's platform services: audio focus, music playback, dialogs, the storage
 * permission flow, device and network facts, the clipboard, preferences, sharing, URL opening and
 * window flags. Each test starts from an activity with a surface and a cleared Engine record.
 * latest and text read back the newest dialog through ShadowDialog, so each assertion sees what
 * the preceding call showed.
 */
package com.privano;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import engine.Engine;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        activity = Host.start();
        Engine.clear();
    }

    @Test
    public void audioFocusChangesReachEngineAndLossAbandonsFocus()
    {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The activity registers itself as the audio-focus listener when it starts.
        assertSame(activity, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        for (int change : new int[] { AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS })
            activity.onAudioFocusChange(change);
        // GAIN maps to gained, LOSS_TRANSIENT to lost(true) and LOSS to lost(false). A permanent
        // loss also abandons focus, as the next line shows.
        assertEquals("[nativeGainedAudioFocus(), nativeLostAudioFocus(true), nativeLostAudioFocus(false)]", Host.calls());
        assertSame(activity, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Robolectric's audio system reports no output sample rate or buffer size.
        assertEquals(0, activity.getNativeAudioSampleRate() + activity.getNativeAudioFramesPerBuffer());
    }

    @Test
    public void musicMovesThroughItsStates()
    {
        // Every source gets a 100 ms duration and no preparation delay, so 200 ms of idling is
        // enough to reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        CustomMediaPlayer music = activity.loadMusic("silence.wav");
        activity.playMusic(music);
        // playMusic prepares asynchronously, so the player stays PREPARING until the main looper
        // runs.
        assertEquals(CustomMediaPlayer.MediaState.PREPARING, music.state);
        Host.idle();
        activity.pauseMusic(music);
        // A second pause on an already paused player leaves it PAUSED.
        activity.pauseMusic(music);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
        activity.playMusicNoLoop(music);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(music).getState());
        activity.playMusicNoLoop(music);
        // Playing again from PLAYBACK_COMPLETED restarts the player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        music.stop();
        // After stop, playMusic prepares the player again and loops, as checked below along with
        // the volume.
        activity.playMusic(music);
        Host.idle();
        activity.setVolume(music, 0.25f);
        assertEquals("STARTED true 0.25", shadowOf(music).getState() + " " + music.isLooping() + " " + shadowOf(music).getLeftVolume());
        activity.unloadMusic(music);
        // Unloading releases the player, which ends in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNull(activity.loadMusic("missing.ogg"));
        // A missing file gives null and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageBoxAndRatingPromptShowAndAnswer()
    {
        activity.showMessageBox("Saved", "Done");
        // The first argument ends up as the message and the second as the title. The box has a
        // single OK button and cannot be cancelled.
        assertEquals("Done/Saved OK false", text() + " " + latest().getButton(BUTTON_POSITIVE).getText() + " " + shadowOf(latest()).isCancelable());
        // Each label gives its own answer: "Yes" 2, "No" 3, "Later" 1.
        for (String label : new String[] { "Yes", "No", "Later" })
        {
            activity.showRatingPrompt("Rate", "Like it?", "Yes", "No", "Later");
            assertEquals("Rate/Like it?", text());
            for (int which : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL })
                if (label.contentEquals(latest().getButton(which).getText()))
                    latest().getButton(which).performClick();
            // Idling lets the click's result reach the engine before the next prompt.
            Host.idle();
        }
        assertEquals("[nativeRatingPromptResult(2), nativeRatingPromptResult(3), nativeRatingPromptResult(1)]", Host.calls());
        activity.showRatingPrompt("Rate", "Like it?", "Yes", "No", null);
        // A null third label hides the neutral button.
        assertEquals(View.GONE, latest().getButton(BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void storagePermissionExplainsTwiceThenTellsOfDenial()
    {
        ShadowActivity shadow = shadowOf(activity);
        String[] write = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // With a rationale requested, the activity explains before each request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(write[0], true);
        activity.requestStoragePermission();
        for (int shown = 0; shown < 2; shown++)
        {
            assertTrue(text().startsWith("Caching/"));
            latest().getButton(BUTTON_POSITIVE).performClick();
            Host.idle();
            assertArrayEquals(write, shadow.getLastRequestedPermission().requestedPermissions);
            // -1 is a denial, which leads to the next explanation. After two denials a dialog
            // about enabling storage appears instead.
            activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, write, new int[] { -1 });
        }
        assertTrue(text().startsWith("Permissions/Enabling the storage permissions"));

        shadowOf(activity.getApplication()).grantPermissions(write);
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        activity.requestStoragePermission();
        // Once the permission is granted, a request starts no new permission request.
        assertSame(last, shadow.getLastRequestedPermission());
    }

    @Test
    public void deviceFactsNetworkIdsLocaleAndProxy() throws Exception
    {
        String reach = "";
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1 })
        {
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            reach += activity.isOnline() + "/" + activity.getNetworkType() + " ";
        }
        // Wi-Fi maps to online 2 and type 1, mobile to 3 and 2, and no network to 0 and 0.
        assertEquals("2/1 3/2 0/0 ", reach);
        int[] memory = { 0 };
        CountDownLatch measured = new CountDownLatch(1);
        // The memory figure is read on the game thread.
        activity.runOnGameThread(() -> { memory[0] = activity.getMemoryUsage(); measured.countDown(); });
        assertTrue(measured.await(5, TimeUnit.SECONDS) && memory[0] > 0);
        // Expects a 320 by 470 pixel screen at 160 dpi: hypot(2, 2.9375) is about 3.55 inches.
        assertEquals(Math.hypot(320 / 160.0, 470 / 160.0), activity.getScreenSizeInches(), 1e-6);
        String id = activity.getUniqueID();
        assertEquals(id, UUID.fromString(id).toString());
        // The id is a UUID string and stays the same across calls.
        assertEquals(id, activity.getUniqueID());
        assertEquals("en_US US 1 1.0 com.privano", activity.getLanguageCode() + " " + activity.getCountryCode() + " " + activity.getVersionNumber()
                + " " + activity.getVersionName() + " " + activity.getBundleName());
        RuntimeEnvironment.setQualifiers("fr");
        MainActivity french = Host.start();
        // With only a language qualifier, the country code is empty.
        assertEquals("fr/", french.getLanguageCode() + "/" + french.getCountryCode());

        // The advertising id is refused on the main thread and looked up again from another.
        assertEquals("", activity.getAdID());
        Thread lookup = new Thread(() -> activity.getAdID());
        lookup.start();
        lookup.join(5000);
        // After the lookup from another thread, the same call returns a UUID.
        assertEquals(activity.getAdID(), UUID.fromString(activity.getAdID()).toString());

        // With no proxy properties set, the host is empty and the port is -1.
        assertEquals("/-1", activity.getHttpProxyHostName() + "/" + activity.getHttpProxyPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        String proxy = activity.getHttpProxyHostName() + "/" + activity.getHttpProxyPort();
        // The properties are cleared before asserting, so a failed assertion cannot leave them set
        // for other tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        assertEquals("127.0.0.1/3128", proxy);
    }

    @Test
    public void clipboardPrefsShareUrlAndWindow()
    {
        // hasClipboardTextEntry returns an int: 1 on the empty clipboard, where paste gives an
        // empty string, and 0 after copying.
        assertEquals("1 ", activity.hasClipboardTextEntry() + " " + activity.pasteFromClipboard());
        activity.copyToClipboard("CODE-42");
        assertEquals("0 CODE-42", activity.hasClipboardTextEntry() + " " + activity.pasteFromClipboard());

        activity.storeKeyValuePair("scores", "best", 42);
        activity.getSharedPreferences("scores", 0).edit().putString("name", "x").commit();
        // The stored int reads back as 42. A missing key gives the default, and so does a key
        // holding a string.
        assertEquals("42 -1 -1", activity.getValueFromKey("scores", "best", 0) + " " + activity.getValueFromKey("scores", "none", -1)
                + " " + activity.getValueFromKey("scores", "name", -1));

        activity.startSendIntent("Subject", "https://example.com/s", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser titled with the third argument. It wraps the send
        // intent, which carries the subject and the text.
        assertEquals("Share Subject https://example.com/s", chooser.getStringExtra(Intent.EXTRA_TITLE) + " "
                + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        // Robolectric lets an app take every intent until it is told to check them.
        assertEquals(0, activity.openURL("https://example.com/news"));
        // A successful open returns 0 and starts an intent with the URL as its data. Once
        // activities are checked, nothing can take the intent and the call returns 1.
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(1, activity.openURL("https://example.com/news"));

        int secure = android.view.WindowManager.LayoutParams.FLAG_SECURE;
        activity.addWindowFlags(secure);
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        activity.clearWindowFlags(secure);
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);
        // Immersive-sticky system UI is already set from startup.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.setScreenCanTimeout(false);
        activity.setNativeViewVisible(false);
        // Keeping the screen on is set on the content view, and hiding the native view makes the
        // surface view INVISIBLE.
        assertTrue(activity.findViewById(android.R.id.content).getKeepScreenOn() && Host.view(activity).getVisibility() == View.INVISIBLE);
    }

    private static AlertDialog latest()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's title and message. */
    private static String text()
    {
        // alertTitle is the appcompat dialog's title view, and android.R.id.message is its message
        // view.
        return ((TextView) latest().findViewById(R.id.alertTitle)).getText() + "/" + ((TextView) latest().findViewById(android.R.id.message)).getText();
    }
}
