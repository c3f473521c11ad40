/*
 * Connects native game code to the Facebook SDK through static methods going one way and native
 * callbacks coming back. CreateNewFacebookSession must run first: it stores the Activity, context
 * and app id in static fields that login, logout and the request methods use, and it activates a
 * session. Login outcomes reach native code through onStateChangedOpened, with 0 for opened and 1
 * otherwise. RequestPlayerData stores userId, which checkDeepLinking and getRequestData both
 * depend on. Graph requests and the request dialog are posted to the UI thread, and their results
 * return through the other native callbacks.
 */
package com.privano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface
{
    /**
     * Set by CreateNewFacebookSession; the request and deep-link methods do nothing while it is
     * null.
     */
    private static Activity activity = null;
    private static Context context = null;
    /**
     * Kept so FacebookLogout can rebuild a session for the same application id.
     */
    private static String appId = null;
    /**
     * Id of the current player, taken from the /me response in RequestPlayerData and cleared by
     * FacebookLogout; checkDeepLinking only reads mIntentTarget, and getRequestData only runs,
     * while it is non-null.
     */
    private static String userId = null;
    /**
     * The request dialog currently shown by SendRequest, reset to null in its completion listener.
     */
    private static WebDialog webDialog = null;
    /**
     * Parameters of the dialog in flight, cleared together with webDialog when it completes.
     */
    private static Bundle pendingParams = null;

    /**
     * Public so other code can store a launch URI here; checkDeepLinking hands it to native code
     * once and then nulls it.
     */
    public static Uri mIntentTarget = null;

    // Native callbacks
    private static native void onStateChangedOpened(int worked);
    private static native void onLaunchRequestCompleted(GraphUser user);
    /**
     * Receives the recipient ids collected from the dialog result keys that start with "to".
     */
    private static native void onRequestCompleted(List<String> to);
    private static native void onAppLaunchedWithURL(String url);
    /**
     * Marks the end of a friend list; it follows the last onRequestFriendCompleted, or arrives
     * alone when the Graph request fails.
     */
    private static native void onRequestFriendListCompleted();
    private static native void onRequestFriendCompleted(String firstName, String lastName, String id, String url);
    private static native void onRequestPlayerDataCompleted(String firstName, String lastName, String id, String url);

    /**
     * Forwards the activity result to the active session so that a login started by openForRead
     * can finish; with no active session the result is ignored.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity; with a null context the
     * fields are set to null and nothing else happens. An existing active session is reused rather
     * than replaced, and a new one is built for facebookAppId only when none exists.
     */
    public static void CreateNewFacebookSession(Context _context, String facebookAppId)
    {
        Log.d("PrivaNo-FacebookInterface", "Creating Facebook Session...");
        activity = (Activity)_context;
        context = _context;
        appId = facebookAppId;

        if (context != null)
        {
            Session session = Session.getActiveSession();
            if (session == null)
                session = new Session.Builder(context).setApplicationId(appId).build();

            Session.setActiveSession(session);

            // If a cached token was loaded, open the session with it
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                session.openForRead(new Session.OpenRequest(activity)
                        .setPermissions(Arrays.asList("public_profile", "email", "user_friends"))
                        .setCallback(new Session.StatusCallback()
                        {
                            @Override
                            public void call(Session session, SessionState state, Exception exception)
                            {
                                Log.d("PrivaNo-FacebookInterface", "Facebook session callback: " + state.toString());
                                // Each state change the SDK reports is forwarded, 0 when the
                                // session is open and 1 for any other state.
                                onStateChangedOpened(state.isOpened() ? 0 : 1);
                            }
                        }));
            }
            else
            {
                // No cached token, so native code is told at once that the session is not open and
                // can start FacebookLogin.
                onStateChangedOpened(1);
            }
        }
    }

    /**
     * Closes the active session but, unlike FacebookLogout, does not call
     * closeAndClearTokenInformation and does not build a replacement session.
     */
    public static void CloseFacebookSession() {
        Log.d("PrivaNo-FacebookInterface", "Closing Facebook Session...");
        Session session = Session.getActiveSession();
        session.close();
    }

    /**
     * useWebLogin true selects SSO_WITH_FALLBACK, which can fall back to a web login; false
     * selects SSO_ONLY. Login starts only from a session that is neither opened nor closed. Any
     * other state is logged and passed to FacebookLogout, which replaces a closed or opened
     * session with a fresh one so that a later call can proceed.
     */
    public static void FacebookLogin(boolean useWebLogin)
    {
        Session session = Session.getActiveSession();
        session.getState();

        // If the session is neither closed or open, we can proceed
        if (!session.isOpened() && !session.isClosed())
        {
            // Setup login permissions
            session.openForRead(new Session.OpenRequest(activity)
                    .setPermissions(Arrays.asList("public_profile", "email", "user_friends"))
                    .setLoginBehavior(useWebLogin ? SessionLoginBehavior.SSO_WITH_FALLBACK : SessionLoginBehavior.SSO_ONLY)
                    .setCallback(new Session.StatusCallback()
                    {
                        @Override
                        public void call(Session session, SessionState state, Exception exception)
                        {
                            // Report the login result; on failure, reset the session
                            Log.d("PrivaNo-FacebookInterface", "Facebook session callback: " + state.toString());
                            // Intermediate states that arrive without an exception report nothing;
                            // a failure with an exception resets the session through
                            // FacebookLogout before reporting 1.
                            if (state.isOpened())
                                onStateChangedOpened(0);
                            else if (exception != null)
                            {
                                FacebookInterface.FacebookLogout();
                                onStateChangedOpened(1);
                            }
                        }
                    })
            );
        }
        else
        {
            Log.e("PrivaNo-FacebookInterface", "Tried to log in while a session was closed or already opened");
            FacebookLogout();
        }
    }

    /**
     * Only a session that is opened or closed is torn down. A session still being created or
     * opened is left as it is, while userId is cleared in every case.
     */
    public static void FacebookLogout()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            // If the user was logged in, we'll clear the permissions/tokens, and create a new session for login
            if (session.isOpened() || session.isClosed())
            {
                session.closeAndClearTokenInformation();
                Session.setActiveSession(null);
                // Rebuilds the session with the saved context and appId so the next FacebookLogin
                // has a session in a state it accepts.
                CreateNewFacebookSession(context, appId);
            }
        }

        // Reset the user id
        userId = null;
    }

    // Getters
    public static boolean GetIsSessionOpen()
    {
        Session session = Session.getActiveSession();
        // A missing session counts as not open.
        return session != null ? session.isOpened() : false;
    }

    /**
     * Returns an empty string, never null, when there is no session or it is not open, so callers
     * test for emptiness.
     */
    public static String GetAccessToken()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            if (session.isOpened())
                return session.getAccessToken();
        }
        return "";
    }

    /**
     * Reports at most one URL per call to onAppLaunchedWithURL. The activity's intent data is not
     * cleared here, so while it is set it is reported again on every call and the stored
     * mIntentTarget is not used.
     */
    public static void checkDeepLinking()
    {
        Log.d("PrivaNo-FacebookInterface", "checkDeepLinking()");

        // Prefer the activity's launch intent data; otherwise, once the user is known,
        // fall back to the stored mIntentTarget.
        if (activity != null)
        {
            Uri target = activity.getIntent().getData();

            Log.d("PrivaNo-FacebookInterface", "checkDeepLinking(): target = " + target);

            if (target != null)
            {
                onAppLaunchedWithURL(target.toString());
            }
            else if (userId != null)
            {
                // Avoid using each intent more than once.
                target = mIntentTarget;
                mIntentTarget = null;

                Log.d("PrivaNo-FacebookInterface", "checkDeepLinking(): mIntentTarget = " + target);

                if (target != null)
                {
                    onAppLaunchedWithURL(target.toString());
                }
            }
        }
    }

    /**
     * size is the edge of the requested square portrait; for example, size 128 builds the fields
     * "id,first_name,last_name,picture.height(128).width(128)".
     */
    public static void RequestPlayerData(final int size)
    {
        // Start the request on the main thread
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The session is checked inside the UI-thread task; if it is missing or not
                    // open, nothing is requested and no callback is made.
                    Session session = Session.getActiveSession();
                    if (session != null && session.isOpened())
                    {
                        // Setup the request to get general user information (ID, first name, last name, and profile picture)
                        final Bundle params = new Bundle();
                        final String picture = String.format("picture.height(%d).width(%d)", size, size);
                        final String fields = "id,first_name,last_name," + picture;
                        params.putString("fields", fields);

                        new Request(session, "/me", params, HttpMethod.GET, new Request.Callback()
                        {
                            @Override
                            public void onCompleted(Response response)
                            {
                                // Analyse the player data we received
                                FacebookRequestError error = response.getError();
                                // Any Graph error logs the user out, which clears userId and
                                // replaces the session.
                                if (error != null) {
                                    FacebookLogout();
                                } else {
                                    GraphObject obj = response.getGraphObject();
                                    if (obj != null) {
                                        JSONObject jsonObj = obj.getInnerJSONObject();
                                        if (jsonObj != null) {
                                            String playerId = new String();
                                            String firstName = new String();
                                            String lastName = new String();
                                            String portraitUrl = new String();

                                            // Extract the facebook player information from the response
                                            try {
                                                // getString throws JSONException when a key is
                                                // missing, which jumps to the catch and skips both
                                                // the native callback and the deep-link check.
                                                firstName = jsonObj.getString("first_name");
                                                lastName = jsonObj.getString("last_name");
                                                playerId = jsonObj.getString("id");

                                                // Store the current user
                                                userId = playerId;

                                                // The portrait URL sits at picture.data.url;
                                                // getJSONObject throws rather than returning null
                                                // when a level is absent, so a missing picture ends
                                                // processing in the catch after userId has already
                                                // been stored.
                                                JSONObject pictureData = jsonObj.getJSONObject("picture");
                                                if (pictureData != null) {
                                                    JSONObject pictureDataInner = pictureData.getJSONObject("data");
                                                    if (pictureDataInner != null)
                                                        portraitUrl = pictureDataInner.getString("url");
                                                }

                                                // Check if we received valid response data
                                                if (!playerId.isEmpty()) {
                                                    onRequestPlayerDataCompleted(firstName, lastName, playerId, portraitUrl);
                                                    // Runs after userId is set, so a URL waiting in
                                                    // mIntentTarget can now be delivered.
                                                    checkDeepLinking();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }).executeAsync();
                    }
                }
            });
        }
    }

    /**
     * count becomes the Graph "limit" parameter, for example "25" for count 25, and only the data
     * array of this single response is read.
     */
    public static void RequestFriendsList(final int size, final int count)
    {
        // Start the request on the main thread
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session session = Session.getActiveSession();
                    if (session != null && session.isOpened())
                    {
                        // Setup the request to get friends list
                        final Bundle params = new Bundle();
                        final String picture = String.format("picture.height(%d).width(%d)", size, size);
                        final String fields = "id,first_name,last_name," + picture;
                        // String.format with %d turns the int count into the decimal text the
                        // "limit" parameter expects.
                        params.putString("limit", String.format("%d", count));
                        params.putString("fields", fields);

                        // Grab the friend list data
                        new Request(session, "/me/friends", params, HttpMethod.GET, new Request.Callback()
                        {
                            @Override
                            public void onCompleted(Response response)
                            {
                                // Analyse the list of friends array we received
                                FacebookRequestError error = response.getError();
                                // The completion callback still fires on error, with no friend
                                // callbacks before it, so native code is not left waiting.
                                if (error != null)
                                    onRequestFriendListCompleted();
                                else
                                {
                                    GraphObject obj = response.getGraphObject();
                                    if (obj != null)
                                    {
                                        JSONObject jsonObj = obj.getInnerJSONObject();
                                        if (jsonObj != null)
                                        {
                                            String playerId = new String();
                                            String firstName = new String();
                                            String lastName = new String();
                                            String portraitUrl = new String();

                                            // Extract the facebook player information from the response
                                            try
                                            {
                                                JSONArray dataArray = jsonObj.getJSONArray("data");
                                                if (dataArray != null)
                                                {
                                                    // Iterate over each friend and report it
                                                    for (int i = 0; i < dataArray.length(); i++)
                                                    {
                                                        // optJSONObject yields null for entries that are not
                                                        // objects, and those are skipped. An object missing
                                                        // a name, id or picture throws instead, which ends
                                                        // the loop in the catch without sending
                                                        // onRequestFriendListCompleted.
                                                        JSONObject dataObj = dataArray.optJSONObject(i);
                                                        if (dataObj != null)
                                                        {
                                                            firstName = dataObj.getString("first_name");
                                                            lastName = dataObj.getString("last_name");
                                                            playerId = dataObj.getString("id");

                                                            JSONObject pictureData = dataObj.getJSONObject("picture");
                                                            if (pictureData != null)
                                                            {
                                                                JSONObject pictureDataInner = pictureData.getJSONObject("data");
                                                                if (pictureDataInner != null)
                                                                    portraitUrl = pictureDataInner.getString("url");
                                                            }

                                                            // Send the friend data
                                                            if (!playerId.isEmpty())
                                                                onRequestFriendCompleted(firstName, lastName, playerId, portraitUrl);
                                                        }
                                                    }

                                                    // Signal that the friend list is complete
                                                    onRequestFriendListCompleted();
                                                }
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }).executeAsync();
                    }
                }
            });
        }
    }

    /**
     * Sends a request with no "to" parameter.
     */
    public static void SendRequest(final String message)
    {
        FacebookInterface.SendRequest(message, null);
    }

    /**
     * Shows the apprequests dialog only while the session is open. A non-empty recipient list is
     * joined with commas, so ["12","34"] becomes "12,34", and only then is frictionless set to
     * "1".
     */
    public static void SendRequest(final String message, final List<String> to)
    {
        // Send a Facebook request on the main thread
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (webDialog != null)
                    {
                    }

                    Session session = Session.getActiveSession();
                    if (session != null && session.isOpened())
                    {
                        // Setup the request
                        pendingParams = new Bundle();
                        pendingParams.putString("message", message);

                        // If we have specific people we are requesting from
                        if (to != null && to.size() > 0)
                        {
                            // Generate a formatted string
                            String toString = to.get(0);
                            for (int i = 1; i < to.size(); i++)
                            {
                                toString = toString.concat(",");
                                toString = toString.concat(to.get(i));
                            }

                            // Setup the request to send to specific friends
                            pendingParams.putString("to", toString);
                            pendingParams.putString("frictionless", "1");
                        }

                        // Send the request
                        webDialog = new WebDialog.Builder(activity, session, "apprequests", pendingParams).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                // A cancelled dialog is handled like a success: whatever values
                                // come back are scanned, and each value whose key starts with "to"
                                // is collected as a recipient. Any other error is only logged and
                                // native code hears nothing.
                                if (error == null || error instanceof FacebookOperationCanceledException) {
                                    if (values != null) {
                                        ArrayList<String> friends = new ArrayList<String>();
                                        Set<String> keys = values.keySet();
                                        for (String key : keys) {
                                            if (key.startsWith("to"))
                                                friends.add(values.getString(key));
                                        }
                                        // Called only when values is non-null, and it may receive
                                        // an empty list.
                                        onRequestCompleted(friends);
                                    }
                                } else
                                    Log.e("PrivaNo-FacebookInterface", error.toString());

                                // Cleared on every completion, whether it succeeded, was cancelled
                                // or failed.
                                webDialog = null;
                                pendingParams = null;
                            }
                        }).build();

                        webDialog.getWindow();

                        // Display
                        webDialog.show();
                    }
                }
            });
        }
    }

    // Fetches the request with the given id prefix for the current user, then deletes it
    public static void getRequestData(final String idPrefix)
    {
        // The object path is idPrefix + "_" + userId, so prefix "123" and user "456" address
        // "123_456"; RequestPlayerData must have stored userId first.
        if (activity != null && userId != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e("PrivaNo-FacebookInterface", "get request data failed: " + error.getErrorMessage());
                            } else {
                                GraphObject obj = response.getGraphObject();

                                // The sender is read from the "from" property and wrapped as a
                                // GraphUser for onLaunchRequestCompleted; a conversion failure is
                                // logged and nothing is reported.
                                if (obj != null && obj.getProperty("from") != null) {
                                    GraphUser user = null;

                                    try {
                                        user = (GraphUser) GraphObject.Factory.create((JSONObject) obj.getProperty("from"), GraphUser.class);
                                    } catch (Exception e) {
                                        Log.e("PrivaNo-FacebookInterface", "Facebook: Error getting request info: " + e);
                                    }

                                    if (user != null) {
                                        onLaunchRequestCompleted(user);
                                    }

                                }
                            }
                        }
                    };

                    Request request = new Request(Session.getActiveSession(), idPrefix + "_" + userId, new Bundle(), HttpMethod.GET, callback);

                    // The delete targets the same object as the read so a request is consumed
                    // after its data has been fetched; its own failure is only logged.
                    Request requestDelete = new Request(Session.getActiveSession(), idPrefix + "_" + userId, new Bundle(), HttpMethod.DELETE, new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e("PrivaNo-FacebookInterface", "Deleting consumed request failed: " + error.getErrorMessage());
                            }
                        }
                    });

                    // executeBatchAsync sends both requests together, with the read listed before
                    // the delete.
                    Request.executeBatchAsync(request, requestDelete);
                }
            });
        } else if (userId == null) {
            // Only a missing userId is logged; a null activity with userId set returns without any
            // message.
            Log.e("PrivaNo-FacebookInterface", "Facebook userId is null");
        }
    }
}
