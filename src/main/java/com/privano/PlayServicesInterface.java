/*
 * Connects the game's native code to Google Play Games sign-in, friends, achievements, invitations
 * and realtime rooms. Init must run first: it builds a GameHelper on MainActivity, registers this
 * object as its listener, starts it and creates the two invitation-loading callbacks, and most
 * other methods use mHelper or those callbacks. Results go back through static native methods,
 * with status 0 for a login that succeeded and -1 for one that failed. After sign-in, achievements
 * are loaded into googleAchievements, which SubmitAchievement reads. Screens started here return
 * through onActivityResult, and rooms created for invitees are tracked in mRoomIds so leaveRoom
 * can leave them and release the keep-screen-on flag.
 */
package com.privano;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One object serves as the GameHelper listener, the achievement-load callback, the room listener
 * and the message listener, so the same instance is passed to GameHelper.setup, the achievements
 * PendingResult and RoomConfig.builder.
 */
public class PlayServicesInterface implements GameHelper.GameHelperListener,
    ResultCallback<Achievements.LoadAchievementsResult>, RoomUpdateListener,
  RealTimeMessageReceivedListener, OnInvitationReceivedListener {
    // logging
	private final static String TAG = "PrivaNo-PlayServicesInterface";
	
	// client used to interact with google APIs
	protected GameHelper mHelper;
	
	// set once Init() has completed
	public boolean bInitialised = false;
	
	// achievements
	private PendingResult<Achievements.LoadAchievementsResult> pendingAchievements;
	
	/**
	 * Replaced by a new object on every GetPlayerDetails call, so any reference held earlier keeps
	 * the old values.
	 */
	public PlayerDetails playerDetails;
	/**
	 * Until it is filled from a player, the ID is empty and the name is "Guest".
	 */
	public static final class PlayerDetails
	{
		public String playerID		= "";
		public String displayName	= "Guest";
	};
	
	/**
	 * Null until the first achievement load finishes, and rebuilt on every later load. It is keyed
	 * by achievement ID.
	 */
	public HashMap<String, GoogleAchievement> googleAchievements;
	public static final class GoogleAchievement
    {
        public String achievementId	= "";
        /**
         * The step counts are only filled for incremental achievements and stay 0 for the others.
         */
        public int currentSteps 	= 0;
        public int totalSteps   	= 0;
        public int type         	= 0;
    };
    
	/**
	 * A null activity is only logged, and setup goes on with it. bInitialised is set last, so
	 * Connect and Disconnect ignore calls until the helper and both invitation callbacks exist.
	 */
	public void Init(boolean bDebugLog, int nMaxConnectAttempts, String sClientID)
	{
        MainActivity activity = MainActivity.getActivity();
        if (activity == null)
        {
            Log.e(TAG, "activity is null!!");
        }
        // create the GameHelper
        Log.d(TAG, "PlayServicesInit ClientID: " + sClientID);

		mHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES, sClientID);
		mHelper.enableDebugLog(bDebugLog);
		mHelper.setMaxAutoSignInAttempts(nMaxConnectAttempts);
		
		// setup registers this object as the listener before onStart, so the outcome of the
		// connection reaches onSignInSucceeded or onSignInFailed.
		mHelper.setup(this);
		mHelper.onStart(activity);
		
		// Reports each pending invitation to native code through consumeInvitation. A null result
		// returns early, before there is any buffer to close.
		mLoadInvitationsCallback = new ResultCallback<Invitations.LoadInvitationsResult>() {
		    public void onResult(Invitations.LoadInvitationsResult result)
		    {
		        if (result == null) {
		            return;
		        }

		        InvitationBuffer invitationbuffer = result.getInvitations();
		        int nInvitations = invitationbuffer.getCount();

		        if (nInvitations > 0) {
		            Log.d(TAG, "Invitations waiting: " + nInvitations);

		            for (int i = 0; i < nInvitations; i++) {
		                Invitation invite = (Invitation) invitationbuffer.get(i);
		                consumeInvitation(invite);
		            }
		        } else {
		            Log.d(TAG, "No invitations waiting.");
		        }

		        // The buffer is closed only after the loop, because each Invitation is read from
		        // it.
		        invitationbuffer.close();
		    }
		};
		// Has the same shape as the load callback, but it dismisses each invitation instead of
		// reporting it. dismissAllInvites uses it.
		mDismissInvitationsCallback = new ResultCallback<Invitations.LoadInvitationsResult>() {
            public void onResult(Invitations.LoadInvitationsResult result)
            {
                if (result == null) {
                    return;
                }

                InvitationBuffer invitationbuffer = result.getInvitations();
                int nInvitations = invitationbuffer.getCount();

                if (nInvitations > 0) {
                    Log.d(TAG, "Invitations to dimiss: " + nInvitations);

                    for (int i = 0; i < nInvitations; i++) {
                        Invitation invite = (Invitation) invitationbuffer.get(i);
                        dismissInvitation(invite);
                    }
                } else {
                    Log.d(TAG, "No invitations to dismiss.");
                }

                invitationbuffer.close();
            }
        };
        bInitialised = true;
	}

	/**
	 * Only a sign-in started by the user reaches the helper. Any other request is reported to
	 * native code at once as a failed login (-1), and nothing happens before Init.
	 */
	public void Connect( boolean bUserInitiated)
	{
        if (bInitialised)
        {
    	    if (bUserInitiated)
    	    {
            	mHelper.beginUserInitiatedSignIn();
    	    }
    	    else
    	    {
                PlayServices_LoginCompleted(-1, "");
    	    }
    	    
    	}
	}

    public void Disconnect()
    {
        if (bInitialised)
        {
            mHelper.disconnect();
        }
    }
	
	/**
	 * Reads the current player from the connected API client, so it needs a signed-in helper. It
	 * stores the result in playerDetails and returns it.
	 */
	public PlayerDetails GetPlayerDetails()
	{
	    playerDetails = new PlayerDetails();
	    Player p = Games.Players.getCurrentPlayer(mHelper.getApiClient());
	    playerDetails.displayName      = p.getDisplayName();
	    playerDetails.playerID         = p.getPlayerId();
	    return playerDetails;
	}
	
	public void GetFriendDetails()
	{
	    Log.d(TAG, "GetFriendDetails()");
	    if( !mHelper.isSignedIn() )
	    {
	        return;
	    }
	        
        // The true argument asks for a fresh load instead of cached data. The result arrives later
        // in the callback below.
        PendingResult<Players.LoadPlayersResult> resultFriends = Games.Players.loadConnectedPlayers(mHelper.getApiClient(), true);
        resultFriends.setResultCallback
        (
            new ResultCallback<Players.LoadPlayersResult>()
            {
                @Override
                public void onResult(Players.LoadPlayersResult results)
                {
                    Log.d(TAG,"onResult for GetFriendDetails() status " + (results != null ? results.getStatus().getStatusCode() : "NULL"));
                    
                    // Success needs a non-null result, STATUS_OK and a player buffer. Anything
                    // else takes the branch that reports an empty list.
                    if (results != null && results.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK
                            && results.getPlayers() != null)
                    {
                        PlayerBuffer players = results.getPlayers();
                        // The array has one entry per buffered player. For example, 3 connected
                        // players give entries 0 to 2, each holding a copied name and ID.
                        PlayerDetails[] playerArray = new PlayerDetails[players.getCount()];
                        Log.d(TAG,"onResult for GetFriendDetails() number of players returned: " + players.getCount());
                        
                        for( int i = 0; i < players.getCount(); i++ )
                        {
                            playerArray[i] = new PlayerDetails();
                            playerArray[i].displayName      = players.get(i).getDisplayName();
                            playerArray[i].playerID         = players.get(i).getPlayerId();
                            Log.d(TAG,"found player " + playerArray[i].playerID + " " + playerArray[i].displayName );
                        }
                        // The name and ID strings are copied into the array first, so the buffer
                        // can be released before the array goes to native code.
                        players.close();
                	    PlayServices_FriendsCompleted(playerArray);
                    }
                    else
                    {
                        // The failure path still releases any buffer it got and sends an empty
                        // array, so native code gets a reply on every path.
                        if (results != null && results.getPlayers() != null)
                        {
                            results.getPlayers().close();
                        }
                	    PlayServices_FriendsCompleted(new PlayerDetails[0]);
                    }
                }
            }
        );
	}
	
	// callback functions for GameHelper ////////////////////////////////////////////////////////////////////////
	
	/**
	 * Implementation of {@link GameHelper.GameHelperListener}. Call when we are connected
	 * to the Google API Client.
	 */
	@Override
	public void onSignInSucceeded() {
	    Log.d(TAG, "PlayServicesInterface::onConnected");

		Log.d(TAG, "Passing server auth code");
		// Status 0 marks success and carries the server auth code. The failure paths send -1 with
		// an empty string.
		PlayServices_LoginCompleted(0, mHelper.getServerAuthCode());
	
		// load achievements
	    pendingAchievements = Games.Achievements.load(mHelper.getApiClient(), true);
	    // The loaded achievements are delivered to onResult(LoadAchievementsResult) on this
	    // object, which fills googleAchievements.
	    pendingAchievements.setResultCallback(this); 

		Log.d(TAG, "mHelper: " + mHelper);
		
		// Game requests are only logged here and are not passed on.
		if (mHelper.hasRequests()){
			Log.d(TAG, "PlayServicesInterface::onConnected(): We have requests.");
			for (GameRequest request: mHelper.getRequests()){
				Log.d(TAG, "Received game request from '" + request.getSender().getDisplayName() + "'");
			}
		}

		if (mHelper.hasInvitation()){
			Log.d(TAG, "PlayServicesInterface::onConnected(): We have an invitation.");

			// An invitation that arrives with sign-in is reported to native code and then
			// dismissed at once, so it does not stay pending.
			Invitation invitation = mHelper.getInvitation();
			consumeInvitation(invitation);
			dismissInvitation(invitation);
		}
		
		Log.d(TAG, "PlayServicesInterface::onConnected(): end");
	}
   
    /**
     * Native code gets the same -1 failure status that Connect sends for a sign-in not started by
     * the user.
     */
    public void onSignInFailed()
  	{
  	  Log.e(TAG, "PlayServicesInterface::onSignInFailed");
  	  PlayServices_LoginCompleted(-1, "");
  	}
  
    // called when loading an achievement
    public void onResult(Achievements.LoadAchievementsResult loadResults) {
    	// Builds a new map and fills it from the buffer, so achievements missing from this load
    	// disappear from googleAchievements.
    	AchievementBuffer aBuffer = loadResults.getAchievements();
    	googleAchievements = new HashMap<String, GoogleAchievement>();
    	for(int i=0;i< aBuffer.getCount();i++)
    	{
    		Achievement achievement = aBuffer.get(i);
    		if(achievement != null)
    		{
    			GoogleAchievement googleAchievement = new GoogleAchievement();
    			googleAchievement.achievementId = achievement.getAchievementId();
                googleAchievement.type = achievement.getType();
                // Steps are only asked for on incremental achievements, and standard ones keep 0
                // and 0.
                if(googleAchievement.type == Achievement.TYPE_INCREMENTAL)
                {
                	googleAchievement.currentSteps  = achievement.getCurrentSteps();
                	googleAchievement.totalSteps    = achievement.getTotalSteps();
                }
                // An ID that repeats in the buffer overwrites the earlier entry.
                googleAchievements.put(googleAchievement.achievementId, googleAchievement);
    		}
    		
    	}
    	aBuffer.close();
    }

  	/**
  	 * The activity has to pass its results in here. Results for this class's two request codes are
  	 * handled first, and then results reach GameHelper, which uses them for its own sign-in flow.
  	 */
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "PlayServicesInterface::onActivityResult()");
	    if (requestCode == requestShowInviteView) {
            // returning from the 'Select players' dialog
	        Log.i(TAG, "Result from invite interface");

            // A cancelled invite returns before the GameHelper forwarding at the end. Any code
            // other than OK or CANCELED signs out, reports login failure and then carries on
            // below; only OK invites the players and keeps the screen on.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                // player selection was cancelled, nothing more to do
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
            } else {
                // any other result means the connection was lost
                Log.d(TAG, "User has become disconnected during multiplayer invite flow, signing out of play services");
                Disconnect();
                PlayServices_LoginCompleted(-1, "");
            }

            if (resultCode == Activity.RESULT_OK) {
                // get the invitee list
                ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

                // The player IDs chosen in the select-opponents screen go straight into a new
                // room.
                invitePlayers(invitees);

                // keep the screen on
                MainActivity.getActivity().addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else  if ( requestCode == requestCodeOpenAchieveView ) {
            // returning from the achievements dialog
            if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
                // any other result means the connection was lost
                Log.d(TAG, "User has become disconnected while viewing achievements, signing out of play services");
                // A failed return from the achievements screen signs out and reports login
                // failure, but the result is still forwarded to GameHelper below.
                Disconnect();
                PlayServices_LoginCompleted(-1, "");
            }
        }
		// Results with other request codes, such as GameHelper's own sign-in resolution, only
		// reach the helper through this call.
		mHelper.onActivityResult(requestCode, resultCode, data);

	}

    /**
     * This object receives both room state changes and realtime messages for every room built from
     * this config.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder(){
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this);
    }
  	
 	//////////////////// achievement link ////////////////////
 	
  	/** Called from the C++ side to submit an achievement
  	 * @param achievementId Achievement ID to submit.
  	 * @param percentComplete Percentage to submit to achievement. Set to 100 to complete achievement.
  	 */
  	public void SubmitAchievement(String achievementId, float percentComplete){
  		// Calls are silently ignored until achievements have loaded, and also for IDs that were
  		// not in the last load.
  		if(googleAchievements == null)
  			return;

  		GoogleAchievement googleAchievement = googleAchievements.get(achievementId);
  		
  		if(googleAchievement == null)
  			return;
  		  		
  		boolean bIncremental = googleAchievement.type == Achievement.TYPE_INCREMENTAL;
  		if(bIncremental)
  		{
  	  		// Turns the percentage into an absolute step count and sends only the difference. For
  	  		// example, 50 percent of 10 steps rounds to 5, and with 3 steps recorded the code
  	  		// increments by 2 and records 5. A lower percentage gives progress of 0 or less, so
  	  		// nothing is sent.
  	  		int temp = Math.round(percentComplete / 100 * googleAchievement.totalSteps);
  	  		int progress = temp - googleAchievement.currentSteps;
  	  		if(progress > 0)
  	  		{
  	  			googleAchievement.currentSteps = temp;
  	  			Games.Achievements.increment(mHelper.getApiClient(), achievementId, progress);
  	  		}
  		}
  		else
  		{
  			// Standard achievements ignore partial progress and unlock only at 100 percent or
  			// more.
  			if(percentComplete >= 100)
  				Games.Achievements.unlock(mHelper.getApiClient(), achievementId);
  		}  
  	}
  
  	/** Called from the C++ side to launch the play-services achievement viewing screen.
     */
    public void OpenAchievementView(){
        // The result of this screen comes back to onActivityResult under
        // requestCodeOpenAchieveView.
        Intent intent = Games.Achievements.getAchievementsIntent(mHelper.getApiClient());
        MainActivity.getActivity().startActivityForResult(intent, requestCodeOpenAchieveView);
     }
 	
    /** Called from C++ side to launch the invite interface for real time multiplayer online
     */
    public void ShowInviteInterface(){
    	
        // The player may pick 1 to 3 opponents, and the false argument turns off automatch. The
        // choice returns under requestShowInviteView.
        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 3;
        
        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mHelper.getApiClient(), MIN_OPPONENTS, MAX_OPPONENTS, false);
        MainActivity.getActivity().startActivityForResult(intent, requestShowInviteView);

    }
    
	/**
	 * Filled by onRoomCreated when a room is created successfully, and emptied by leaveRoom.
	 */
	public ArrayList<String> mRoomIds = new ArrayList<String>();
    
    public void leaveRoom() {
        Log.d(TAG, "PlayServicesInterface::leaveRoom() called");
        // If any leave call throws, the error is logged and clear is skipped, so the remaining IDs
        // stay in the list. The screen flag is released either way.
        try {
            for (String id : mRoomIds) {
                Log.d(TAG, "PlayServicesInterface::leaveRoom(), leaving room with id: " + id);

                Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), this, id);
            }
            mRoomIds.clear();
        } catch (Exception e) {
            Log.e(TAG, "error leaving room?: " + e.toString());
        }

        // release keyscreen flag
        MainActivity.getActivity().clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * On failure this releases the keep-screen-on flag that was set after a successful invite. On
     * success it records the room ID for leaveRoom.
     */
    public void onRoomCreated(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK || room == null) {
            // let the screen sleep again
            MainActivity.getActivity().clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Log.e(TAG, "PlayServicesInterface::onRoomCreated() ERROR: " + statusCode);
        } else {
            // register room so we can leave it later
            mRoomIds.add(room.getRoomId());

            Log.d(TAG, "PlayServicesInterface::onRoomCreated(), room id: " + room.getRoomId());
        }
    }

    /**
     * Follows the same pattern as onRoomCreated, except that success only logs.
     */
    public void onJoinedRoom(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK || room == null) {
            // let the screen sleep again
            MainActivity.getActivity().clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Log.e(TAG, "PlayServicesInterface::onJoinedRoom() ERROR: " + statusCode);
        } else {
            Log.d(TAG, "PlayServicesInterface::onJoinedRoom(): " + room.getRoomId());
        }
    }

    /**
     * A null roomId counts as failure here, just like a non-OK status.
     */
    public void onLeftRoom(int statusCode, String roomId) {
        if (statusCode != GamesStatusCodes.STATUS_OK || roomId == null) {
            // let the screen sleep again
            MainActivity.getActivity().clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Log.e(TAG, "PlayServicesInterface::onLeftRoom() ERROR: " + statusCode);
        } else {
            Log.d(TAG, "PlayServicesInterface::onLeftRoom(): " + roomId);
        }
    }

    /**
     * Follows the same pattern, and a connected room only logs.
     */
    public void onRoomConnected(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK || room == null) {
            // let the screen sleep again
            MainActivity.getActivity().clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Log.e(TAG, "PlayServicesInterface::onRoomConnected() ERROR: " + statusCode);
        } else {
            Log.d(TAG, "PlayServicesInterface::onRoomConnected(): " + room.getRoomId());
        }
    }

    /**
     * Incoming realtime messages are logged and otherwise dropped.
     */
    public void onRealTimeMessageReceived(RealTimeMessage message) { /*nothing to do! */
        Log.d(TAG, "PlayServicesInterface::onRealTimeMessageReceived() !");
    }

    /**
     * Live invitation events are only logged. Invitations reach native code through checkInvites
     * or the invitation that comes with sign-in.
     */
    public void onInvitationReceived(Invitation invitation) {
        Log.d(TAG, "PlayServicesInterface::onInvitationReceived()");
    }

    public void onInvitationRemoved(String invitationId) {
        Log.d(TAG, "PlayServicesInterface::onInvitationRemoved()");
    }


    /**
     * Uses mLoadInvitationsCallback from Init, which passes each pending invitation on to native
     * code.
     */
    public void checkInvites() {
        Log.d(TAG, "Call check invites...");

        if (!mHelper.isSignedIn()) {
            Log.e(TAG, "PlayServicesInterface::checkInvites called when player is not signed in");
        } else {
            // load the pending invitations and consume each one
            Games.Invitations.loadInvitations(mHelper.getApiClient()).setResultCallback(mLoadInvitationsCallback);
        }
    }

	// Loads all pending invitations and dismisses each one
    public void dismissAllInvites() {
        Log.d(TAG, "Dismissing all invitations...");

        // The load result is handled by mDismissInvitationsCallback, which was created in Init.
        Games.Invitations.loadInvitations(mHelper.getApiClient()).setResultCallback(mDismissInvitationsCallback);
    }

    /**
     * A null invitation is logged and ignored. Otherwise the invitation is dismissed by its ID.
     */
    public void dismissInvitation(Invitation invitation) {
        if (invitation == null) {
            Log.e(TAG, "Dismiss Invitation called with null invitation");
            return;
        } else {
            Log.d(TAG, "Dismissing invitation with id: " + invitation.getInvitationId());

            Games.RealTimeMultiplayer.dismissInvitation(mHelper.getApiClient(), invitation.getInvitationId());
        }
    }

    /**
     * Reports who sent the invitation to native code without accepting or dismissing it.
     */
    public void consumeInvitation(Invitation invitation) {
        if (invitation == null) {
            Log.e(TAG, "Consume Invitation called with null invitation");
            return;
        } else {
            Log.d(TAG, "Consuming invitation with id: " + invitation.getInvitationId() );

            Participant inviter = invitation.getInviter();
            inviter.getDisplayName();

            String pid = inviter.getParticipantId();

            // prefer the player ID when the inviter is a known player
            Player p = inviter.getPlayer();
            if (p != null) {
                pid = p.getPlayerId();
            }

            // Native code gets the inviter's display name with the player ID if there is one, and
            // otherwise the participant ID.
            PlayServices_ReceivedInvite(inviter.getDisplayName(), pid);
        }
    }

	// request codes
	private static int requestShowInviteView = 6732001;
    /**
     * onActivityResult compares result codes against these to tell the invite screen from the
     * achievements screen.
     */
    private static int requestCodeOpenAchieveView = 6732002;
    /**
     * Both callbacks are null until Init assigns them.
     */
    private ResultCallback<Invitations.LoadInvitationsResult> mLoadInvitationsCallback;
    private ResultCallback<Invitations.LoadInvitationsResult> mDismissInvitationsCallback;

    /*
     * callback function for a controller to invite players
     */
    public void invitePlayers(ArrayList<String> players) {
        // Logs each invitee ID before the room is built.
        Log.i(TAG, "Invitees:");

        for (String e : players) {
            Log.i(TAG, e);
        }

        // get a preconfigured room
        RoomConfig.Builder testRoom = makeBasicRoomConfigBuilder();
        // Each ID in players becomes an invitee of the new room, and this object is its listener.
        testRoom.addPlayersToInvite(players);

        // build the room after adding players to it
        RoomConfig test = testRoom.build();

        // create the room
        Games.RealTimeMultiplayer.create(mHelper.getApiClient(), test);

        // Native code is told the invites were sent once creation has been requested. Whether the
        // room was really created is reported later in onRoomCreated.
        PlayServices_SendInvitesCompleted(players);
    }
    
    //-----------------------------------------------------------------------------------------------
    // Native method callbacks
    //-----------------------------------------------------------------------------------------------
    private static native void PlayServices_LoginCompleted(int status, String authCode);
    private static native void PlayServices_FriendsCompleted(PlayerDetails[] array);
    private static native void PlayServices_ReceivedInvite(String displayName, String playerId);
    private static native void PlayServices_SendInvitesCompleted(ArrayList<String> players);
}
