/*
 * Wraps MediaPlayer with its own state field, so pause(), stop() and play() call the platform
 * player only when that state allows; otherwise they log instead of acting. play() resumes from
 * PAUSED, or starts asynchronous preparation from UNPREPARED or STOPPED. onPrepared() then marks
 * PLAYING and starts playback, and onCompletion() marks PAUSED so the next play() resumes.
 * unload() stops and then releases the player.
 */
package com.privano;

import android.media.MediaPlayer;
import android.util.Log;

public class CustomMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	private static final String TAG = "PrivaNo-CustomMediaPlayer";
	
	private String filePath;
	
	public enum MediaState
	{
		UNPREPARED,
		PLAYING,
		PREPARING,
		PAUSED,
		STOPPED,
		RELEASED
	}

	public MediaState state = MediaState.UNPREPARED;

	public CustomMediaPlayer(String filePath)
	{
		// The player registers itself for both callbacks; a listener set later from outside would
		// replace it, and onPrepared would then no longer move the state to PLAYING.
		super.setOnPreparedListener(this);
		super.setOnCompletionListener(this);

		this.filePath = filePath;
	}
	
	@Override
	public void pause()
	{
		try
		{
			if (state == MediaState.PLAYING)
			{
				state = MediaState.PAUSED;
				super.pause();
			}
			else
			{
				Log.e(TAG, "Called pause() on CustomMediaPlayer with invalid state " + state);
			}
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::pause() state exception: "+e.toString());
		}
	}

	@Override
	public void stop()
	{
		try
		{
			if (state == MediaState.PLAYING || state == MediaState.PAUSED)
			{
				state = MediaState.STOPPED;
				super.stop();
			}
			else
			{
				Log.e(TAG, "Called stop() on CustomMediaPlayer with invalid state " + state);
			}
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::stop() state exception: "+e.toString());
		}
	}

	public void play()
	{
		try
		{
			if (state == MediaState.PAUSED)
			{
				state = MediaState.PLAYING;
				super.start();
			}
			else if (state == MediaState.UNPREPARED || state == MediaState.STOPPED)
			{
				// PREPARING covers the wait for preparation; a play() call during it only logs
				// until onPrepared starts playback.
				state = MediaState.PREPARING;
				try
				{
					// A failure here is rethrown as a RuntimeException carrying the path and
					// state, so it is not caught by the outer IllegalStateException handler.
					super.prepareAsync();
				}
				catch (IllegalStateException ex) {

					// Report some extra data to try to track it down:
					throw new RuntimeException("file: " + filePath + ", state: " + state,
					                           ex);
				}
			}
			else
			{
				Log.e(TAG, "Called play() on CustomMediaPlayer with invalid state " + state);
			}
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::play() state exception: "+e.toString());
		}
	}

	public void unload()
	{
		try
		{
			// stop() acts only from PLAYING or PAUSED and otherwise just logs, so the release
			// below goes ahead from any state.
			stop();
			state = MediaState.RELEASED;
			super.release();
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::unload() state exception: "+e.toString());
		}
	}

	@Override
	public void setLooping(boolean looping)
	{
		try
		{
			super.setLooping(looping);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::setLooping() state exception: "+e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		try
		{
			state = MediaState.PLAYING;
			mediaPlayer.start();
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "CustomMediaPlayer::onPrepared > start() state exception: "+e.toString());
		}
	}

	/** A sound that played to its end restarts from its beginning on play(), as a paused one resumes. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		state = MediaState.PAUSED;
	}
}
