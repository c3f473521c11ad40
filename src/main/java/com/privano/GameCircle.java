/*
 * Wraps the Amazon GameCircle client for native game code, which calls these methods and gets
 * every result through the static native callbacks at the end. The constructor only checks, by
 * reflection, whether the SDK classes are present. Awake(false) starts client initialisation with
 * initCallback. When the service is ready, the client is stored in m_agsClient and native code is
 * told the outcome. Most other methods dereference m_agsClient directly, so they need that ready
 * callback to have run. Requests are asynchronous, and their results are turned into plain
 * PlayerProfile and BoardEntry objects before being passed on.
 */
package com.privano;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestFriendIdsResponse;
import com.amazon.ags.api.player.RequestFriendsResponse;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.html5.overlay.PopUpPrefs;

import java.util.EnumSet;
import java.util.List;

public class GameCircle
{
	private static final String TAG = "GameCircleJ";

	private final MainActivity	m_Activity;
	private boolean				m_isSupported;
	private AmazonGamesClient	m_agsClient;

	/**
	 * Result codes for initializedCallback: OK comes only from onServiceReady, and ERROR comes
	 * from the not-ready statuses handled in initCallback.
	 */
	public static final int GAMECIRLCE_OK = 0;
	public static final int GAMECIRLCE_ERROR = 1;
	
	public GameCircle()
	{
		m_isSupported = false;
		m_agsClient = null;
		m_Activity = MainActivity.getActivity();
		
		try
		{
			// Loading the client class by name succeeds only when the SDK is on the classpath. On
			// failure m_isSupported stays false and Awake does nothing.
			Class.forName("com.amazon.ags.api.AmazonGamesClient");
			m_isSupported = true;
		}
		catch(Exception e)
		{
			
		}
	}
	
	public int IsSupported()
	{
		// Reported as 1 or 0 rather than as a boolean.
		return m_isSupported ? 1 : 0;
	}
	
	public void Awake(boolean allow_ui)
	{
		Log.d(TAG, "GameCircle::Awake(): allow_ui = " + allow_ui);

		if (m_isSupported)
		{
			// With allow_ui set, only the sign-in page is shown, and only if a client already
			// exists; the client itself is created by the other branch.
			if (allow_ui)
			{
				if (m_agsClient != null)
				{
					m_agsClient.showSignInPage().setCallback(new AGResponseCallback<RequestResponse>()
					{
						@Override
						public void onComplete(RequestResponse result)
						{
							if (result.isError())
								Log.e(TAG, "showSignInPage() response::onComplete(): ERROR");
							else
								Log.d(TAG, "showSignInPage() response::onComplete(): success!");
						}
					});
				}
			}
			else
			{
				// Exceptions from initialize are swallowed, so a failure here leads to no
				// initializedCallback at all.
				try
				{
					// Initialize the AmazonGamesClient with a callback implementation
					AmazonGamesClient.initialize(m_Activity, initCallback, agsFeatures);
				}catch(Exception e){}
			}
		}
	}
	
	public void Sleep()
	{
		// Skipped unless the service has reported ready and the client is still initialised.
		if (m_agsClient != null && AmazonGamesClient.isInitialized())
			AmazonGamesClient.release();
	}

	public void Terminate()
	{
		if (m_agsClient != null && AmazonGamesClient.isInitialized())
		{
			AmazonGamesClient.shutdown();
		}
	}
	
	public void EnablePopups(boolean isEnabled)
	{
        if (isEnabled)
            PopUpPrefs.INSTANCE.enable();
        else
            PopUpPrefs.INSTANCE.disable();
	}
	
	public void SetPopupLocation(PopUpLocation location)
	{
		if (m_agsClient != null)
		{
			m_agsClient.setPopUpLocation(location);
		}
	}
	
	public void ShowGameCircle()
	{
		m_agsClient.showGameCircle();
	}
	
	public void ShowAchievements()
	{
		m_agsClient.getAchievementsClient().showAchievementsOverlay();
	}

	public void ShowLeaderboards()
	{
		m_agsClient.getLeaderboardsClient().showLeaderboardsOverlay();
	}

