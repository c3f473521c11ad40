/*
 * Drives Notifications from the game thread, then plays Android's part by hand: it sends the
 * scheduled alarms' pending intents, runs the looper so the broadcasts are delivered, starts the
 * registration service and feeds messages to the push listener. Shown notifications are looked up
 * by id, so the tests pin down the id scheme: group g's notes take ids 5g to 5g+3 in turn, and its
 * summary takes 5g+4.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import engine.Engine;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Notifications: the engine schedules, cancels and registers on its game thread; the host fires
 * the alarms, starts the registration service and delivers push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * A time in seconds; the alarms are expected at this value times 1000, in milliseconds.
     */
    private static final long AT = 1_900_000_000L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Notifications notes;
    private AlarmManager alarms;
    private NotificationManager shown;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        // Creating the surface starts the game thread that onGame posts to.
        Host.createSurface(activity);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shown = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Notifications instance is made and initialised on the game thread, as every later
        // call to it is.
        onGame(() -> { notes = new Notifications(); notes.Init(); });
    }

    /** Runs the engine's calls on its game thread and waits (bounded) until they are done. */
    private void onGame(Runnable calls) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // A RuntimeException on the game thread is kept and rethrown here, so it fails the test
        // instead of being lost on that thread.
        RuntimeException[] failed = new RuntimeException[1];
        activity.runOnGameThread(() -> {
            try { calls.run(); } catch (RuntimeException e) { failed[0] = e; } finally { done.countDown(); }
        });
        // The latch is counted down in finally, so even a failed call releases the wait.
        assertTrue("game thread ran the calls", done.await(5, TimeUnit.SECONDS));
        if (failed[0] != null)
            throw failed[0];
    }

    private List<ScheduledAlarm> scheduled()
    {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /** Android's part: the alarm goes off and its broadcast reaches the receiver the manifest names. */
    private void fire(ScheduledAlarm alarm) throws Exception
    {
        alarm.operation.send();
        Host.idle();
    }

    private void fireAll() throws Exception
    {
        for (ScheduledAlarm alarm : scheduled())
            fire(alarm);
    }

    private static String title(Notification note)
    {
        // String.valueOf turns a missing title into "null", so a wrong note fails the comparison
        // instead of throwing.
        return String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void localNotesAreScheduledShownWithSummaryAndTapped() throws Exception
    {
        onGame(() -> {
            // %d is filled with the number of notes in the group, which gives "2 harvests ready"
            // once both group 2 notes are out.
            notes.setGroupSummaryText(2, "%d harvests ready");
            notes.ScheduleNotifications(AT, "Wheat", "Your wheat is ripe", 2);
            notes.ScheduleNotifications(AT + 60, "Corn", "Your corn is ripe", 2);
            notes.ScheduleNotifications(AT + 90, "Gift", "A daily gift waits", 0);
        });
        List<ScheduledAlarm> due = scheduled();
        assertEquals(3, due.size());
        assertEquals(AlarmManager.RTC_WAKEUP, due.get(0).type);
        assertEquals(AT * 1000, due.get(0).triggerAtTime);

        fire(due.get(0));
        // Group 2's first note takes id 10; its summary, id 14, appears only once a second note of
        // the group is shown.
        assertEquals("Wheat", title(shadowOf(shown).getNotification(10)));
        assertNull("no summary for a group's first note", shadowOf(shown).getNotification(14));
        fireAll();

        Notification corn = shadowOf(shown).getNotification(11);
        assertEquals("Your corn is ripe", String.valueOf(corn.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.note_icon, corn.getSmallIcon().getResId());
        assertEquals("Gift", title(shadowOf(shown).getNotification(0)));
        Notification summary = shadowOf(shown).getNotification(14);
        assertEquals("2 harvests ready", title(summary));
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // Notes of every group share a single channel.
        assertEquals(1, shadowOf(shown).getNotificationChannels().size());

        // Tapping delivers the note's intent to MainActivity again, and it tells the engine with
        // false as the first argument.
        Intent tap = shadowOf(corn.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertEquals(false, Engine.await("nativeNotificationReceived").args[0]);
    }

    @Test
    public void idsCycleThroughFourSlotsPerGroup() throws Exception
    {
        onGame(() -> {
            for (int i = 1; i <= 5; i++)
                notes.ScheduleNotifications(AT + i, "Note " + i, "Body " + i, 1);
        });
        // Group 1 owns ids 5 to 8; the fifth note reuses id 5 and its alarm replaces the first
        // note's, so four alarms remain.
        assertEquals("the fifth note takes the first one's slot", 4, scheduled().size());
        fireAll();
        // Note 5 took Note 1's id 5, while Note 4 kept id 8.
        assertEquals("Note 5", title(shadowOf(shown).getNotification(5)));
        assertEquals("Note 4", title(shadowOf(shown).getNotification(8)));
    }

    @Test
    public void summaryOnlyForNumberedGroupsWithText() throws Exception
    {
        onGame(() -> {
            notes.setGroupSummaryText(0, "%d ungrouped");
            notes.setGroupSummaryText(8, "%d out of range");
            notes.setGroupSummaryText(-1, "%d out of range");
            // Group 0 gets no summary despite its text, 8 and -1 are refused, and group 7 has two
            // notes but no text, so no summary appears anywhere.
            for (int group : new int[] {0, 0, 7, 7})
                notes.ScheduleNotifications(AT + group, "Group " + group, "Body", group);
        });
        fireAll();
        assertEquals(4, shadowOf(shown).size());
        for (Notification note : shadowOf(shown).getAllNotifications())
            assertEquals(0, note.flags & Notification.FLAG_GROUP_SUMMARY);
    }

    @Test
    public void cancelClearsAlarmsAndNotesAndRestartsIds() throws Exception
    {
        onGame(() -> {
            notes.setGroupSummaryText(3, "%d letters");
            notes.ScheduleNotifications(AT, "Letter", "From the king", 3);
            notes.ScheduleNotifications(AT + 1, "Letter", "From the queen", 3);
            notes.ScheduleNotifications(AT + 2, "Raid", "Defend the wall", 6);
        });
        fireAll();
        // Three notes plus group 3's summary, since that group has two notes.
        assertEquals(4, shadowOf(shown).size());

        onGame(() -> notes.CancelNotifications());
        // Cancelling removes every pending alarm and every shown note.
        assertEquals(Collections.emptyList(), scheduled());
        assertEquals(0, shadowOf(shown).size());

        onGame(() -> notes.ScheduleNotifications(AT + 3, "Letter", "From the bishop", 3));
        fireAll();
        // After the cancel, numbering restarts: the new group 3 note takes the group's first id,
        // 15.
        assertEquals("From the bishop", String.valueOf(shadowOf(shown).getNotification(15).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void pushRegistrationReportsTokensAndSubscribesGlobal() throws Exception
    {
        onGame(() -> notes.RegisterForPushNotifications());
        // Registration reports the FCM token first, straight from the call on the game thread.
        String fcm = (String) Engine.await("Notifications_PushNotesRegistrationSuccessful").args[0];
        assertEquals(FirebaseInstanceId.getInstance().getToken(activity.getString(R.string.app_id), "FCM"), fcm);

        // It also starts NKRegistrationIntentService, which the test builds and runs itself on
        // this thread.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NKRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NKRegistrationIntentService.class, started).create().get().onHandleIntent(started);

        List<Engine.Call> reported = Engine.calls("Notifications_PushNotesRegistrationSuccessful");
        // The service's report is the second call; it carries the GCM token, which differs from
        // the FCM one.
        assertEquals(2, reported.size());
        String gcm = (String) reported.get(1).args[0];
        assertEquals(InstanceID.getInstance(activity).getToken(activity.getString(R.string.gcm_defaultSenderId), "GCM", null), gcm);
        assertFalse(gcm.equals(fcm));
        // The subscription to the global topic is recorded in the gcm_pubsub preferences under the
        // GCM token.
        assertEquals(Collections.singleton("/topics/global"),
            activity.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getStringSet(gcm, null));
    }

    /**
     * Builds a message with the notification title, body and icon name under the gcm.notification
     * keys.
     */
    private static RemoteMessage message(String title, String body, String icon)
    {
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", title);
        data.putString("gcm.notification.body", body);
        data.putString("gcm.notification.icon", icon);
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageIsShownAsNoteFour() throws Exception
    {
        Notifications.NKFcmListener listener = Robolectric.buildService(Notifications.NKFcmListener.class).create().get();
        listener.onMessageReceived(message("Sale", "Gems at half price", "note_icon"));

        // A push message is shown with id 4, with its icon looked up by resource name and a tap
        // intent attached.
        Notification note = shadowOf(shown).getNotification(4);
        assertEquals("Sale", title(note));
        assertEquals("Gems at half price", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.note_icon, note.getSmallIcon().getResId());
        assertNotNull(note.contentIntent);
    }

    @Test
    public void badPushMessagesAreDropped() throws Exception
    {
        Notifications.NKFcmListener listener = Robolectric.buildService(Notifications.NKFcmListener.class).create().get();
        // Each of these is dropped without showing anything: a missing body, an icon name with no
        // drawable, and a message with no notification data.
        listener.onMessageReceived(message("Sale", null, "note_icon"));
        listener.onMessageReceived(message("Sale", "Gems at half price", "no_such_icon"));
        listener.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void newTokenSubscribesGlobal() throws Exception
    {
        Robolectric.buildService(Notifications.NKFcmListener.class).create().get().onNewToken("fresh");
        // The token is read back from the instance id, and the global topic is recorded under it
        // in the firebase_messaging preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(Collections.singleton("/topics/global"),
            activity.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet(token, null));
    }
}
