/*
 * Hosts a native game engine in one Android activity and bridges platform services to it in both
 * directions. Lifecycle, key, touch, audio-focus, intent and permission callbacks arrive on the UI
 * thread and are passed to static native methods, some directly and some by queuing a Runnable for
 * a game thread owned by the inner surface view. That thread drains its command queue and then
 * calls the native tick, in a loop that starts once the first drawing surface exists. The static
 * s_Activity reference, set at the start of onCreate, lets static helpers reach the activity for
 * dialogs, preferences, clipboard, network, locale and device queries. Pause and resume are
 * coordinated through a queued pause runnable that a later resume can remove before it runs.
 */
package com.privano;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Registered as the audio-focus listener in gainAudioFocus, as the listener of the hidden text
 * widget in onCreate, and as the callback for its own permission requests.
 */
public class MainActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, CustomEditText.CustomEditTextListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG = "PrivaNo-MainActivity";
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private com.android.vending.licensing.LicenseChecker mChecker;

    /**
     * Reachability codes returned by isOnline; getNetworkType shares only REACH_NONE and otherwise
     * returns its own values.
     */
    private static final int REACH_NONE = 0;
    private static final int REACH_ETHERNET = 1;
    private static final int REACH_WIFI = 2;
    private static final int REACH_WWAN = 3;
    private static final int REACH_UNKNOWN = 4;

    /**
     * Assigned only at the start of onCreate and not cleared, so it refers to the most recently
     * created instance; getActivity returns null and getResId fails before the first onCreate.
     */
    private static MainActivity s_Activity;
    private AudioManager audioManager = null;
    private ClipboardManager clipboard = null;

    /**
     * Gates forwarding of key presses, text changes and keyboard-hidden notices to native code;
     * textDone and the raw nativeInputKeyDown/Up hooks do not check it.
     */
    private boolean bAllowNativeKeyDown = false;
    /**
     * Decided once in onCreate by native code from the real screen size; setImmersiveFlags does
     * nothing while it is false.
     */
    private boolean bAllowImmersiveMode = false;
    private static final String PREFS_NAME = "prefs";

    /**
     * Set true in onCreate on Lollipop and later and not reset afterwards.
     */
    public static boolean bSupportFullScreenSwitch = false;

    /**
     * Cache for getAdID: once the flag is true the stored ID, possibly empty, is returned without
     * asking the platform again.
     */
    private boolean bAlreadyTriedToGrabAdId = false;
    private String  sAdId = "";

    /**
     * Text field placed beneath the surface view in the layout; ShowKeyboard starts and ends
     * editing on it.
     */
    public CustomEditText mTextInputWidget;
    private NativeSurfaceView mView;

    /**
     * True from onPause until onResume; onWindowFocusChanged skips its resume while it is set, so
     * a focus gain during a pause does not resume the engine early.
     */
    private boolean bWaitForResume = false;

    /**
     * Permissions still missing, rebuilt by requestStoragePermission and then read by the
     * rationale check, the dialog's OK handler and performPermissionRequest, so all of them act on
     * the same list.
     */
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    /**
     * Set when the user presses OK in the rationale dialog; onRequestPermissionsResult then shows
     * a follow-up message box if the request is still denied.
     */
    private boolean bShouldShowPermissionDetails = false;
    /**
     * Remaining number of times the rationale dialog may be shown; counted down in
     * showStorageRequestExplanation, which returns false once it reaches zero.
     */
    private int nShowCount = 2;

    private static native String nativeGetPublicKey();

    /**
     * Loads the native library when the class is initialized, before any native method can be
     * called; the error is rethrown so class initialization fails outright instead of each later
     * native call failing on its own.
     */
    static
    {
        try
        {
            Log.d(TAG, "Loading native library");
            System.loadLibrary("native");
        }
        catch( UnsatisfiedLinkError ule )
        {
            System.err.println("Native code library failed to load.\n" + ule);
            throw ule;
        }
    }

    /**
     * Returns the public key provided by native code.
     */
    public static String getPublicKey()
    {
        // Each call goes to native code; nothing is cached on the Java side.
        return nativeGetPublicKey();
    }

    /**
     * Simpler way to get the main activity from non-static contexts.
     */
    public static MainActivity getActivity()
    {
        return s_Activity;
    }

    /**
     * Simpler way to get a resource Id by name.
     */
    public static int getResId(String variableName, String resourceGroup)
    {
        // Resources.getIdentifier returns 0 when no resource of that name and type exists in this
        // package, and callers here pass the value straight to dialog builders.
        return s_Activity.getResources().getIdentifier(variableName, resourceGroup, s_Activity.getPackageName());
    }

    /**
     * method to grab the real screen size across different versions
     */
    public static Point getRealScreenSize( Context context )
    {
        // On API 17 and later getRealSize fills the full display size including system
        // decorations; on older releases the point stays at 0,0, so callers receive a zero size
        // there.
        final WindowManager windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        final Point realSize = new Point();

        if( Build.VERSION.SDK_INT >= 17 )
        {
            //this is the recommended way, needs sdk 17
            display.getRealSize( realSize );
        }

        return realSize;
    }

    /**
     * Marker type for queued pause work: onResume scans the game-thread queue for instances of
     * this class and removes them, so a pause followed by a resume before the game thread gets to
     * it cancels out.
     */
    private class OnPauseRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Both the keyboard-hidden notice and the native pause run on the game thread, in
                // that order; a missing native symbol is printed instead of ending that thread.
                keyboardHidden();
                nativePause();
            }
            catch( UnsatisfiedLinkError ule )
            {
                System.err.println("nativePause: " + ule);
            }
        }
    }

    /**
     * Queue a runnable onto the game thread
     */
    public void runOnGameThread( Runnable runnable )
    {
        // Runnables are dropped silently when the view, its thread or the queue is absent, for
        // example before onCreate builds the view. The queue is a ConcurrentLinkedQueue, so any
        // thread may add; entries run in FIFO order before the next tick, and entries added before
        // the thread starts wait until it does.
        if( mView != null && mView.m_GameThread != null && mView.m_GameThread.Commands != null )
        {
            mView.m_GameThread.Commands.add( runnable );
        }
    }

    /**
     * Tells us what state the network is in
     */
    public int isOnline()
    {
        // Maps the active network to a REACH_ code: mobile variants give REACH_WWAN, wifi and
        // WiMAX give REACH_WIFI, and any other connected type, ethernet included, gives
        // REACH_UNKNOWN. No active or connecting network, a missing service, or an exception all
        // yield REACH_NONE.
        ConnectivityManager connMgr  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if( connMgr == null )
            return REACH_NONE;

        try
        {
            boolean bOnline = false;

            if( connMgr.getActiveNetworkInfo() != null &&
                connMgr.getActiveNetworkInfo().isConnectedOrConnecting() )
            {
                bOnline = true;
            }

            if( bOnline )
            {
                // returns an enum type, so we're going to return different ints
                switch( connMgr.getActiveNetworkInfo().getType() )
                {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        return REACH_WWAN;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        return REACH_WIFI;
                    default:
                        return REACH_UNKNOWN;
                }
            }
        }
        catch( Exception e )
        {
            Log.e(TAG, e.toString());
        }

        return REACH_NONE;
    }

    /**
     * easy way to check the active network type: 2 for mobile, 1 for wifi, 0 otherwise
     */
    public int getNetworkType()
    {
        // These codes differ from the REACH_ constants: mobile is 2 and wifi is 1 here, while
        // isOnline uses 3 and 2 for them; only the 0 for no network or any other type agrees.
        ConnectivityManager connMgr   = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if( connMgr == null )
        {
            return REACH_NONE;
        }

        NetworkInfo info = connMgr.getActiveNetworkInfo();

        if ( info != null )
        {
            switch(info.getType())
            {
                case ConnectivityManager.TYPE_MOBILE:
                    return 2;
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
            }
        }

        return REACH_NONE;
    }

    // For calculating the screen size in inches
    public double getScreenSizeInches()
    {
        // Diagonal in inches from pixel size divided by physical density on each axis. Example:
        // 1080 x 1920 pixels at 440 dpi on both axes gives 2.45 and 4.36 inches, squares summing
        // to about 25.07, so about 5.0 inches. getMetrics can report less than the real screen
        // size logged in onCreate.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        double n = Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2);

        return Math.sqrt( n );
    }

    /**
     * Builds a looping player over an asset in the APK; openFd only works for assets stored
     * uncompressed. No prepare call is made here. When the asset cannot be opened the activity is
     * finished and null is returned, which the other music helpers accept.
     */
    protected CustomMediaPlayer loadMusic( String _inMusic )
    {
        CustomMediaPlayer mp = null;

        try
        {
            AssetFileDescriptor afd = getAssets().openFd( _inMusic );

            mp = new CustomMediaPlayer( _inMusic );

            // Returning true marks the error as handled, so the player does not go on to call a
            // completion listener for it.
            mp.setOnErrorListener( new MediaPlayer.OnErrorListener()
            {
                public boolean onError( MediaPlayer mp, int what, int extra )
                {
                    Log.e(TAG, "Error occurred using MediaPlayer " + what + ":" + extra);
                    // if we run into an error, make sure we're in the idle state (which will stop this Stream)
                    mp.stop();
                    mp.reset();

                    // handled.
                    return true;
                }
            });

            // Reset puts the new player into the idle state that setDataSource requires.
            mp.reset();
            mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );

            mp.setLooping( true );

            // The player keeps its own reference to the file descriptor, so closing the asset
            // descriptor here does not cut off playback.
            afd.close();
        }
        catch( IOException ioe )
        {
            Log.e(TAG, "Error opening asset: " + ioe.toString());
            finish();
        }

        return mp;
    }

    /**
     * Null tracks are ignored here and in the other playback helpers, so the result of a failed
     * loadMusic can be passed in.
     */
    protected void unloadMusic( CustomMediaPlayer _mpTrack )
    {
        if( _mpTrack != null )
        {
            _mpTrack.unload();
        }
    }

    /**
     * Looping is set before each play because playMusicNoLoop may have turned it off on the same
     * track.
     */
    protected void playMusic( CustomMediaPlayer _mpTrack )
    {
        if( _mpTrack != null )
        {
            _mpTrack.setLooping( true );
            _mpTrack.play();
        }
    }

    protected void playMusicNoLoop( CustomMediaPlayer _mpTrack )
    {
        if( _mpTrack != null )
        {
            _mpTrack.setLooping( false );
            _mpTrack.play();
        }
    }

    protected void pauseMusic( CustomMediaPlayer _mpTrack )
    {
        if( _mpTrack != null )
        {
            _mpTrack.pause();
        }
    }

    /**
     * The same volume is applied to both channels; a call in a state the player rejects is logged
     * instead of thrown.
     */
    protected void setVolume( CustomMediaPlayer _mpTrack, float _fVolume )
    {
        if( _mpTrack != null )
        {
            try
            {
                _mpTrack.setVolume( _fVolume, _fVolume );
            }
            catch( IllegalStateException ie )
            {
                Log.e(TAG, "setVolume IllegalStateException " + ie.toString());
            }
        }
    }

    /**
     * Grab the expected SR
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeAudioSampleRate()
    {
        // Reads the output sample rate through reflection on AudioManager.getProperty. Returns 0
        // below API 17, when the property is null, or when lookup, invocation or parsing fails,
        // such as a non-numeric value. Uses the audioManager field filled by gainAudioFocus; if it
        // is null, invoke throws and 0 is returned.
        int sampleRate = 0;

        if( Build.VERSION.SDK_INT >= 17 )
        {
            // call method that only exists in SDK 17
            try
            {
                Method method = AudioManager.class.getMethod( "getProperty", String.class );
                String key = (String)AudioManager.class.getField( "PROPERTY_OUTPUT_SAMPLE_RATE" ).get(null);
                String value = (String)method.invoke( this.audioManager, key );

                if( value != null )
                {
                    sampleRate = Integer.parseInt( value );
                    Log.d( TAG, "sampleRate: " + sampleRate );
                }
            }
            catch( Exception ex )
            {
                Log.w( TAG, "error getting native audio sample rate", ex );
            }
        }

        return sampleRate;
    }

    /**
     * Grab the expected frame count
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeAudioFramesPerBuffer()
    {
        // Same reflection path as getNativeAudioSampleRate, returning the device's preferred
        // frames per buffer, or 0 under the same conditions.
        int bufferFrames = 0;

        if( Build.VERSION.SDK_INT >= 17 )
        {
            // call method that only exists in SDK 17
            try
            {
                Method method = AudioManager.class.getMethod( "getProperty", String.class );
                String key = ( String )AudioManager.class.getField( "PROPERTY_OUTPUT_FRAMES_PER_BUFFER" ).get( null );
                String value = ( String )method.invoke( this.audioManager, key );

                if( value != null )
                {
                    bufferFrames = Integer.parseInt( value );
                    Log.d( TAG, "bufferFrames: " + bufferFrames );
                }
            }
            catch( Exception ex )
            {
                Log.w( TAG, "error getting native audio frames per buffer", ex );
            }
        }

        return bufferFrames;
    }

    /**
     * Used to pass activity results from the rest of the android system to native code
     */
    private static native void nativeOnActivityResult( int _inRequestCode, int _inResultCode, Intent _inData );

    @Override
    public void onActivityResult( int _inRequestCode, int _inResultCode, Intent _inData )
    {
        // Every result is passed on to native code after the platform handling, whatever its
        // request code.
        super.onActivityResult( _inRequestCode, _inResultCode, _inData );

        nativeOnActivityResult(_inRequestCode, _inResultCode, _inData);
    }

    public void startActivityForResult( Intent _intent, int _inRequestCode  )
    {
        // This should do the same thing, but catches any instances
        // where the current activity pointer is invalid
        try
        {
            // Only a NullPointerException is swallowed here, so the caller gets no signal that
            // nothing was started; other failures, such as ActivityNotFoundException, still
            // propagate.
            super.startActivityForResult( _intent, _inRequestCode );
        }
        catch( NullPointerException npe )
        {
            Log.e(TAG, "startActivityForResult threw NullPointerException");
        }
    }

    //Method to register to get audio focus changes
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Transient loss tells native code it may get focus back; permanent loss also gives up
        // focus, after which no further focus changes arrive until gainAudioFocus requests it
        // again. Loss with ducking allowed falls to the default branch and is ignored.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                {
                    // resume playback
                    nativeGainedAudioFocus();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                {
                    // Lost focus for a short time, but we have to stop
                    nativeLostAudioFocus( true );
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                {
                    nativeLostAudioFocus( false );
                    // Stop playback
                    audioManager.abandonAudioFocus( this );
                }
                break;

            default:
                break;
        }
    }

    protected String getInternalStoragePath()
    {
        return getFilesDir().getPath();
    }

    protected String getExternalStoragePath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }

    protected String getExternalFilesPath()
    {
        return getExternalFilesDir(null).getPath();
    }

    protected String getCacheStoragePath()
    {
        return getCacheDir().getPath();
    }

    /**
     * Needs mView, so it only works after onCreate; returns the directory holding this app's
     * installed native libraries.
     */
    protected String getExecutablePath()
    {
        return mView.getContext().getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Focus is requested as transient and duckable on the music stream, and only when no music is
     * currently active on the device; when it is granted, the hardware volume keys control the
     * music stream. The audio manager is fetched lazily, so onDestroy and the reflection helpers
     * depend on this having run.
     */
    @SuppressWarnings("deprecation")
    protected void gainAudioFocus()
    {
        if( audioManager == null )
            audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );

        if( !audioManager.isMusicActive() && audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
        {
            setVolumeControlStream( AudioManager.STREAM_MUSIC );
        }
    }

    /**
     * Lifecycle logging only; pause and resume work is done in onPause and onResume.
     */
    @Override
    public void onRestart()
    {
        Log.d( TAG, "MainActivity onRestart()" );
        super.onRestart();
    }

    @Override
    public void onStart()
    {
        Log.d( TAG, "MainActivity onStart()" );
        super.onStart();

    }

    @Override
    public void onStop()
    {
        Log.d( TAG, "MainActivity onStop()" );
        super.onStop();

    }

    /**
     * The static activity reference is assigned before super.onCreate so static helpers already
     * work during setup. The view, widget, window flags, immersive choice, clipboard and audio
     * focus are all set up before nativeLoad, and the launch intent is handled after it, so native
     * handlers for notifications and deep links run only once native code has been loaded.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate( Bundle savedInstanceState )
    {
        Log.d( TAG, "MainActivity onCreate()" );

        s_Activity = this;

        super.onCreate( savedInstanceState );

        mView = new NativeSurfaceView( this );
        // Fixed IDs 1 and 2 tell the surface view and the text widget apart inside the layout.
        mView.setId( 1 );

        mTextInputWidget = new CustomEditText( this, mView );
        mTextInputWidget.SetListener( this );
        mTextInputWidget.setId( 2 );
        mTextInputWidget.setHint( "Enter name" );

        RelativeLayout layout = new RelativeLayout( this );
        // Children added later draw on top, so the text field lies under the surface view and is
        // covered by it while still able to take input.
        layout.addView( mTextInputWidget );
        layout.addView( mView );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            MainActivity.bSupportFullScreenSwitch = true;
        }

        // Full-screen window with the keyboard hidden at start; adjust-resize makes the window
        // shrink instead of pan when the keyboard appears.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

        // Set the content view...
        setContentView( layout );

        // turns out the DisplayMetrics are different from the real screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        Point realSize = getRealScreenSize( this );
        Log.d(TAG, "DisplayMetrics, w/h: " + metrics.widthPixels + " / " + metrics.heightPixels );
        Log.d(TAG, "RealScreenSize, w/h: " + realSize.x + " / " + realSize.y );

        // Logs the DisplayCutout when insets are applied
        ViewCompat.setOnApplyWindowInsetsListener(mView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                DisplayCutoutCompat displayCutout = insets.getDisplayCutout();
                if( displayCutout != null) {
                    Log.d(TAG, "DisplayCutoutCompat: " + displayCutout.toString());
                }
                else {
                    Log.d(TAG, "Unable to get DisplayCutoutCompat");
                }
                return insets;
            }
        });

        // Uses the real size rather than the metrics logged above; on releases below API 17 that
        // size is 0 x 0.
        bAllowImmersiveMode = useImmersiveMode( realSize.x, realSize.y );

        setImmersiveFlags();

        clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );

        gainAudioFocus();

        if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_AUDIO_LOW_LATENCY ) )
        {
            Log.d( TAG, "System has feature: FEATURE_AUDIO_LOW_LATENCY." );
        }
        else
        {
            Log.d( TAG, "System lacks feature: FEATURE_AUDIO_LOW_LATENCY." );
        }


        // The asset manager is handed over as a plain Object, matching the native signature.
        nativeLoad(this, getAssets());

        Intent intent = getIntent();

        if( intent != null )
        {
            Bundle extras = intent.getExtras();

            if( extras != null )
            {
                // A note_ID extra with any value marks a launch from a notification; true means a
                // fresh launch here, while onNewIntent sends false for an activity that was
                // already running.
                if( extras.keySet().contains( "note_ID" ))
                {
                    Log.d(TAG, "launched from notification");

                    nativeNotificationReceived( true );
                }
            }

            Uri uri = intent.getData();

            if( uri != null )
            {
                if( uri.isHierarchical() )
                {
                    final String uriString = intent.getDataString();

                    Log.i(TAG, "Deep link: " + uriString);

                    nativeDeepLinkURI( uriString );
                }
            }
        }
    }

    public void setImmersiveFlags()
    {
        // Acts only when immersive mode was allowed in onCreate and on KitKat or later. The flag
        // values are read by reflection and OR-ed into one mask set on the decor view; sticky
        // immersive lets a swipe show the bars briefly before they hide again. Any reflection
        // failure is logged and leaves the UI flags as they were. It is reapplied on focus gain,
        // when the text field loses focus and when the keyboard is closed.
        if( this.bAllowImmersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    try
                    {
                        Log.d( TAG, "getting fields for required flags to setup sticky immersive mode" );

                        int flags = View.class.getField( "SYSTEM_UI_FLAG_LAYOUT_STABLE" ).getInt( null );
                              flags |= View.class.getField( "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION" ).getInt( null );
                              flags |= View.class.getField( "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN" ).getInt( null );
                              flags |= View.class.getField( "SYSTEM_UI_FLAG_HIDE_NAVIGATION" ).getInt( null );
                              flags |= View.class.getField( "SYSTEM_UI_FLAG_FULLSCREEN" ).getInt( null );
                              flags |= View.class.getField( "SYSTEM_UI_FLAG_IMMERSIVE_STICKY" ).getInt( null );

                        Log.d( TAG, "getting setSystemUiVisibility method" );

                        Method method = View.class.getMethod( "setSystemUiVisibility", int.class );

                        Log.d( TAG, "invoking setSystemUiVisibility" );

                        method.invoke( getWindow().getDecorView(), flags );
                    }
                    catch (Exception e)
                    {
                        Log.e( TAG, "Exception getting fields or invoking methods to set immersive mode.", e );
                    }
                }
            });
        }
    }

    public void addWindowFlags(final int _iFlags)
    {
        // The change is posted to the UI thread, so it takes effect later and may be requested
        // from any thread; errors are logged there rather than returned.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MainActivity.getActivity().getWindow().addFlags( _iFlags );
                }
                catch( Exception ex )
                {
                    Log.e( TAG, "error adding window flags?: " + ex.toString() );
                }
            }
        });
    }

    public void clearWindowFlags(final int _iFlags)
    {
        // Counterpart of addWindowFlags with the same posting and error handling.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MainActivity.getActivity().getWindow().clearFlags( _iFlags );
                }
                catch( Exception ex )
                {
                    Log.e( TAG, "error clearing window flags?: " + ex.toString() );
                }
            }
        });
    }

    public void setAllowNativeKeyDown(boolean _bAllow)
    {
        this.bAllowNativeKeyDown = _bAllow;
    }

    /**
     * Native code decides from the real pixel size whether immersive mode is used.
     */
    private static native boolean useImmersiveMode( float screenWidth, float screenHeight );

    // method for debugging key input
    public static native void nativeInputKeyDown( int keyCode, int c );
    public static native void nativeInputKeyUp( int keyCode, int c );

    // is used for getting the native keydown event
    public static native void nativeKeyDown( int keyCode, int c );

    // is used for getting the back space
    public static native void nativeBackSpace();

    @Override
    public boolean onKeyDown( int keycode, KeyEvent event )
    {
        // Character from the device's key map with the current modifier state, 0 when the key
        // produces none. The raw key goes to the debug hook on every call, while nativeKeyDown,
        // and nativeBackSpace for the delete key, only fire when native key input is allowed.
        // Returning the super result keeps default key handling.
        int unicodeChar = KeyCharacterMap.load( event.getDeviceId() ).get( keycode, event.getMetaState() );
        nativeInputKeyDown( keycode, unicodeChar );

        if( bAllowNativeKeyDown )
        {
            nativeKeyDown( keycode, unicodeChar );

            if( keycode == KeyEvent.KEYCODE_DEL )
            {
                nativeBackSpace();
            }
        }
        return super.onKeyDown( keycode, event );
    }

    private static native void nativeBackPressed();

    // is used for getting native keyUp event
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Back is reported directly on the UI thread and consumed before super.onKeyUp; other keys
        // go to the debug key-up hook and then to default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Report back button presses as new key events
            nativeBackPressed();
            //handle in Java, otherwise the Android application will close
            return true;
        }
        else
        {
            int unicodeChar = KeyCharacterMap.load( event.getDeviceId() ).get( keyCode, event.getMetaState() );
            nativeInputKeyUp( keyCode, unicodeChar );
        }

        return super.onKeyUp( keyCode, event );
    }

    @Override
    public void onBackPressed()
    {
        // Unlike the back key-up path, this one queues nativeBackPressed on the game thread.
        runOnGameThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBackPressed();
            }
        });
    }

    public void quitApplication()
    {
        Log.d( TAG, "MainActivity quitApplication()" );
        // System.exit ends the process right after finish is requested.
        finish();
        System.exit(0);
    }

    @Override
    protected void onDestroy()
    {
        Log.d( TAG, "MainActivity onDestroy()" );
        // Native unload runs before platform teardown; a failure to release focus, for example
        // when audioManager was never set, is ignored. The process then exits, so the next launch
        // starts a new process and loads the native library again.
        nativeUnload();
        super.onDestroy();

        // Release resources
        try
        {
            audioManager.abandonAudioFocus(this);
        } catch (Exception e)
        {}

        System.exit(0);
    }

    @Override
    protected void onPause()
    {
        // The wait flag is set before the pause is queued, so a focus gain in between does not
        // resume; the pause runs on the game thread and is removed by onResume if it has not run
        // yet.
        super.onPause();
        Log.d( TAG, "************************ Application onPause() *********************" );

        bWaitForResume = true;

        runOnGameThread( new OnPauseRunnable() );
    }

    private static native void nativeNotificationReceived( boolean isLaunched );
    private static native void nativeDeepLinkURI( String inURI );

    // is used for getting notifications if the phone is still running
    @Override
    protected void onNewIntent( Intent inIntent )
    {
        Log.d( TAG, "onNewIntent()" );

        super.onNewIntent( inIntent );

        // setIntent makes later getIntent calls return this newer intent.
        setIntent( inIntent );

        if( inIntent != null )
        {
            Bundle extras = inIntent.getExtras();

            if( extras != null )
            {
                if( extras.keySet().contains( "note_ID" ))
                {
                    Log.d( TAG, "resumed from notification" );

                    nativeNotificationReceived( false );
                }
            }

            Uri uri = inIntent.getData();

            if( uri != null )
            {
                if( uri.isHierarchical() )
                {
                    final String uriString = inIntent.getDataString();

                    Log.i(TAG, "Deep link: " + uriString);

                    nativeDeepLinkURI( uriString );
                }
            }
        }
    }

    private static native void nativeResume();
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d( TAG, "************************ Application onResume() *********************" );

        // Clearing the flag lets later focus gains resume the engine too.
        bWaitForResume = false;

        KeyguardManager myKM = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );

        // Only send resume if we're not locked
        if( myKM != null && !myKM.inKeyguardRestrictedInputMode() )
        {
            try
            {
                // remove any pauses that are already in the queue
                if( mView != null && mView.m_GameThread != null && mView.m_GameThread.Commands != null )
                {
                    // Removing through the iterator is allowed on a ConcurrentLinkedQueue while
                    // the game thread polls it; a pause already taken off the queue still runs.
                    for( Iterator <Runnable> iterator= mView.m_GameThread.Commands.iterator(); iterator.hasNext(); )
                    {
                        Runnable r = iterator.next();
                        if( r instanceof OnPauseRunnable )
                        {
                            Log.d( TAG, "Found pause in queue, removing" );
                            iterator.remove();
                        }
                    }
                }

                // Called on the UI thread, unlike the pause, which is queued.
                nativeResume();
            }
            catch( UnsatisfiedLinkError ule )
            {
                System.err.println("nativeResume: " + ule);
            }
        }
    }

    @Override
    public void onWindowFocusChanged( boolean _bHasFocus )
    {
        Log.d( TAG, "MainActivity onWindowFocusChanged(): has-focus: " + _bHasFocus );
        super.onWindowFocusChanged( _bHasFocus );

        // Immersive flags are reapplied on every focus gain, and the engine is resumed only when
        // no onPause is still waiting for its onResume.
        if( _bHasFocus )
        {
            setImmersiveFlags();
        }

        if( _bHasFocus && !bWaitForResume )
        {
            Log.d( TAG, "********************* Application HAS FOCUS *********************" );

            nativeResume();
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        Log.d( TAG, "onConfigurationChanged(): " + newConfig.toString() );
    }

    @SuppressWarnings("all")
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // onLowMemory carries no level, so 0 is sent.
        nativeLowMemory( 0 );
    }

    private static native void nativeLowMemory( int _inLowMemoryLevel );

    // returns a generated ID that is stored in the preferences
    public String getUniqueID()
    {
        // Returns a random UUID created on the first call and stored under the key uuid in the
        // prefs file, so the same value returns across launches until app data is cleared. commit
        // writes synchronously, so the ID is stored before it is returned. The ad ID lookup can
        // block on the advertising ID service.
        SharedPreferences data = getSharedPreferences( PREFS_NAME, 0 );

        // make sure the ad id has been looked up
        String platformID = getAdID();

        // declare early
        String sID;

        String uniqueIdentifier = "uuid";

        // Check to see if we have one already generated in the settings!
        if( data.contains( uniqueIdentifier ))
        {
            // Load in the Unique ID
            sID = data.getString(uniqueIdentifier, "");
        }
        else
        {
            // Generate the Id Text
            sID = UUID.randomUUID().toString();

            // Store the ID in the device
            SharedPreferences.Editor editor = data.edit();
            editor.putString( uniqueIdentifier, sID );
            editor.commit();
        }

        return sID;
    }

    public String getDeviceID()
    {
        return Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    public long getDeviceBootTime()
    {
        // Wall-clock milliseconds at boot: current time minus time since boot. Example: 5,000,000
        // now and 3,600,000 elapsed gives 1,400,000, one hour earlier. Changing the device clock
        // shifts the result.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public String getAdID()
    {
        // Success and general failures both cache their result, so the platform is asked at most
        // once in those cases. The advertising ID library throws IllegalStateException when called
        // on the main thread; that case leaves the flag unset so a call from another thread can
        // try again. The lookup blocks, so it belongs off the UI thread.
        if(bAlreadyTriedToGrabAdId) {
            return sAdId;
        }

        try
        {
            sAdId = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
            bAlreadyTriedToGrabAdId = true;
            Log.d( TAG, "GetAdId Grabbed Ad Id: " + sAdId );
            return sAdId;
        }
        catch( IllegalStateException e)
        {
            // not marked as tried, so a later call can try again
            sAdId = "";
            Log.d( TAG, "GetAdId IllegalStateException " + e.toString());
        }
        catch( Exception e)
        {
            sAdId = "";
            bAlreadyTriedToGrabAdId = true;
            Log.d( TAG, "GetAdId Exception " + e.toString());
        }

        return "";
    }

    // ISO 3166-1 alpha-2
    // where both Language codes are lower case and country codes are upper case and are separated by a _
    // currently in the following format en_US or en (for languages without region designations)
    public String getLanguageCode()
    {
        String language = mView.getContext().getResources().getConfiguration().locale.getLanguage();
        String country = mView.getContext().getResources().getConfiguration().locale.getCountry();

        // Example: language en with country US gives en_US; language de with no country gives de.
        if( country.length() == 0 )
        {
            return language;
        }

        return language + "_" + country;
    }

    // ISO 3166-1 alpha 2 code for the current country
    public String getCountryCode()
    {
        // Empty when the current locale has no country.
        return mView.getContext().getResources().getConfiguration().locale.getCountry();
    }

    // amount of private dirty memory used by this process, in kB
    public int getMemoryUsage()
    {
        // Returns 0 when the activity manager is unavailable or returns no entry for this process.
        int result = 0;
        ActivityManager actManager = ( ActivityManager ) getSystemService( Context.ACTIVITY_SERVICE );

        if( actManager == null )
        {
            return result;
        }

        Debug.MemoryInfo[] memInfo = actManager.getProcessMemoryInfo( new int[]{ android.os.Process.myPid() } );

        if( memInfo.length == 0 )
        {
            return result;
        }

        return memInfo[ 0 ].getTotalPrivateDirty();
    }

    public int getVersionNumber()
    {
        try
        {
            // Returns 0 when the package lookup fails.
            return getPackageManager().getPackageInfo( getPackageName(), 0 ).versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }

        return 0;
    }

    public String getVersionName()
    {
        try
        {
            return getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }

        // This fixed text is returned when the package lookup fails.
        return "<Unknown Version>";
    }

    public String getBundleName()
    {
        return getPackageName();
    }

    @SuppressWarnings( "deprecation" )
    public void copyToClipboard( String _message )
    {
        // Uses the legacy text clipboard obtained in onCreate.
        clipboard.setText( _message );
    }

    /**
     * Callers must treat 0 as text present and 1 as absent, the reverse of the usual
     * boolean-as-int.
     */
    @SuppressWarnings( "deprecation" )
    public int hasClipboardTextEntry()
    {
        // returns true if the clipboard contains a text data type. return false if the clipboard is empty or contains a different data type such as a URI.
        if( clipboard.hasText() )
            return 0; // for "true"

        return 1; // for "false"
    }

    @SuppressWarnings( "deprecation" )
    public String pasteFromClipboard()
    {
        CharSequence text = clipboard.getText();
        // A null clipboard text becomes an empty string.
        return text != null ? text.toString() : "";
    }

    /**
     * Coordinates are pixels relative to the surface view; the int is the pointer ID, which stays
     * the same for one finger from down to up.
     */
    private static native void nativeTouchStarted( float _x, float _y, int _inID );
    private static native void nativeTouchEnded( float _x, float _y, int _inID );
    private static native void nativeTouchHeld( float _x, float _y, int _inID, boolean _bIsHoverID );
    private static native void nativeTouchCancelled( float _x, float _y, int _inID );
    private static native void nativeGainedAudioFocus();
    private static native void nativeLostAudioFocus( boolean _bCanDuck );
    /**
     * Receives the activity and the asset manager from onCreate.
     */
    private static native void nativeLoad( MainActivity main, Object assetManager );
    private static native void nativeUnload();
    private static native void nativePause();
    private static native void nativeResize( int width, int height );
    private static native void nativeTick();
    private static native void nativeOrientationChanged( int _orientation );
    private static native void nativeSurfaceCreated( Surface _surfaceObj, int _width, int _height );
    private static native void nativeSurfaceDestroyed();
    public static native void nativeKeyboardHidden();

    public void startSendIntent( String textSubject, String textURL, String textTitle )
    {
        // textURL becomes the message body in EXTRA_TEXT and textTitle titles the chooser, which
        // is shown even when one app could handle the send.
        Log.d( TAG, "startSendIntent() textSubject: '" + textSubject + "', textURL: '" + textURL + "', textTitle: '" + textTitle + "'" );
        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.setType( "text/plain" );
        sendIntent.putExtra( Intent.EXTRA_SUBJECT, textSubject );
        sendIntent.putExtra( Intent.EXTRA_TEXT, textURL );

        try
        {
            startActivity( Intent.createChooser( sendIntent, textTitle ));
        }
        catch( ActivityNotFoundException ex )
        {
            Log.e( TAG, "Failed to start send intent?" );
        }
    }

    public int openURL( String textURL )
    {
        // Returns 0 when an activity was started and 1 when no app handles the URI.
        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( textURL ));

        try
        {
            startActivity( i );
            return 0;
        }
        catch( ActivityNotFoundException ae )
        {
            return 1;
        }
    }

    public Proxy getHttpProxyConfig() throws Exception
    {
        // Asks the default ProxySelector which proxy it would use for plain HTTP to a fixed host
        // and takes the first entry. For a direct connection the selector gives Proxy.NO_PROXY, so
        // null comes back only for an empty list.
        List<Proxy> proxyList = ProxySelector.getDefault().select( new URI( "http", "wwww.google.com", null, null ));

        if( proxyList.size() > 0 )
        {
            return proxyList.get( 0 );
        }

        return null;
    }

    public String getHttpProxyHostName()
    {
        String proxyHost = "";

        try
        {
            Proxy proxy = getHttpProxyConfig();

            if( proxy != null )
            {
                // A direct connection has no address, so the host stays empty; a failed cast or
                // lookup is swallowed with the same result.
                InetSocketAddress addr = ( InetSocketAddress ) proxy.address();

                if( addr != null )
                {
                    proxyHost = addr.getHostName();
                }
            }
        }
        catch( Exception e )
        {
        }

        return proxyHost;
    }

    public int getHttpProxyPort()
    {
        // -1 means no proxy port, matching the empty host from getHttpProxyHostName; a proxy on
        // port 8080 returns 8080.
        int proxyPort = -1;

        try
        {
            Proxy proxy = getHttpProxyConfig();

            if( proxy != null )
            {
                InetSocketAddress addr = ( InetSocketAddress ) proxy.address();

                if( addr != null )
                {
                    proxyPort = addr.getPort();
                }
            }
        }
        catch( Exception e )
        {
        }

        return proxyPort;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean getStoragePermissionGranted(String permission)
    {
        // Runtime permissions exist only from API 23; on older releases permissions are granted at
        // install, so true is returned.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if( ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED )
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            // The list is rebuilt on each call so it holds only permissions missing now; with
            // write storage already granted it stays empty and nothing is shown or requested.
            // Otherwise the rationale dialog, if shown, takes over and its OK button performs the
            // request; if it is not shown the request goes out directly.
            permissionsToRequest.clear();

            if( !getStoragePermissionGranted( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                permissionsToRequest.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );

            if( permissionsToRequest.size() == 0 )
            {
                return;
            }

            //if not showing explanation then proceed
            if( !showStorageRequestExplanation() )
            {
                performPermissionRequest();
            }
        }
    }

    public void performPermissionRequest()
    {
        if( permissionsToRequest.size() > 0 )
        {
            String[] strArray = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray( strArray );
            // Request code 1 is fixed; onRequestPermissionsResult does not check it.
            ActivityCompat.requestPermissions( this, strArray, 1 );
            //the function above should generate a callback
        }
        else
        {
            Log.d( TAG, "No permissions to request" );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Only the first result is checked, and requestStoragePermission asks for one permission.
        // On denial the rationale may be shown again while its count lasts; when it is not shown,
        // the message box appears only if the user earlier pressed OK in the rationale dialog.
        if( grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED )
        {
            if( !showStorageRequestExplanation() )
            {
                if( bShouldShowPermissionDetails )
                {
                    showMessageBox( "Enabling the storage permissions will improve your experience. You can enable it any time through the app settings page on your device.", "Permissions" );
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean showStorageRequestExplanation()
    {
        // Example: with nShowCount at 2 the rationale can appear on two requests; the third call
        // returns false here without checking anything, so the caller requests directly.
        if( nShowCount <= 0 )
        {
            return false;
        }

        boolean bReturn = false;

        for( String permission : permissionsToRequest )
        {
            // The platform reports a rationale as needed after an earlier denial without "don't
            // ask again"; one such permission in the list is enough.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, permission ))
            {
                bReturn = true;
            }
        }

        if( bReturn )
        {
            // The count drops as soon as the dialog is scheduled, before the user has seen it.
            --nShowCount;

            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Returning true tells the caller not to request on its own; only OK requests
                    // from here, while Cancel, back or a touch outside closes without requesting.
                    final int nId = getResId( "Theme.AppCompat.Light.Dialog.Alert", "style" );
                    Log.d( TAG, "Trying to show dialog with resID " + nId );
                    AlertDialog alertDialog = new AlertDialog.Builder( MainActivity.getActivity(), nId ).create();
                    alertDialog.setTitle( "Caching" );
                    alertDialog.setMessage( "Allowing access to external storage allows us to cache data for a smoother experience. Would you like to enable caching?" );
                    alertDialog.setCancelable( true );
                    alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    //show explanation
                                    bShouldShowPermissionDetails = true;
                                    performPermissionRequest();
                                }
                            }
                    );

                    alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    //leave the dialog and hope for the best
                                }
                            }
                    );
                    alertDialog.show();
                }
            });
        }

        return bReturn;
    }

    private static native void nativeRatingPromptResult( int choice );

    public void showRatingPrompt( final String title, final String message, final String positiveButton, final String negativeButton, final String neutralButton )
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Result codes sent to native code: 1 neutral, 2 positive, 3 negative; cancelling
                // the dialog sends nothing. The neutral button is added only when its label is
                // non-null.
                final int nId = getResId( "Theme.AppCompat.Light.Dialog.Alert", "style" );
                Log.d( TAG, "Trying to show rating dialog with resID " + nId );
                AlertDialog.Builder msgBox = new AlertDialog.Builder( MainActivity.getActivity(), nId );
                msgBox.setTitle( title );
                msgBox.setMessage( message );
                DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        nativeRatingPromptResult( 3 );
                    }
                };

                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        nativeRatingPromptResult( 2 );
                    }
                };

                msgBox.setPositiveButton( positiveButton, positive );

                if( neutralButton != null )
                {
                    DialogInterface.OnClickListener neutral = new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    nativeRatingPromptResult( 1 );
                                }
                            };

                    msgBox.setNeutralButton( neutralButton, neutral );
                }

                msgBox.setNegativeButton( negativeButton, negative );
                msgBox.create().show();
            }
        });
    }

    public void storeKeyValuePair( String prefsName, String key, int value )
    {
        // commit blocks until the value is written to the caller-named private preferences file.
        SharedPreferences prefs = getActivity().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( key, value );

        editor.commit();
    }

    public int getValueFromKey( String prefsName, String key, int defaultValue )
    {
        SharedPreferences prefs = getActivity().getSharedPreferences( prefsName, Context.MODE_PRIVATE );

        try
        {
            // A missing key yields the default, and so does a key stored with another type, which
            // raises ClassCastException.
            return prefs.getInt( key, defaultValue );
        }
        catch( ClassCastException e )
        {
            Log.e( TAG, "Tried to get an int from preferences, but another type was found" );
        }

        return defaultValue;
    }

    public void showMessageBox( final String _inMessage, final String _inTitle )
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Before KitKat the platform dialog is used; from KitKat on, the AppCompat dialog
                // with a theme found by name. Both are non-cancelable, so only OK closes them, and
                // OK does nothing further.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
                {
                    Log.d(TAG, "Trying to show legacy dialog...");
                    android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder( MainActivity.getActivity() ).create();

                    alertDialog.setTitle( _inTitle );
                    alertDialog.setMessage( _inMessage );
                    alertDialog.setCancelable( false );
                    alertDialog.setButton( "OK", new DialogInterface.OnClickListener()
                    {
                        @SuppressWarnings("all")
                        public void onClick( DialogInterface dialog, int which )
                        {
                        }
                    });

                    alertDialog.show();
                }
                else
                {
                    final int nId = getResId( "Theme.AppCompat.Light.Dialog.Alert", "style" );
                    Log.d(TAG, "Trying to show dialog with resID " + nId);
                    AlertDialog alertDialog = new AlertDialog.Builder( MainActivity.getActivity(), nId ).create();

                    alertDialog.setTitle( _inTitle );
                    alertDialog.setMessage( _inMessage );
                    alertDialog.setCancelable( false );
                    alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                        }
                    });

                    alertDialog.show();
                }
            }
        });
    }

    public void setScreenCanTimeout( final boolean _bAllowTimeout )
    {
        runOnUiThread( new Runnable() {
            @SuppressWarnings( "deprecation" )
            public void run()
            {
                // Keep-screen-on is the inverse of the argument: false keeps the display awake
                // while the content view is shown.
                final View mainView = findViewById( android.R.id.content );
                if( mainView != null )
                {
                    mainView.setKeepScreenOn( !_bAllowTimeout );
                }
            }
        });
    }

    public void setInputDisabled(boolean inputDisabled)
    {
        // Stops touch and mouse-hover forwarding in the view; key input through the activity is
        // not affected.
        mView.setInputDisabled(inputDisabled);
    }

    public void setNativeViewVisible(boolean isVisible)
    {
        if (isVisible)
        {
            mView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the view's layout space.
            mView.setVisibility(View.INVISIBLE);
        }
    }

    public static native void nativeInputTextChanged( String _char );

    @Override
    public void textChanged(final String _finalText)
    {
        // Forwarded only while native key input is allowed, and on the game thread so it keeps its
        // order with other queued commands.
        if( bAllowNativeKeyDown )
        {
            runOnGameThread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        nativeInputTextChanged( _finalText );
                    }
                    catch( UnsatisfiedLinkError ule )
                    {
                        System.err.println("textChanged: " + ule);
                    }
                }
            });
        }
    }

    @Override
    public void textDone()
    {
        runOnGameThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Sent as key code 0 with character 10 whether or not native key input is
                    // allowed.
                    nativeKeyDown( 0, 10 ); // unicode representation of New line
                }
                catch( UnsatisfiedLinkError ule )
                {
                    System.err.println("textChanged: " + ule);
                }
            }
        });
    }

    @Override
    public void lostFocus()
    {
        setImmersiveFlags();
    }

    @Override
    public void keyboardHidden()
    {
        // Runs on whatever thread calls it: the UI thread from the widget, the game thread from
        // the pause runnable.
        if( bAllowNativeKeyDown )
        {
            nativeKeyboardHidden();
        }
    }

    public void ShowKeyboard( final boolean bShow )
    {
        Log.d( TAG, "ShowKeyboard(): " +  bShow );

        runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Both edits run on the UI thread because the widget is a view; hiding also
                // reapplies immersive mode.
                if( bShow )
                {
                    s_Activity.mTextInputWidget.startInvisibleEdit();
                }
                else
                {
                    s_Activity.mTextInputWidget.endInvisibleEdit();

                    setImmersiveFlags();
                }
            }
        });
    }

    /**
     * Simple nativeSurfaceView Class.
     */
    private class NativeSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
		/**
		 * Created with the view but started only from surfaceCreated; runOnGameThread and onResume
		 * reach its queue through this field.
		 */
		private MainThread m_GameThread = null;

        private boolean m_InputIsDisabled = false;

        public NativeSurfaceView( Context context )
        {
            super( context );
            Log.d( TAG, "NativeSurfaceView NativeSurfaceView()" );

            // Registers this view for its own surface lifecycle callbacks.
            getHolder().addCallback( this );

            m_GameThread = new MainThread();

            setFocusable( true );
            setFocusableInTouchMode( true );
        }

        public void setInputDisabled(boolean state)
        {
            m_InputIsDisabled = state;
        }

        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            // Disabled input still returns true, so the event is consumed and not delivered
            // elsewhere.
            if( m_InputIsDisabled )
            {
                return true;
            }

            int action = event.getActionMasked();

            final int pointerCount = event.getPointerCount();

            // Let's grab the index from when using multi-touch
            final int actionIndex = event.getActionIndex();

            // These are just IDs to associate with touch events
            int id = 0;

            switch( action )
            {
                case MotionEvent.ACTION_MOVE:

                    // A move event carries every active pointer, so each is reported with its own
                    // ID; two fingers with IDs 0 and 1 give two nativeTouchHeld calls per move.
                    for( int i = 0; i < pointerCount; i++ )
                    {
                        id = event.getPointerId(i);

                        nativeTouchHeld(event.getX(i),event.getY(i),id,false);
                    }

                    break;

                case MotionEvent.ACTION_DOWN:

                    // The first finger down is at index 0, and getX and getY without an index also
                    // read index 0.
                    id = event.getPointerId( 0 );
                    nativeTouchStarted( event.getX(), event.getY(), id );
                    break;

                // An extra finger's index comes from getActionIndex; with one finger already down
                // at index 0, a new finger at index 1 is reported with its own pointer ID and
                // coordinates.
                case MotionEvent.ACTION_POINTER_DOWN:

                    // Grab the known pointer ID at the index
                    id = event.getPointerId( actionIndex );
                    nativeTouchStarted( event.getX( actionIndex ), event.getY( actionIndex ), id );
                    break;

                case MotionEvent.ACTION_UP:

                    id = event.getPointerId( 0 );
                    nativeTouchEnded( event.getX(), event.getY(), id );
                    break;

                case MotionEvent.ACTION_POINTER_UP:

                    // Grab the known pointer ID at the index
                    id = event.getPointerId( actionIndex );
                    nativeTouchEnded( event.getX( actionIndex ), event.getY( actionIndex ), id );
                    break;

                case MotionEvent.ACTION_CANCEL:

                    // Only pointer 0 is reported as cancelled, even when several fingers were
                    // down.
                    id = event.getPointerId( 0 );
                    Log.d( TAG, "ID:" + id + ", index:" + actionIndex + " ACTION_CANCEL: " + event.getX() + "/" + event.getY() );
                    nativeTouchCancelled( event.getX(), event.getY(), id );
                    break;

                default:    /* do nothing */
                    break;
            }

            // Every touch event is consumed, including action types the default branch ignores.
            return true;
        }

        @Override
        public boolean onGenericMotionEvent( MotionEvent event )
        {
            if( m_InputIsDisabled )
            {
                return true;
            }

            final int pointerCount = event.getPointerCount();
            int inputSource = event.getSource();

            // Hovering mouse pointers are reported as held touches with the hover flag set to
            // true, and the event still goes on to super.
            if( inputSource == InputDevice.SOURCE_MOUSE )
            {
                switch( event.getAction() )
                {
                    case MotionEvent.ACTION_HOVER_MOVE:

                        for( int i = 0; i < pointerCount; ++i )
                        {
                            int id = event.getPointerId( i );

                            nativeTouchHeld( event.getX( i ), event.getY( i ), id, true );
                        }

                        return super.onGenericMotionEvent( event );
                }
            }

            return super.onGenericMotionEvent( event );
        }

        @Override
        public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
        {
            Log.d( TAG, "NativeSurfaceView surfaceChanged() format: " + format + ", w/h: " + width + " / " + height );
            // Each size or format change passes the new pixel size to native code.
            nativeResize( width, height );
        }

        @Override
        public void surfaceCreated( SurfaceHolder holder )
        {
            Log.d( TAG, "NativeSurfaceView surfaceCreated() w/h: " + holder.getSurfaceFrame().width() + " / " + holder.getSurfaceFrame().height() );

            // Surface, then rotation, then thread start: ticking begins only after native code has
            // the surface and orientation. Rotation is one of the Surface.ROTATION_ values, 0 to
            // 3. The isAlive check keeps a recreated surface from starting the thread a second
            // time, which Thread.start would reject.
            nativeSurfaceCreated( holder.getSurface(), holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height() );

            // send the current screen rotation orientation
            int orientation = ((WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getRotation();
            nativeOrientationChanged( orientation );

            // if the thread is not alive call it
            if( !m_GameThread.isAlive() )
                m_GameThread.start();
        }

        @Override
        public void surfaceDestroyed( SurfaceHolder holder )
        {
            Log.d( TAG, "NativeSurfaceView surfaceDestroyed()" );
            // The game thread is not stopped here and keeps ticking after the surface is gone.
            nativeSurfaceDestroyed();
        }

        private class MainThread extends Thread
        {
            /**
             * Set only in the constructor, so the loop runs until the process ends.
             */
            private boolean m_bRunning;

            public MainThread()
            {
                m_bRunning = true;
            }

            /**
             * Shared with the UI thread: producers add, only this thread polls, and onResume
             * removes pause entries through an iterator.
             */
            public ConcurrentLinkedQueue <Runnable> Commands = new ConcurrentLinkedQueue <>();

            public void run()
            {
                // Each pass drains every queued command, including ones added while draining, and
                // then ticks once; there is no sleep, so the pace depends on how long nativeTick
                // takes.
                while( m_bRunning )
                {
                    // Run all queued commands, then tick
                    Runnable command = Commands.poll();

                    while( command != null )
                    {
                        command.run();
                        command = Commands.poll();
                    }

                    nativeTick();
                }
            }
        }
    } // end NativeSurfaceView class
}