	public void GetLocalPlayerProfile()
	{
		m_agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>()
        {
		    @Override
            public void onComplete(RequestPlayerResponse result)
            {       
		    	// Created up front so that getProfileCallback is reached on both the success and
		    	// the error path.
		    	PlayerProfile localPlayerProfile = new PlayerProfile();

            	if (!result.isError())
            	{
            		Player player = result.getPlayer();
            		localPlayerProfile.PlayerID = player.getPlayerId();
            		localPlayerProfile.PlayerAlias = player.getAlias();
            		Log.d(TAG, "Player Signed in: " + player.getAlias());
            	}
            	else
            	{
            		// Report the empty default profile
            		Log.e(TAG,"Error grabbing Player Profile");
            	}
            	
            	getProfileCallback(localPlayerProfile);
            }
        });
	}
	
	public void GetPlayerFriends()
	{
		// Final so that both nested callbacks can use the same player client.
		final PlayerClient plClient = m_agsClient.getPlayerClient();
		
		// Two requests run in sequence: first the friend ids, then a batch lookup of those ids. A
		// failure at either step reports false with an empty array, so each call ends in one
		// getFriendsCallback.
		plClient.getFriendIds().setCallback(new AGResponseCallback<RequestFriendIdsResponse>()
		{
	          @Override
	          public void onComplete(RequestFriendIdsResponse result) 
	          {
	        	  if (result.isError())
	        	  {
	            		Log.e(TAG,"Error grabbing friend Ids");
	            		getFriendsCallback(false, new PlayerProfile[0]);
	        	  }
	        	  else
	        	  {
	        		  List<String> friendIds = result.getFriends();
	        		  
	        		  plClient.getBatchFriends(friendIds).setCallback(new AGResponseCallback<RequestFriendsResponse>()
	        		  {
						@Override
						public void onComplete(RequestFriendsResponse result)
						{
				        	  if (result.isError())
				        	  {
				            		Log.e(TAG,"Error grabbing friends");
				            		getFriendsCallback(false, new PlayerProfile[0]);
				        	  }
				        	  else
				        	  {
				        		  List<Player> friends = result.getFriends();
				        		  // Only id and alias are copied, and the array keeps the order of
				        		  // the returned friend list.
				        		  PlayerProfile [] res = new PlayerProfile[friends.size()];
				        		  
				        		  for (int i = 0; i < friends.size(); ++i)
				        		  {
				        			  res[i] = new PlayerProfile();
				        			  res[i].PlayerID = friends.get(i).getPlayerId();
				        			  res[i].PlayerAlias = friends.get(i).getAlias();
				        		  }
				        		  
				        		  getFriendsCallback(true, res);
				        	  }
						}
	        		  });
	        	  }
	        	  
	          }	
		});
	}
	
	public void SubmitAchievement(String achievementName, float percentComplete)
	{
      // Only failures are logged. No native callback is made for achievement updates, the same as
      // SubmitScore.
      m_agsClient.getAchievementsClient().updateProgress(achievementName, percentComplete).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
      @Override
      public void onComplete(final UpdateProgressResponse result) {
         if (result.isError()) 
         {
            Log.e(TAG,"SubmitScore Couldn't submit achievement");
         }
      }
      });
	}
	
	public void SubmitScore(String leaderboard_id, long score)
	{
	      m_agsClient.getLeaderboardsClient().submitScore(leaderboard_id, score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
	         @Override
	         public void onComplete(SubmitScoreResponse result) {
	            if (result.isError()) 
	            {
	               Log.e(TAG,"SubmitScore Couldn't submit score");
	            }
	         }
	      });
	}

	public void GetLocalPlayerScore(String leaderboard_id)
	{
		// Always queries the global all-time board. On error, native code receives score 0 and
		// rank 0.
		m_agsClient.getLeaderboardsClient().getLocalPlayerScore(leaderboard_id, LeaderboardFilter.GLOBAL_ALL_TIME).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
			@Override
			public void onComplete(GetPlayerScoreResponse result) {
				if(result.isError())
				{
					getPlayerScoreCallback(0,0);
				}
				else
				{
					long scoreValue = result.getScoreValue();
					int rank = result.getRank();
					String strPlayerRank =  Long.toString(scoreValue); 
					String strRank =  Integer.toString(rank); 
					Log.e(TAG,"Player Score: " + strPlayerRank + ", Rank: " + strRank);
					
					getPlayerScoreCallback(scoreValue, rank);
				}
			}
		});
	}
	
	public void GetLeaderboardData(String leaderboard_id, int start_rank, int end_rank, boolean friendsOnly)
	{
		// start_rank and end_rank are passed as user data and read back in the callback
		m_agsClient.getLeaderboardsClient().getScores(leaderboard_id, LeaderboardFilter.GLOBAL_ALL_TIME, start_rank, end_rank).setCallback(new AGResponseCallback<GetScoresResponse>()
		{
			@Override
			public void onComplete(GetScoresResponse result)
			{
				List<Score> entries = result.getScores();
				
				// start and end are read back from the response's user data as a two-element
				// array, and are used below as 1-based positions into the returned list.
				Object [] args = (Object[])result.getUserData();
				Integer start = (Integer)args[0];
				Integer end = (Integer)args[1];
				
				BoardEntry res[];
				
				// An error, a missing or empty list, or a start past the end of the list all yield
				// an empty array, which is still passed to getScoresCallback.
				if (result.isError() || entries == null || entries.size() == 0 || start > entries.size())
				{
		            Log.e(TAG,"Error grabbing scores");
		            res = new BoardEntry[0];
				}
				else
				{
					// end is clamped to the list length and start becomes a zero-based index. For
					// example, start 3, end 10 and 5 entries give clampedEnd 5, an array of 3, and
					// entries taken from indices 2 to 4.
					int clampedEnd = Math.min(end, entries.size());
					res = new BoardEntry[clampedEnd - (start - 1)];
		  		  
					for (int poi = (start - 1), resPoi = 0; poi < clampedEnd; ++poi, ++resPoi)
					{
						Score score = entries.get(poi);

						String leaderboard = score.getLeaderboard();
						String alias = score.getPlayer().getAlias();
						String player_id = score.getPlayer().getPlayerId();
		        		  
						res[resPoi] = new BoardEntry();
						// Null strings from the SDK are replaced with empty ones, so these three
						// fields are never null.
						res[resPoi].Leaderboard = leaderboard != null ? leaderboard : new String("");
						res[resPoi].PlayerAlias = alias != null ? alias : new String("");
						res[resPoi].PlayerID = player_id != null ? player_id : new String("");
						res[resPoi].ScoreValue = score.getScoreValue();
						res[resPoi].Rank = score.getRank();
						// Friend status is not looked up, so every entry reports false.
						res[resPoi].isFriend = false;
					}
				}
		         
				getScoresCallback(res);
			}
		});
	}

	/**
	 * Field initialisers run before the constructor body, so this callback and agsFeatures exist
	 * by the time Awake passes them to initialize.
	 */
	AmazonGamesCallback initCallback = new AmazonGamesCallback()
	{
		@Override
		public void onServiceNotReady(AmazonGamesStatus status)
		{
			switch (status)
			{
			case NOT_AUTHORIZED:
				initializedCallback(GAMECIRLCE_ERROR);
				Log.e(TAG, "The game is not authorized to use the service.");
				break;
			case NOT_AUTHENTICATED:
				initializedCallback(GAMECIRLCE_ERROR);
				Log.e(TAG, "The device is not registered with an account");
				break;
			case CANNOT_INITIALIZE:
				Log.e(TAG, "The SDK failed to initialize correctly.");
				initializedCallback(GAMECIRLCE_ERROR);
				break;
			case INITIALIZING:
				initializedCallback(GAMECIRLCE_ERROR);
				Log.e(TAG, "The SDK is in the process of initializing.");
				break;
			// Any other status is ignored and sends no result to native code.
			default:
				break;

			}
		}

		@Override
		public void onServiceReady(AmazonGamesClient agsClient)
		{
			// Stored before SetPopupLocation is called, because that method does nothing while
			// m_agsClient is null.
			m_agsClient = agsClient;
			
			SetPopupLocation(PopUpLocation.TOP_CENTER);
			// Popups start disabled; callers can turn them back on through EnablePopups.
			EnablePopups(false); 
			
			initializedCallback(GAMECIRLCE_OK);
		}
	};

	/**
	 * Only achievements and leaderboards are requested at initialisation.
	 */
	EnumSet<AmazonGamesFeature> agsFeatures = EnumSet.of(
			AmazonGamesFeature.Achievements,
			AmazonGamesFeature.Leaderboards);

	/**
	 * Plain value holders handed to the native callbacks. Both strings start empty, so a profile
	 * that is never filled carries no null.
	 */
	public static final class PlayerProfile
	{
		public String PlayerID = new String();
		public String PlayerAlias = new String();
	};

	public static final class BoardEntry
	{
		public boolean isFriend;
		public String Leaderboard;
		public String PlayerID;
		public String PlayerAlias;
		public long	ScoreValue;
		public int Rank;
	}
	
	/**
	 * Implemented in native code; the request methods above report their results only through
	 * these.
	 */
	protected static native void getFriendsCallback(boolean ok, PlayerProfile [] friends);
	protected static native void getProfileCallback(PlayerProfile local_player);
	protected static native void getScoresCallback(BoardEntry [] scores);
	protected static native void initializedCallback(int result);
	protected static native void getPlayerScoreCallback(long playerScore, int playerRank);

}
