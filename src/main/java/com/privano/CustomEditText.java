package com.privano;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Input field that receives soft-keyboard text on behalf of the view passed in as gl, and reports
 * changes, done, back and focus loss to the listener.
 */
public class CustomEditText extends EditText
{
	private static final String TAG = "PrivaNo-CustomEditText";
	/**
	 * Every new instance overwrites this, and the posted show-keyboard runnable always targets it,
	 * so with several instances the last one built gets the keyboard.
	 */
	private static CustomEditText s_EditText;

	/**
	 * Gates listener.textChanged. startInvisibleEdit sets it before clearing the text, so the
	 * listener receives the empty string, while endInvisibleEdit clears it first, so the final
	 * clear is not reported.
	 */
	public boolean sendTextChangedCallbacks = false; // True while editing text
	private String allowedChars;
	private int maxChars = 0;
	private View androidView; // Reference to the original view so we can switch focus

	interface CustomEditTextListener
	{
		public void textChanged(String text); // Called whenever text is changed
		public void textDone(); // Called when user hits return/enter
		public void keyboardHidden();
		public void lostFocus();
	}

	private CustomEditTextListener listener = null;

	public CustomEditText(Context context, View gl)
	{
		super(context);

		s_EditText = this;

		// Handle losing focus from this edit text (mainly by touching off of it)
		setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Log.d(TAG, "got the focus");
					setImeVisibility(true); // Set IME visible now we have focus
				}
				else
				{
					Log.d(TAG, "lost the focus");
					setImeVisibility(false); // Hide IME now we have lost focus
					// SetListener must have been called before focus can be lost.
					listener.lostFocus();
				}
			}
		});

		androidView = gl;

		// Switch to using invisible edittext field instead of native edit boxes
		setFocusable(false); // Dont steal focus
		setFocusableInTouchMode(false); // Need this off initially so meta data doesn't cause us to put up keyboard
		watchEditText();

		s_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		   @Override
		   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		    Log.d(TAG, "OnEditorActionListener(): "+actionId);

		     if (actionId == EditorInfo.IME_ACTION_DONE) {
		      Log.d(TAG, "OnEditorActionListener(): EditorInfo.IME_ACTION_DONE");
		      listener.textDone();
		     }
		     else if (actionId == EditorInfo.IME_ACTION_GO) {
		      Log.d(TAG, "OnEditorActionListener(): EditorInfo.IME_ACTION_GO (call text done)");
		      listener.textDone();
		     }
		     // Returning false lets the default editor-action handling still run after textDone.
		     return false;
		   }
		  });
	}

	public void SetMaxChars(int maxChars)
	{
		this.maxChars = maxChars;
	}

	public void SetAllowedChars(String allowedChars)
	{
		this.allowedChars = allowedChars;
	}

	public void SetListener(CustomEditTextListener listener)
	{
		this.listener = listener;
	}



	// Method that signals android to pop up / hide soft keyboard
	private void setImeVisibility(final boolean visible)
	{
		Log.d(TAG, "setImeVisibility(): "+visible);

		// Showing is posted so it runs after the current focus change completes, and hiding
		// cancels any pending show so a quick gain and loss does not leave the keyboard up.
		if (visible)
			post(mShowImeRunnable);
		else
		{
			removeCallbacks(mShowImeRunnable);

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}


	// Helper to show the IME later
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(s_EditText, 0);
			}
		}
	};




	// Start editing text - use edit box for input guts, but don't draw it
	void startInvisibleEdit()
	{
		Log.d(TAG, "startInvisibleEdit()");

		sendTextChangedCallbacks = true;

		// Setup edit text properties

		setImeOptions(configureEditorInfoIMEOptions());
		setInputType(configureEditorInfoInputTypes(0));

		// Start edit with no starting text
		setText("");

		// Steal focus and show keyboard
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The game view cannot take focus back by touch while editing; endInvisibleEdit restores
		// its focusability before giving up this view's.
		androidView.setFocusable(false);
		androidView.setFocusableInTouchMode(false);
		// Requesting focus on a view that already has it does not run the focus listener, so the
		// keyboard has to be shown directly here.
		if (hasFocus())
		{
			Log.d(TAG, "startInvisibleEdit(): TextEdit already has focus, just make sure keyboard is popped up");
			setImeVisibility(true);
		}
		else
		{
			requestFocus(); // Will end up popping up keyboard
		}
	}

	// Stop editing text
	public void endInvisibleEdit()
	{
		Log.d(TAG, "endInvisibleEdit()");

		// No more callbacks while not editing
		sendTextChangedCallbacks = false;

		setText("");

		// Release focus and hide keyboard
		androidView.setFocusable(true);
		androidView.setFocusableInTouchMode(true);
		// Making this view unfocusable while it holds focus can clear its focus, which runs the
		// focus listener and its lostFocus callback.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setImeVisibility(false);
	}

	void watchEditText()
	{
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Skipping here
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				Log.d(TAG, "afterTextChanged(), editable: "+editable);

				// Keep only allowedChars (when set) and at most maxChars (when above 0); the
				// replacement comes back here and is reported then.
				StringBuilder kept = new StringBuilder();
				for (char c : editable.toString().toCharArray())
					if ((allowedChars == null || allowedChars.isEmpty() || allowedChars.indexOf(c) >= 0) && (maxChars <= 0 || kept.length() < maxChars))
						kept.append(c);
				if (kept.length() < editable.length())
				{
					editable.replace(0, editable.length(), kept);
					return;
				}

				// Text changes are forwarded only during an edit and only when a listener is set.
				if (listener!=null && sendTextChangedCallbacks)
					listener.textChanged(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after)
			{
				// Skipping here
			}
		});
	}

	static int configureEditorInfoIMEOptions()
	{
		// Note that some of these flags are not supported on older versions

		int result = 0;
		if (Build.VERSION.SDK_INT >= 11)
		{
			// NO_EXTRACT_UI - Keeps the editbox 'invisible'
			// NO_FULLSCREEN - Makes sure we don't hide the edit box & lock vertical space
			result = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		}
		else // Lower versions can't handle these flags, do what we can
		{
			result = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		}

		// IME_ACTION_GO sits in the action bits, separate from the flag bits, so it combines with
		// them; the editor-action listener treats GO the same as DONE.
		result |= EditorInfo.IME_ACTION_GO;

		return result;
	}

	static int configureEditorInfoInputTypes(int current_options)
	{
		// Current options are ignored; always use text without suggestions
		return EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		Log.d(TAG, "onKeyPreIme(), event: "+event);

		// Back is handled only on the non-down event, so one press reports lostFocus and
		// keyboardHidden once; key-down events go to the default handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				Log.d(TAG, "onKeyPreIme(): KeyEvent.KEYCODE_BACK");

				// Tell android view to do anything if it has a handler
				dispatchKeyEvent(event);

				// We assume we just lost the focus:
				listener.lostFocus();
				// This assumes the keyboard was hidden also
				listener.keyboardHidden();

				// Returning false lets the back key continue to the IME as well.
				return false;
			}
		}

		// Other keys
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		// Always report as a text editor so the IME can attach
		return true;
	}
}
