/*
 * Schedules local notifications as AlarmManager broadcasts, shows them when the alarm fires, and
 * shows Firebase push messages, all in one high-importance channel. A Notifications instance holds
 * the activity and a rotating note id per group; ScheduleNotifications packs title, body, id, icon
 * and group into a broadcast intent, and AlarmReceiver reads the same extras to post the note and,
 * for grouped notes, a summary. Scheduler, canceller and both receivers derive notification ids
 * from the same group*(MAX_NOTES+1)+id formula, giving each group a block of five ids whose last
 * slot is the summary. Init should run before scheduling so the icon id is set.
 * RegisterForPushNotifications hands the FCM token to native code.
 */
package com.privano;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Notifications {
    /**
     * Suffix appended to the package name to form the broadcast action; scheduling and cancelling
     * must build the same action so their PendingIntents match.
     */
    static final String LOCAL_NOTE = ".LOCAL_NOTE";

    private static final String TAG = "PrivaNo-Notifications";
    /**
     * Shared by channel registration, AlarmReceiver and NKFcmListener, so all notifications land
     * in one channel.
     */
    private static String channelId="nk_notes_channel";
    private static final int MAX_GROUPS=8; //group 0 is reserved for 'non-grouped' notes
    /**
     * Ids 0..3 are used for notes, and slot MAX_NOTES (4) of each group's id block holds that
     * group's summary notification.
     */
    private static final int MAX_NOTES=4; //note ids per group
    private static final int NOTIFICATIONGROUP_NONE=0;

    private MainActivity m_Activity=null;
	/**
	 * Drawable id resolved by Init; stays 0 until Init runs or when the resource is absent, and
	 * that value is copied into every scheduled intent.
	 */
	static int g_iconRef;
    /**
     * Next note id per group, cycling 0..3; static, so every instance shares and resets the same
     * counters.
     */
    private static int[] m_note_ids = new int[MAX_GROUPS];
    /**
     * Per-group format patterns for summary titles, read by AlarmReceiver from this static state
     * in the running process.
     */
    private static String[] m_summary_note_text = new String[MAX_GROUPS];

	/**
	 * Summary texts start empty so the receiver skips summaries until setGroupSummaryText provides
	 * one; counters restart at 0 for every new instance.
	 */
	public Notifications(){
		m_Activity= MainActivity.getActivity();
		for(int g=0;g<MAX_GROUPS;g++)
            m_summary_note_text[g]="";
        resetNoteIds();
        registerNoteChannel(m_Activity);
	}

	private static String getIntentAction(Context context){
		return context.getPackageName()+LOCAL_NOTE;
	}

	//Register note channel if needed (required since api 26)
	public static void registerNoteChannel(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if(notificationChannel != null) { return; }
			
			notificationChannel = new NotificationChannel(channelId,"Game Notifications", NotificationManager.IMPORTANCE_HIGH);
		
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
			notificationChannel.setShowBadge(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
	
	public void Init(){
		// getIdentifier returns 0 when no drawable named note_icon exists.
		g_iconRef=m_Activity.getResources().getIdentifier("note_icon","drawable",m_Activity.getPackageName());
	}

    /**
     * Out-of-range groups are ignored silently. The text is later passed to String.format with one
     * int argument, the 1-based note number.
     */
    public void setGroupSummaryText(int group, String text){
        if(group>=0 && group<MAX_GROUPS)
            m_summary_note_text[group]=text;
    }

	/**
	 * date is in seconds since the epoch and is converted to milliseconds for RTC_WAKEUP, which
	 * wakes the device; group must be 0..7 or the array access throws.
	 */
	public void ScheduleNotifications(long date, String title, String body, int group){
        Intent intent=new Intent(getIntentAction(m_Activity));
        intent.putExtra("note_title",title);
        intent.putExtra("note_body",body);
        intent.putExtra("note_ID",m_note_ids[group]);
        intent.putExtra("note_icon",g_iconRef);
        intent.putExtra("note_group",group);

        // Example: group 2 with current id 3 gives 2*5+3 = 13. PendingIntent identity ignores
        // extras, so when the id wraps and reuses a request code, FLAG_UPDATE_CURRENT overwrites
        // the earlier extras and set replaces that pending alarm.
        int notification_id = generateNotificationId(group,m_note_ids[group]);

        PendingIntent broadcast=PendingIntent.getBroadcast(
            m_Activity,
            notification_id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        ((AlarmManager)m_Activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, date*1000,broadcast);

        // Increments then wraps, storing (n+1)%4: an id of 3 becomes 4%4 = 0.
        m_note_ids[group]=++m_note_ids[group] % MAX_NOTES; //loop through note ids
    }

    private void resetNoteIds(){
        for(int g=0;g<MAX_GROUPS;g++)
            m_note_ids[g]=0;
    }

    /**
     * The intent carries the same action but no extras; since matching ignores extras, each
     * request code yields the PendingIntent used when scheduling.
     */
    public void CancelNotifications(){
        Intent intent=new Intent(getIntentAction(m_Activity));
        AlarmManager mgr=(AlarmManager)m_Activity.getSystemService(Context.ALARM_SERVICE);

        //cancel scheduled notifications
        for(int g=0;g<MAX_GROUPS;g++){
            // Runs n up to MAX_NOTES inclusive, so every slot 0..39 is covered, including the
            // summary slots.
            for (int n=0;n<=MAX_NOTES;n++) {
                // Same value generateNotificationId would return for (g, n).
                int notification_id = (g*(MAX_NOTES+1)+n);
                PendingIntent broadcast = PendingIntent.getBroadcast(
                        m_Activity,
                        notification_id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mgr.cancel(broadcast);
            }
        } 
        
        //cancel shown notifications
        NotificationManager notificationManager = (NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every shown notification of the app, including summaries and FCM-posted ones, not
        // just scheduled notes.
        notificationManager.cancelAll();
        // The next note scheduled in each group starts again at id 0.
        resetNoteIds();
    }

    /**
     * Looks up the string resource named app_id; any failure, such as a missing resource, is
     * printed and yields an empty string.
     */
    static String getAppIdFromResource(Context context) {
      try {
            Resources resources = context.getResources();
            int appIdResourceId = resources.getIdentifier("app_id", "string", context.getPackageName());
            return resources.getString(appIdResourceId);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks first for a token scoped to the app_id sender with scope FCM; an empty or failed result
     * falls back to the default token call, which is outside the try so its exceptions propagate
     * to the caller.
     */
    public String GetFirebaseToken(){
        String token ="";
        String senderId = getAppIdFromResource(MainActivity.getActivity());
        try{
            token= FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            Log.d(TAG,"Got FCM token "+token);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        
        if(TextUtils.isEmpty(token)){
            token= FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG,"Got firebase token "+token);
        }

        return token;
    }

    /**
     * Starts NKRegistrationIntentService, then fetches the token in this thread; only a null token
     * is withheld from native code, an empty one is still passed.
     */
    public void RegisterForPushNotifications(){
        Context context=MainActivity.getActivity();
        Intent intent=new Intent(context,NKRegistrationIntentService.class);     
        context.startService(intent);

        String token=GetFirebaseToken();
        Log.d(TAG,"Current token "+token);
        if(token!=null){
			Notifications_PushNotesRegistrationSuccessful(token);
		}
	}

    /**
     * Receives the alarm broadcasts built by ScheduleNotifications; any exception, such as missing
     * extras, is caught and logged so nothing is posted.
     */
    public static class AlarmReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            try
            {
                Log.d(TAG,"[Notes] AlarmReceiver::onReceive");
                Bundle localBundle=intent.getExtras(); 
                String titleText=localBundle.getString("note_title");
                String bodyText=localBundle.getString("note_body");
                int note_group=localBundle.getInt("note_group");
                int note_id=localBundle.getInt("note_ID");
                int noteIcon=localBundle.getInt("note_icon");
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Log.d(TAG,"[Notes] Note received: "+titleText+" - "+bodyText);
                
                Intent mainIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive the intent instead
                // of stacking a new instance.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.putExtra("note_ID", note_id);
            
                PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 
                    note_id, 
                    mainIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);

                Log.d(TAG,"[Notes] Notification Intent Created");
               
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                
                
                 // If we're on Oreo or newer, create a notification channel since we're using version 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Registered again here because the receiver can run in a process where the
                    // Notifications constructor never did.
                    Notifications.registerNoteChannel(context);
                    Notification notification=new Notification.Builder(context,channelId)
                    .setContentTitle(titleText)
                    .setContentText(bodyText)
                    .setSmallIcon(noteIcon)
                    .setAutoCancel(true)
                    .setGroup(Integer.toString(note_group))
                    .setContentIntent(contentIntent)
                    .build();

                    // Recomputes the slot used when scheduling, so a note reuses the shown
                    // notification of the same group and id.
                    int notification_id = generateNotificationId(note_group,note_id);

                    mNotificationManager.notify(notification_id,notification);
                    
                    // Summaries are built only for grouped notes from the second one on. Example:
                    // group 1, id 2 gives title String.format(text, 3) posted as 1*5+4 = 9,
                    // replacing the group's previous summary; after the id wraps to 0 no summary
                    // is built.
                    if(note_group!=0 && note_id>0){
                        if(!TextUtils.isEmpty(m_summary_note_text[note_group])){
                            Notification summary=new Notification.Builder(context,channelId)
                            .setSmallIcon(noteIcon)
                            .setContentTitle(String.format(m_summary_note_text[note_group],note_id+1))
                            .setAutoCancel(true)
                            .setGroup(Integer.toString(note_group))
                            .setGroupSummary(true)
                            .setContentIntent(contentIntent)
                            .build();

                            notification_id = generateNotificationId(note_group,MAX_NOTES);
                            mNotificationManager.notify(notification_id,summary); 
                        }
                        else{
                            Log.d(TAG,String.format("[Notes] group %d wants to create a summary notification but no summary text is defined",note_group));
                        }               
                    }
                    
                    Log.d(TAG,"[Notes] Notification Sent");

                 }
                 else{
                     

                    // Pre-Oreo path has no channel, so the sound is set on each notification
                    // instead.
                    NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(noteIcon)
                        .setContentTitle(titleText)
                        .setContentText(bodyText)
                        .setAutoCancel(true)
                        .setGroup(Integer.toString(note_group))
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);

                    int notification_id = generateNotificationId(note_group,note_id);

                    mNotificationManager.notify(notification_id, mBuilder.build());
                    
                    if(note_group!=0 && note_id>0){
                        if(!TextUtils.isEmpty(m_summary_note_text[note_group])){
                            Notification summary=new NotificationCompat.Builder(context)
                            .setSmallIcon(noteIcon)
                            .setContentTitle(String.format(m_summary_note_text[note_group],note_id+1))
                            .setAutoCancel(true)
                            .setGroup(Integer.toString(note_group))
                            .setGroupSummary(true)
                            .setContentIntent(contentIntent)
                            .build();

                            notification_id = generateNotificationId(note_group,MAX_NOTES);
                            mNotificationManager.notify(notification_id,summary); 
                        }
                        else{
                            Log.d(TAG,String.format("[Notes] group %d wants to create a summary notification but no summary text is defined",note_group));
                        }               
                    }
                    
                    Log.d(TAG,"[Notes] Notification Sent");
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                Log.d(TAG,"NKNotification Error");
            }
        }
    }

	public static class NKFcmListener extends FirebaseMessagingService{
		private static final String TAG="PrivaNo-Notifications";
		@Override
		public void onNewToken(String token){
            Log.i(TAG,"Getting new token...");
            // The new token itself is not forwarded here; the listener only subscribes to the
            // global topic.
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/global");
        }
          
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage){
            RemoteMessage.Notification note = remoteMessage.getNotification();
            sendNotification(note);
        }
        
        private void sendNotification(RemoteMessage.Notification note){
            Log.d(TAG,"[Notes] NKFcmListener::sendNotification");
            // data-only messages carry no notification payload
            if(note == null){
                Log.d(TAG,"[Notes] Bad notification data");
                return;
            }
            String titleText=note.getTitle();
            String bodyText=note.getBody();
            String noteIconName=note.getIcon();

            // Title, body and icon name are all required from the payload; any missing one drops
            // the message.
            if(bodyText == null || titleText == null || noteIconName == null){
                Log.d(TAG,"[Notes] Bad notification data");
                return;
            }

            // The icon is looked up by drawable name from the payload; 0 means no such drawable.
            int noteIcon = getResources().getIdentifier(noteIconName, "drawable", getPackageName());
            
            if(noteIcon==0){
                Log.w(TAG,"[Notes] Can't find notification icon resource");
                return;
            }

            // Launch intent of this app's own package, opened with CLEAR_TOP when the notification
            // is tapped.
            Intent notificationIntent = getPackageManager()
              .getLaunchIntentForPackage(getPackageName());

            notificationIntent.addFlags(
              Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 and FLAG_ONE_SHOT, so the PendingIntent can be sent only once.
            PendingIntent intent = PendingIntent.getActivity(
              this, 0,    
              notificationIntent, 
              PendingIntent.FLAG_ONE_SHOT);
            
            Uri notificationSound=RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);


            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null){
                Log.w(TAG,"[Notes] notificationManager is null");
                return;
            }

             if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                 //we need the builder to process channel data
                  Notifications.registerNoteChannel(this);

                 
                Notification notification = new Notification.Builder(this,Notifications.channelId)
                .setContentTitle(titleText)
                .setContentText(bodyText)
                .setSmallIcon(noteIcon)
                .setAutoCancel(true)
                .setGroup(Integer.toString(Notifications.NOTIFICATIONGROUP_NONE)) 
                .setContentIntent(intent)
                .setChannelId(Notifications.channelId)                
                .build();

                // Every push uses slot 0*5+4 = 4, so each push replaces the previously shown one.
                notificationManager.notify(
                    Notifications.generateNotificationId(Notifications.NOTIFICATIONGROUP_NONE,Notifications.MAX_NOTES), 
                    notification);                
                Log.d(TAG,"[Notes] Notification Sent");
             }
             else{
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(noteIcon)
                .setContentTitle(titleText)
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setGroup(Integer.toString(Notifications.NOTIFICATIONGROUP_NONE)) 
                .setSound(notificationSound)
                .setContentIntent(intent);
                    
                // Same fixed slot 4 as the Oreo path.
                notificationManager.notify(
                    Notifications.generateNotificationId(Notifications.NOTIFICATIONGROUP_NONE,Notifications.MAX_NOTES),
                    builder.build());
                Log.d(TAG,"[Notes] Notification Sent");
            }
        }
    }

    /**
     * Maps group and id to a unique int: ids 0..4 per group, highest 7*5+4 = 39; ids beyond 4
     * would collide with the next group's block.
     */
    private static int generateNotificationId(int group,int id){
        return group*(MAX_NOTES+1)+id;
    }

    /**
     * Implemented in native code; receives the push token once registration has produced a
     * non-null one.
     */
    public static native void Notifications_PushNotesRegistrationSuccessful(String token);
}
