/*
 * Checks NKLoginWebView through its whole time on screen: the page fetch, the spinner, the web
 * view, the window flags, whether touches reach the engine, back handling, and the callbacks it
 * makes to the engine. Calls the engine makes come from a separate short-lived thread. The web
 * view client's callbacks and posted UI work run on the main looper, which the tests drive by hand
 * with Host.idle or single tasks. Each test gets a fresh server on a free port and a fresh view
 * made in setUp.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privano.material.MaterialProgressBar;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWebView;

/**
 * The login web view as the engine drives it, against a small HTTP server on this machine: a
 * login page linking to a second page, a missing page (404) and a page held back until released.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWebViewTest
{
    private static final String LOGIN = "<html><body><a href=\"next\">Next</a></body></html>";

    private HttpServer server;
    private String base;
    /**
     * Requests for /held wait on this for up to five seconds; tearDown opens it so that no handler
     * is still waiting when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MainActivity activity;
    private NKLoginWebView login;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        // Port 0 lets the system pick a free port, and base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // After waiting, /held falls through to the Not found body and a 404.
            if (path.equals("/held"))
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            byte[] body = (path.equals("/login") ? LOGIN : path.equals("/next") ? "<p>Next page</p>" : "Not found").getBytes(StandardCharsets.UTF_8);
            // Only /login and /next answer 200, and the length sent must match the body written.
            exchange.sendResponseHeaders(path.equals("/login") || path.equals("/next") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The activity starts after the server, and the view is made through onEngine, the same
        // way the tests make their calls.
        activity = Host.start();
        login = made();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void showWithQueryCoversTheNativeViewAndLoadsThePageWithItsUrlAsBase() throws Exception
    {
        onEngine(() -> login.showWithQuery(base + "/login", 0, 0, 100, 100));
        Host.idle();

        // Showing switches the window from fullscreen to forced non-fullscreen, keeps touches from
        // the engine and shows the spinner while the web view is still hidden.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(touchReachesEngine());
        assertNotNull(find(MaterialProgressBar.class));
        assertFalse(webView().isShown());

        ShadowWebView.LoadDataWithBaseURL page = awaitPage();
        assertEquals(base + "/login", page.baseUrl);
        // The fetched body comes back with one trailing newline added, and it is loaded as HTML
        // with its own URL as the base.
        assertEquals(LOGIN + "\n", page.data);
        assertEquals("text/html", page.mimeType);
        assertTrue(Engine.calls("LoginFailed").isEmpty());
    }

    @Test
    public void aMissingPageOrNoServerGivesLoginFailed() throws Exception
    {
        onEngine(() -> login.showWithQuery(base + "/missing", 0, 0, 100, 100));
        // The 404 arrives on the server's thread, so the looper is run until the failure has been
        // posted and handled.
        awaitUi(() -> !Engine.calls("LoginFailed").isEmpty());
        assertEquals(1, Engine.calls("LoginFailed").size());
        assertNull(shadowOf(webView()).getLastLoadDataWithBaseURL());
        onEngine(login::hide);
        Host.idle();

        String nowhere;
        // Binding port 0 finds a free port; leaving the try closes the socket, so nothing listens
        // there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort() + "/login";
        }
        // A new view is made for the second attempt, since the first one has been hidden.
        NKLoginWebView other = made();
        onEngine(() -> other.showWithQuery(nowhere, 0, 0, 100, 100));
        awaitUi(() -> Engine.calls("LoginFailed").size() == 2);
        assertNull(shadowOf(webView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aFetchThatEndsAfterHideIsDropped() throws Exception
    {
        onEngine(() -> login.showWithQuery(base + "/held", 0, 0, 100, 100));
        Host.idle();
        onEngine(login::hide);
        Host.idle();
        assertEquals(1, Engine.calls("DidHide").size());

        // The answer (a 404) comes now; what the fetch posts back is run.
        release.countDown();
        long end = System.currentTimeMillis() + 5000;
        // Waits for the fetch to post its result to the main looper, then runs it; isIdle turns
        // false as soon as a task is queued.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Host.idle();
        // The 404 arrived after hide, so it makes no LoginFailed.
        assertTrue(Engine.calls("LoginFailed").isEmpty());
    }

    @Test
    public void theSpinnerDrawsATurningArcOverItsBackground()
    {
        MaterialProgressBar bar = new MaterialProgressBar(activity);
        bar.setBackgroundColour(Color.BLACK);
        // Laid out at 64 by 64, so the background circle's radius is 32 and the arc's oval must
        // fit inside it.
        bar.layout(0, 0, 64, 64);
        ShadowCanvas.ArcPaintHistoryEvent first = drawn(bar);
        // After 400 ms of animation, both the start and the sweep of the arc have moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowCanvas.ArcPaintHistoryEvent later = drawn(bar);

        assertEquals(Paint.Style.STROKE, first.paint.getStyle());
        assertTrue(first.oval.width() > 32 && first.oval.width() < 64);
        assertTrue(later.sweepAngle != first.sweepAngle && later.startAngle != first.startAngle);
    }

    /** Draws the spinner once: a filled black circle (its background), then one arc over it. */
    private static ShadowCanvas.ArcPaintHistoryEvent drawn(View view)
    {
        // A fresh canvas on every call, so the shadow's history holds only this one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(1, shadow.getCirclePaintHistoryCount());
        assertEquals(Color.BLACK, shadow.getDrawnCircle(0).paint.getColor());
        assertEquals(32f, shadow.getDrawnCircle(0).radius, 0.01f);
        assertEquals(1, shadow.getArcPaintHistoryCount());
        return shadow.getDrawnArc(0);
    }

    @Test
    public void showRevealsTheWebViewAndRemovesTheSpinnerAfterTheFade() throws Exception
    {
        loaded();
        onEngine(login::show);
        // Idling runs the reveal to its end, after which the spinner is gone and the native view
        // has been made invisible.
        Host.idle();

        assertNull(find(MaterialProgressBar.class));
        assertTrue(webView().isShown());
        assertEquals(View.INVISIBLE, Host.view(activity).getVisibility());
    }

    @Test
    public void navigationAsksTheEngineFirstAndNothingLoadsWhileHidden() throws Exception
    {
        loaded();
        WebView web = webView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // While the view is up, a link is let through (false) but reported first; onPageStarted
        // reports it again, giving two UrlRequested calls with the URL as first argument.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/next"));
        client.onPageStarted(web, base + "/next", null);
        assertEquals(2, Engine.calls("UrlRequested").size());
        assertEquals(base + "/next", Engine.calls("UrlRequested").get(0).args[0]);

        onEngine(login::hide);
        Host.idle();
        // Cleared after hiding so that only calls from the hidden view's client are counted.
        Engine.clear();
        // Once hidden, the client blocks navigation and reports neither the request nor the error.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/next"));
        client.onReceivedError(web, -2, "gone", base + "/next");
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void aPageErrorRestoresTheNativeViewAndGivesLoginFailed() throws Exception
    {
        loaded();
        onEngine(login::show);
        Host.idle();
        WebView web = webView();

        // An error while the page is shown undoes the show: one LoginFailed, the native view
        // visible again, and touches reaching the engine.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", base + "/next");
        assertEquals(1, Engine.calls("LoginFailed").size());
        assertEquals(View.VISIBLE, Host.view(activity).getVisibility());
        assertTrue(touchReachesEngine());
    }

    @Test
    public void injectJavascriptRunsInTheLoadedPage() throws Exception
    {
        loaded();
        onEngine(() -> login.injectJavascript("document.forms[0].submit();"));
        Host.idle();
        assertEquals("javascript:document.forms[0].submit();", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backOnTheSpinnerGivesManualClose() throws Exception
    {
        onEngine(() -> login.showWithQuery(base + "/login", 0, 0, 100, 100));
        Host.idle();
        // While only the spinner shows, back closes the login instead of reaching the engine's own
        // back handling.
        back();
        assertEquals(1, Engine.calls("ManualClose").size());
        assertTrue(Engine.calls("nativeBackPressed").isEmpty());
    }

    @Test
    public void backInTheWebViewGoesBackAPageThenGivesManualClose() throws Exception
    {
        loaded();
        onEngine(login::show);
        Host.idle();
        WebView web = webView();
        // The login page, then the page its link leads to, as the web engine records them.
        shadowOf(web).pushEntryToHistory(base + "/login");
        shadowOf(web).pushEntryToHistory(base + "/next");

        // Robolectric's WebView has no engine to route keys, so the key comes as its dispatch would.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With history behind it, back goes back one page and is consumed without a ManualClose.
        assertTrue(web.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(Engine.calls("ManualClose").isEmpty());
        // The second back does not go back again; it gives ManualClose and is still consumed.
        assertTrue(web.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, Engine.calls("ManualClose").size());
    }

    @Test
    public void hideOnceRestoresTheNativeViewAndAfterTheSlideGivesDidHide() throws Exception
    {
        loaded();
        onEngine(login::show);
        Host.idle();
        WebView web = webView();

        onEngine(login::hide);
        onEngine(login::hide);
        // The second hide adds nothing visible. Running one task shows the state mid-slide: the
        // web view hidden, the native view and fullscreen restored, but touches still held back
        // and DidHide not yet sent.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, Host.view(activity).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        assertTrue(Engine.calls("DidHide").isEmpty());
        assertFalse(touchReachesEngine());

        // Running the rest ends the slide: one DidHide for the two hides, the web view removed
        // from the window, and touches reaching the engine again.
        Host.idle();
        assertEquals(1, Engine.calls("DidHide").size());
        assertNull(webView());
        assertTrue(touchReachesEngine());
    }

    /** The login page shown with the spinner, as the engine starts it. */
    private void loaded() throws Exception
    {
        onEngine(() -> login.showWithQuery(base + "/login", 0, 0, 100, 100));
        awaitPage();
        // Cleared so that tests count only the calls made after the page has loaded.
        Engine.clear();
    }

    private ShadowWebView.LoadDataWithBaseURL awaitPage() throws Exception
    {
        // Succeeds once the fetched page has been handed to the web view, and returns that load.
        awaitUi(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView()).getLastLoadDataWithBaseURL();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    private static void awaitUi(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        Host.idle();
        while (!condition.getAsBoolean())
        {
            // The deadline is checked before each wait, so a condition that never holds fails with
            // "timed out" after about five seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            Host.idle();
        }
    }

    /** The engine's part: the call is made on a thread of its own. */
    private static void onEngine(Runnable call) throws InterruptedException
    {
        // join waits at most five seconds, and a call still running after that fails the test.
        Thread thread = new Thread(call, "engine");
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private static NKLoginWebView made() throws InterruptedException
    {
        // A one-element array lets the lambda hand back the view it made on the other thread; the
        // join makes that write visible here.
        NKLoginWebView[] made = new NKLoginWebView[1];
        onEngine(() -> made[0] = new NKLoginWebView());
        return made[0];
    }

    private boolean touchReachesEngine()
    {
        // Counts nativeTouchStarted before and after one down event on the native view; an
        // increase means the touch got through.
        int before = Engine.calls("nativeTouchStarted").size();
        long now = SystemClock.uptimeMillis();
        Host.view(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return Engine.calls("nativeTouchStarted").size() > before;
    }

    private void back()
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling lets anything the key posted run before the caller checks the record.
        Host.idle();
    }

    private WebView webView()
    {
        return find(WebView.class);
    }

    private <T extends View> T find(Class<T> type)
    {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Searches depth-first in child order, the root included; the first match wins, and null means
     * none, which is what webView() returns once the web view has been removed.
     */
    private static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
