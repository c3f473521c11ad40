/*
 * Shows a full-screen login web page over the native view and reports the outcome to native code.
 * showWithQuery disables native input, then on the UI thread builds a spinner layer and a hidden
 * webview layer, slides the spinner in, and fetches the query URL on a background task; the
 * fetched HTML is loaded into the webview, while a non-200 status, a missing body or an exception
 * calls LoginFailed. show() then fades the webview in and removes the spinner, and hide() stops
 * loading, slides everything down and, when that animation ends, removes the views, re-enables
 * input and calls DidHide. The native UrlRequested decides whether each URL may load, and once
 * hide has set m_bHidden the page callbacks ignore further events. showWithQuery must run before
 * show, hide's animation or injectJavascript, because those use the views it creates.
 */
package com.privano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privano.material.MaterialProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NKLoginWebView
{
    private static final String TAG = "PrivaNo-LoginWebView";

	/**
	 * Native callbacks: DidHide after the views are removed, LoginFailed on a load error,
	 * ManualClose from the back key, and UrlRequested, whose answer decides whether a URL may
	 * load.
	 */
	protected static native void DidHide();
	protected static native void LoginFailed();
	protected static native void ManualClose();
	protected static native boolean UrlRequested(String url);

	//Reference to the engine class which provides helper functions.
	private MainActivity m_Activity = null;

	//Containers for the views.
	private RelativeLayout m_Container = null;
	private RelativeLayout m_WebviewContainer = null;
	private LoadingView m_SpinnerContainer = null;
	private MyWebView m_WebView = null;
	private MaterialProgressBar m_progBar = null;
	/**
	 * Cleared by showWithQuery and set by hide; while true, the page callbacks ignore events and a
	 * second hide returns at once, so the exit animation runs only once.
	 */
	private boolean m_bHidden;
	/**
	 * First taken from the showWithQuery arguments, then replaced on the UI thread by the decor
	 * view's size; m_iHeight is the distance the slide animations travel.
	 */
	private int m_iWidth;
	private int m_iHeight;
	private int m_iFocusX;
	private int m_iFocusY;
	/**
	 * Background fetch of the login page; hide cancels it so that results it posts afterwards are
	 * dropped.
	 */
	private AsyncTask<Void,Void,Void> checkURL = null;

	/**
	 * Every later call goes through the activity fetched here.
	 */
	public NKLoginWebView()
	{
		//Our helper functions are in this object.
		m_Activity = MainActivity.getActivity();
	}

	/**
	 * Returns at once; the views are built and the page is fetched later, on the UI thread and on
	 * a background task.
	 */
	public void showWithQuery(final String _query, int x, int y, int width, int height)
	{		
		//Disable all input to the native view.
		m_Activity.setInputDisabled(true);

		//Maybe it was hidden quickly before it was displayed.
		m_bHidden = false;

		//Record the focus parameters.
		m_iFocusX = x;
		m_iFocusY = y;
		m_iWidth = width;
		m_iHeight = height;

		//Build this on the UI thread.
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
		        // Only when the activity allows switching, fullscreen flags are swapped so the
		        // status bar shows; hide puts them back.
		        if (MainActivity.bSupportFullScreenSwitch)
		        {
					//Leave fullscreen while the webview is shown.
		        	m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		        	m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        	// ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the login
		        	// form fields are not covered by it.
		        	m_Activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		        	m_Activity.getWindow().getDecorView().setSystemUiVisibility(0);
		        	m_Activity.getWindow().getDecorView().invalidate();
		        	m_Activity.getWindow().getDecorView().requestLayout();
				}


				//Get the width and the height (in case we always use MATCH_PARENT these are correct).
				m_iWidth = m_Activity.getWindow().getDecorView().getWidth();
				// This height sets how far the spinner slides in and how far the container slides
				// out.
				m_iHeight = m_Activity.getWindow().getDecorView().getHeight();

				//Layout parameters that fill parent.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// One params object fills the parent and is shared by every layer built below.
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				//Create an opaque rectangle drawable.
				GradientDrawable opaque = new GradientDrawable();
				// This opaque black drawable backs both the spinner layer and the webview layer,
				// so the native view doesn't show through while they are up.
				opaque.setColor(0xff000000);

				//Main container.
				m_Container = new RelativeLayout(m_Activity);
				m_Container.setLayoutParams(lp);

				//Container for the progress spinner.
				m_SpinnerContainer = new LoadingView(m_Activity);
				m_SpinnerContainer.setLayoutParams(lp);
				m_SpinnerContainer.setFocusableInTouchMode(true);
				// Focus goes to the spinner container so that the back key reaches
				// LoadingView.onKeyUp while the page is still loading.
				m_SpinnerContainer.requestFocus();

                RelativeLayout spinnerLayout = new RelativeLayout(m_Activity);
				spinnerLayout.setLayoutParams(lp);
				spinnerLayout.setBackgroundDrawable(opaque);

				//Progress spinner.
				m_progBar = new MaterialProgressBar(m_Activity);
				m_progBar.setBackgroundColour(Color.TRANSPARENT);


				//Need a layout to center a fixed size spinner.
				float fScale = m_Activity.getResources().getDisplayMetrics().density;
				// The spinner is 128 density-independent pixels, for example 256 pixels at density
				// 2.0.
				int spinnerSize = (int)(128*fScale);

				RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(spinnerSize, spinnerSize);
				spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				m_progBar.setLayoutParams(spinnerParams);

				spinnerLayout.addView(m_progBar);
				m_SpinnerContainer.addView(spinnerLayout);
				m_Container.addView(m_SpinnerContainer);

				//WebViewContainer will fade in the webview.
				m_WebviewContainer = new RelativeLayout(m_Activity);
				m_WebviewContainer.setLayoutParams(lp);				
				// Kept GONE until show() makes it visible and fades it in.
				m_WebviewContainer.setVisibility(View.GONE);

				//Opaque background for the webview.
				RelativeLayout webviewLayout = new RelativeLayout(m_Activity);
				webviewLayout.setLayoutParams(lp);
				webviewLayout.setBackgroundDrawable(opaque);


				//Now the webview.
				m_WebView = new MyWebView(m_Activity);
				m_WebView.setScrollContainer(false);
				m_WebView.setFocusableInTouchMode(true);
				m_WebView.getSettings().setJavaScriptEnabled(true);
				m_WebView.setLayoutParams(lp);	
				m_WebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				{
					try
			        {
			            //use reflection to see if setLayerType exists
			            m_WebView.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(m_WebView, View.LAYER_TYPE_HARDWARE, null);

			            Log.d(TAG, "Setting layertype to hardware");
			        }
			        catch(NoSuchMethodException e){   }
			        catch (Exception e) 
			        {
			            e.printStackTrace();
			        } 

				}
				
				webviewLayout.addView(m_WebView);
				m_WebviewContainer.addView(webviewLayout);

				//Add the webview.
				m_Container.addView(m_WebviewContainer);
				// addContentView puts the container above the activity's existing content instead
				// of replacing it.
				m_Activity.addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

				//Slide the spinner in from the bottom.
				AnimationSet aset = new AnimationSet(true);
				aset.setFillAfter(true);
				aset.setDuration(200);
				aset.setInterpolator(new AccelerateDecelerateInterpolator());
				// The spinner starts one screen height below its place and moves up to 0, for
				// example from 1920 pixels to 0 over 200 ms; fillAfter keeps it at the end
				// position.
				aset.addAnimation(new TranslateAnimation(0.0f, 0.0f, m_iHeight, 0.0f));
				m_SpinnerContainer.startAnimation(aset);
				
				m_WebView.setWebViewClient(new WebViewClient()
				{
				    @Override
				    public void onPageStarted(WebView view, String url, Bitmap favicon) 
				    {
						//If we are hidden, or are hiding ignore the page start.
				    	if (m_bHidden)
				    		return;
				    	
				    	// Native code decides: if it rejects the URL the load is stopped,
				    	// otherwise the page goes on loading.
				    	if (NKLoginWebView.UrlRequested(url))
				    		super.onPageStarted(view, url, favicon);	
				    	else
				    		view.stopLoading();
				    }
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url)
		            {
		            	//if we are hidden or are hiding.
		    	    	if (m_bHidden)
		    	    		return true;

		            	// Returning true cancels the navigation, so the native answer is inverted:
		            	// an allowed URL returns false and the webview loads it.
		            	return !NKLoginWebView.UrlRequested(url);
		            }
				    @Override
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				    {
				    	//If we are hidden, or are hiding then just ignore this.
				    	if (m_bHidden)
				    		return;

				        // On a load error, native input and the native view are restored before
				        // LoginFailed is reported; the container stays attached until hide removes
				        // it.
				        Log.i("WebView", description + " " + failingUrl);
				        m_Activity.setInputDisabled(false);
						m_Activity.setNativeViewVisible(true);

				        
				        NKLoginWebView.LoginFailed();
				    }				    
				    @Override
				    public void onPageFinished(WebView view, String url)
				    {
				        super.onPageFinished(view, url);

				        //If the webview has focus when the page loads, clear and re-request it.
				        if (view.hasFocus())
				        {
				        	// Clearing and requesting focus again gives the newly loaded page the
				        	// input focus.
				        	view.clearFocus();
				        	view.requestFocus();
				        }
				    }
				});
				
				m_WebView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						//Force keeping focus.
						switch(event.getAction())
						{
			            	// Down and up touches take focus back if the webview lost it;
			            	// returning false still lets the webview handle the touch itself.
			            	case MotionEvent.ACTION_DOWN:
			            	case MotionEvent.ACTION_UP:
			            		if (!v.hasFocus())              		
		                    		v.requestFocus();
			            	break;
						}

						return false;
					}
				});

				// A final copy lets the background task and its posted runnables read the URL.
				final String sTargetURL = _query;
				checkURL = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected void onPreExecute()
					{

					}
					@Override
					protected Void doInBackground(Void... params) 
					{
						HttpResponse response = null;
						// A new client is made for each fetch, and its connection manager is shut
						// down in finally on both success and failure.
						HttpClient client = new DefaultHttpClient();
						try 
						{
							// Fetch the page
							HttpGet request = new HttpGet(sTargetURL);

							response = client.execute(request);

							int status = response.getStatusLine().getStatusCode();

							// Any status other than 200, such as 404 or 500, counts as a login
							// failure, and no page is loaded.
							if(status != HttpStatus.SC_OK)
							{
								m_Activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										// Results are delivered on the UI thread and skipped once
										// hide has cancelled the task.
										if(!isCancelled())
										{
									        NKLoginWebView.LoginFailed();
										}
									}
								});
							}
							else
							{
								HttpEntity entity = response.getEntity();

								if(entity != null)
								{
									InputStream instream = entity.getContent();
									final String data = convertToString(instream);

									m_Activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											if(!isCancelled())
											{
										        // Passing the fetched URL as base URL lets relative
										        // links and scripts in the HTML resolve against it.
										        m_WebView.loadDataWithBaseURL(sTargetURL, data, "text/html", "utf-8", "");
											}
										}
									});
								}
								else
								{
									m_Activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											if(!isCancelled())
											{
										        NKLoginWebView.LoginFailed();
											}
										}
									});
								}
							}
						} 
						catch (Exception e) 
						{
							// A network or read error is printed and then reported as a login
							// failure unless the task was cancelled.
							e.printStackTrace();
							m_Activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									if(!isCancelled())
									{
								        NKLoginWebView.LoginFailed();
									}
								}
							});
						}
						finally
						{
							client.getConnectionManager().shutdown();
						}

						return null;
					}

					// Reads line by line and adds "\n" after each, so "\r\n" endings become "\n"
					// and the result always ends with a newline; bytes are decoded with the
					// platform default charset.
					public String convertToString(InputStream is) throws IOException
					{
						StringBuffer sb = new StringBuffer();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

						String line;
						// An IOException mid-stream reaches the caller, which reports a login
						// failure instead of loading a truncated page.
						while((line = bufferedReader.readLine()) != null)
						{
							sb.append(line + "\n");
						}

						return sb.toString();
					}
				};
				// Runs doInBackground on a background thread; the callbacks it posts run on the UI
				// thread.
				checkURL.execute();
			}
		});
	}

	/**
	 * The script is loaded as a javascript: URL, so "alert(1)" becomes "javascript:alert(1)" and
	 * runs in the current page.
	 */
	public void injectJavascript(final String _script)
	{
		//Inject the specified javascript into the current webpage.
		//Build this on the UI thread.
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
		        m_WebView.loadUrl("javascript:" + _script);
			}
		});
	}

	/**
	 * Fades the webview container from 0 to 1 opacity over 100 ms, hides the native view, then
	 * drops the spinner layer and focuses the webview.
	 */
	public void show()
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				//Hide the progress spinner.
				m_progBar.setVisibility(View.GONE);

				//Show the webview and hide the native view.
				m_WebviewContainer.setVisibility(View.VISIBLE);
				m_Activity.setNativeViewVisible(false);

				//Animate.
				final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
				alpha.setDuration(100);

				alpha.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation) 
					{
				        // The null check lets a repeated show skip removing a spinner that is
				        // already gone.
				        if (m_SpinnerContainer!=null)
				        {
				        	m_SpinnerContainer.setVisibility(View.GONE);
				        	
				        	((ViewGroup)m_SpinnerContainer.getParent()).removeView(m_SpinnerContainer);
				        	m_SpinnerContainer = null;
				        }

						//Give the webview focus.
				        m_WebView.requestFocus();
				        m_WebView.setFocusableInTouchMode(true);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationStart(Animation animation) {}
					
				});
						
				m_WebviewContainer.startAnimation(alpha);
			}
		});
	}
	
	/**
	 * Stops loading, hides the webview, shows the native view and slides the container off screen;
	 * removal, re-enabling input and DidHide wait for the animation to end.
	 */
	public void hide()
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			// The checks below return early when already hiding or when showWithQuery has not
			// built the webview yet.
			@Override
			public void run() 
			{
				//Is it already hiding.
				if (m_bHidden)
					return;

				//Nothing to hide if the webview was never created.
				if (m_WebView==null)
					return;

				//Set this to hidden.
				m_bHidden = true;

				//Stop the webview from loading anymore.
				m_WebView.stopLoading();

				//Hide the webview.
				m_WebView.setVisibility(View.INVISIBLE);

				//Show the native view again.
				m_Activity.setNativeViewVisible(true);

				//Animate taking the container view off the screen.	
				AnimationSet aset = new AnimationSet(true);
				aset.setDuration(200);
				aset.setFillAfter(true);
				aset.setInterpolator(new AccelerateDecelerateInterpolator());
				// Moves from 0 down to m_iHeight, so the whole container slides off the bottom of
				// the screen.
				aset.addAnimation(new TranslateAnimation(0.0f, 0.0f, 0.0f, m_iHeight));

				aset.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						//Remove the view and reset the interface.
				        if (m_WebviewContainer!=null)
				        {
				        	// cancel(false) doesn't interrupt a running request, but the
				        	// isCancelled checks make its posted results do nothing.
				        	checkURL.cancel(false);
				        	
				        	//Clean up.
							m_WebviewContainer.setVisibility(View.GONE);
				        	((ViewGroup)m_Container.getParent()).removeView(m_Container);

				        	//Enable input again.
							m_Activity.setInputDisabled(false);

				            //Tell the native code the webview has been hidden and removed.
							NKLoginWebView.DidHide();

							// The decor view is redrawn and laid out again after the container
							// leaves.
							m_Activity.getWindow().getDecorView().invalidate();
							m_Activity.getWindow().getDecorView().requestLayout();
						}
				    }
				    @Override
				    public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationStart(Animation animation) {}				
				});
				// The fullscreen flags below are applied while the slide-out animation is running.
				m_Container.startAnimation(aset);		

		        if (MainActivity.bSupportFullScreenSwitch)
		        {
					//Return to fullscreen.
		        	m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		        	m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        	m_Activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		        }

			}
		});
	}
	
	/**
	 * Webview that redraws itself all the time and uses the back key to step back through page
	 * history or close the login.
	 */
	private static class MyWebView extends WebView
	{
		public MyWebView(Context context)
		{
			super(context);
		}
		
	    @Override
	    protected void onDraw(Canvas canvas)
	    {
	        super.onDraw(canvas);
	        // Invalidating after every draw schedules the next draw, so the webview redraws
	        // continuously.
	        invalidate();
	    }

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
	        return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					// Back steps back through page history; with no history left it asks native
					// code to close, and the key is always consumed.
					if (canGoBack())
						goBack();
					else
						NKLoginWebView.ManualClose();
				return true;
			}

	        return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Layer shown while the page loads; on it the back key always calls ManualClose and is
	 * consumed.
	 */
	private static class LoadingView extends RelativeLayout
	{
		public LoadingView(Context context)
		{
			super(context);
		}


		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
	        return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					ManualClose();
				return true;
			}

	        return super.onKeyUp(keyCode, event);
		}
	}

}
