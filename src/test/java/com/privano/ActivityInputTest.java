/*
 * Checks how MainActivity passes touches, mouse hover, keys and soft-keyboard text to Engine,
 * comparing the recorded calls as strings. Each test starts from Host.start, which also creates
 * the surface, and then clears Engine's record so that launch-time calls are not counted. The
 * event helper builds events whose pointer ids and coordinates follow from the pointer index,
 * which is how the expected strings tell pointers apart.
 */
package com.privano;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import engine.Engine;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityInputTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        activity = Host.start();
        Engine.clear();
    }

    @Test
    public void touchesAndHoverCarryPointerIdsUntilInputIsDisabled()
    {
        View view = Host.view(activity);
        // Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP refer to
        // the second pointer, id 6.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        for (int[] e : new int[][] { { ACTION_DOWN, 1 }, { ACTION_POINTER_DOWN | second, 2 }, { ACTION_MOVE, 2 }, { ACTION_POINTER_UP | second, 2 },
                { ACTION_UP, 1 }, { ACTION_CANCEL, 1 } })
            view.dispatchTouchEvent(event(e[0], e[1]));
        MotionEvent hover = event(ACTION_HOVER_MOVE, 1);
        // Marking the event as coming from the mouse makes the generic-motion path treat it as
        // hover.
        hover.setSource(InputDevice.SOURCE_MOUSE);
        view.dispatchGenericMotionEvent(hover);
        // Each pointer is reported on its own as (x, y, id). The move reports both pointers as
        // held with false, POINTER_UP ends only id 6, and hover appears as Held with true. The
        // common prefix is stripped to keep the expected text short.
        assertEquals("[Started(5.0, 0.0, 5), Started(6.0, 1.0, 6), Held(5.0, 0.0, 5, false), Held(6.0, 1.0, 6, false), Ended(6.0, 1.0, 6), "
                + "Ended(5.0, 0.0, 5), Cancelled(5.0, 0.0, 5), Held(5.0, 0.0, 5, true)]", Host.calls().replace("nativeTouch", ""));

        activity.setInputDisabled(true);
        view.dispatchTouchEvent(event(ACTION_DOWN, 1));
        view.dispatchGenericMotionEvent(hover);
        // Eight is the count already asserted, so with input disabled neither the new down nor the
        // hover reaches the engine.
        assertEquals(8, Engine.calls().size());
    }

    @Test
    public void keysReachNativeKeyDownOnlyWhenAllowed() throws Exception
    {
        // Sent before native key-down is allowed, this A yields only nativeInputKeyDown(29, 97):
        // keycode 29 with character 97. Once allowed, each down also yields nativeKeyDown, DEL
        // adds nativeBackSpace, and releasing BACK yields nativeBackPressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.setAllowNativeKeyDown(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[nativeInputKeyDown(29, 97), nativeInputKeyDown(29, 97), nativeKeyDown(29, 97), nativeInputKeyDown(67, 0), "
                + "nativeKeyDown(67, 0), nativeBackSpace(), nativeInputKeyUp(29, 97), nativeBackPressed()]", Host.calls());
        Engine.clear();
        activity.onBackPressed();
        // await waits for the call, which arrives on a thread named "Thread-…", not the main
        // thread.
        assertTrue(Engine.await("nativeBackPressed").thread.startsWith("Thread-"));
    }

    @Test
    public void textEntryFiltersTypedTextAndReportsDoneAndBack() throws Exception
    {
        CustomEditText edit = activity.mTextInputWidget;
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        activity.ShowKeyboard(true);
        // Showing the keyboard goes through the main looper, so focus and soft-input state are
        // checked only after idling.
        Host.idle();
        assertTrue(edit.hasFocus() && shadowOf(imm).isSoftInputVisible());

        // Committed while native key-down is off, "hi" leaves no engine call and does not appear
        // in the final text.
        edit.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        activity.setAllowNativeKeyDown(true);
        edit.SetMaxChars(4);
        edit.SetAllowedChars("0123456789");
        // The filter drops 'a' and the limit keeps four characters: "12a345" becomes "12345" and
        // then "1234".
        edit.onCreateInputConnection(new EditorInfo()).commitText("12a345", 1);
        assertEquals("1234", edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        // DONE and GO each produce nativeKeyDown(0, 10) off the main thread, so this polls for up
        // to 5 s.
        for (long end = System.currentTimeMillis() + 5000; Engine.calls("nativeKeyDown").size() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertTrue(Engine.calls("nativeKeyDown").get(1).thread.startsWith("Thread-"));
        assertEquals("[nativeInputTextChanged(1234), nativeKeyDown(0, 10), nativeKeyDown(0, 10)]", Host.calls());

        // Back before the IME reports the keyboard hidden exactly once.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Engine.calls("nativeKeyboardHidden").size());
        activity.ShowKeyboard(false);
        Host.idle();
        assertFalse(edit.hasFocus() || shadowOf(imm).isSoftInputVisible());
        // After hiding, the surface view is focusable again.
        assertTrue(Host.view(activity).isFocusable());
    }

    /** A touch with pointer ids 5, 6, ... at (5, 0), (6, 1), ... */
    private static MotionEvent event(int action, int pointers)
    {
        PointerProperties[] props = new PointerProperties[pointers];
        PointerCoords[] coords = new PointerCoords[pointers];
        for (int i = 0; i < pointers; i++)
        {
            props[i] = new PointerProperties();
            props[i].id = 5 + i;
            coords[i] = new PointerCoords();
            coords[i].x = 5 + i;
            coords[i].y = i;
        }
        // Arguments: down and event times 0, meta and button state 0, x/y precision 1, device 0,
        // edge flags 0, touchscreen source, flags 0.
        return obtain(0, 0, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
