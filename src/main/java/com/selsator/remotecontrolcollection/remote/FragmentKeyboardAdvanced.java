/*
 * Presents a panel of shortcut keys, twelve function keys and twelve C keys, and turns each tap
 * into one key code sent through KeyboardListener.sendKeyCodeClick. Touch events only track a
 * pressed flag in each view's keyStatus tag and repaint the key from it, while the click listener
 * does the sending. Whether the keyboardCustom section is shown is decided once in onCreateView
 * from showFullUi, so setShowFullUi must come before the view is built, or showAdvancedUi and
 * hideAdvancedUi must be called afterwards. On each resume the root view gets focus and a new
 * KeyboardListener for hardware key events, and send results are passed back to
 * KeyboardListener.commandSent.
 */
package com.selsator.remotecontrolcollection.remote;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardAdvanced extends Fragment implements CommandReceiver {

    MobileApp app;
    View keyboardFragment;
    Remote currentRemote;
    /**
     * Filled in setupUI with every key view so one loop can attach the shared listeners; it holds
     * views from the latest inflation only.
     */
    List<View> keys = new ArrayList<View>();

    RelativeLayout keyCopy;
    RelativeLayout keyPaste;
    RelativeLayout keySelectAll;
    RelativeLayout keyCut;
    RelativeLayout keyShowDesktop;
    RelativeLayout keyFullscreen;
    RelativeLayout keyZoomIn;
    RelativeLayout keyZoomOut;
    RelativeLayout keyClose;
    RelativeLayout keyShutdown;

    TextView F1;
    TextView F2;
    TextView F3;
    TextView F4;
    TextView F5;
    TextView F6;
    TextView F7;
    TextView F8;
    TextView F9;
    TextView F10;
    TextView F11;
    TextView F12;

    TextView C1;
    TextView C2;
    TextView C3;
    TextView C4;
    TextView C5;
    TextView C6;
    TextView C7;
    TextView C8;
    TextView C9;
    TextView C10;
    TextView C11;
    TextView C12;

    int screenWidthDip;
    int screenHeightDip;

    /**
     * Read only in onCreateView; false keeps the keyboardCustom section GONE when the view is
     * built.
     */
    private boolean showFullUi = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity's Application must be a MobileApp, or this cast throws
        // ClassCastException.
        app = (MobileApp) getActivity().getApplication();
        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_advanced, container, false);
        setupUI();

        // keyboardFragment must be inflated before this point, as both methods look up
        // keyboardCustom inside it.
        if (showFullUi) {
            showAdvancedUi();
        } else {
            hideAdvancedUi();
        }

        // Takes the second entry of the app's remote list; with fewer than two remotes get(1)
        // throws IndexOutOfBoundsException.
        this.currentRemote = app.getRemotes().getRemotesList().get(1);
        return keyboardFragment;
    }

    private void setupUI() {
        keyCopy = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCopy);
        keyPaste = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardPaste);
        keySelectAll = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardSelectAll);
        keyCut = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCut);
        keyShowDesktop = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShowDesktop);
        keyFullscreen = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardFullscreen);
        keyZoomIn = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardZoomIn);
        keyZoomOut = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardZoomOut);
        keyClose = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardClose);
        keyShutdown = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShutdown);

        F1 = (TextView) keyboardFragment.findViewById(R.id.keyboardF1);
        F2 = (TextView) keyboardFragment.findViewById(R.id.keyboardF2);
        F3 = (TextView) keyboardFragment.findViewById(R.id.keyboardF3);
        F4 = (TextView) keyboardFragment.findViewById(R.id.keyboardF4);
        F5 = (TextView) keyboardFragment.findViewById(R.id.keyboardF5);
        F6 = (TextView) keyboardFragment.findViewById(R.id.keyboardF6);
        F7 = (TextView) keyboardFragment.findViewById(R.id.keyboardF7);
        F8 = (TextView) keyboardFragment.findViewById(R.id.keyboardF8);
        F9 = (TextView) keyboardFragment.findViewById(R.id.keyboardF9);
        F10 = (TextView) keyboardFragment.findViewById(R.id.keyboardF10);
        F11 = (TextView) keyboardFragment.findViewById(R.id.keyboardF11);
        F12 = (TextView) keyboardFragment.findViewById(R.id.keyboardF12);

        C1 = (TextView) keyboardFragment.findViewById(R.id.keyboardC1);
        C2 = (TextView) keyboardFragment.findViewById(R.id.keyboardC2);
        C3 = (TextView) keyboardFragment.findViewById(R.id.keyboardC3);
        C4 = (TextView) keyboardFragment.findViewById(R.id.keyboardC4);
        C5 = (TextView) keyboardFragment.findViewById(R.id.keyboardC5);
        C6 = (TextView) keyboardFragment.findViewById(R.id.keyboardC6);
        C7 = (TextView) keyboardFragment.findViewById(R.id.keyboardC7);
        C8 = (TextView) keyboardFragment.findViewById(R.id.keyboardC8);
        C9 = (TextView) keyboardFragment.findViewById(R.id.keyboardC9);
        C10 = (TextView) keyboardFragment.findViewById(R.id.keyboardC10);
        C11 = (TextView) keyboardFragment.findViewById(R.id.keyboardC11);
        C12 = (TextView) keyboardFragment.findViewById(R.id.keyboardC12);

        // Cleared first because onCreateView runs again whenever the fragment's view is rebuilt,
        // and the field would otherwise keep the old views and collect duplicates.
        keys.clear();
        keys.add(keyCopy);
        keys.add(keyPaste);
        keys.add(keySelectAll);
        keys.add(keyCut);
        keys.add(keyShowDesktop);
        keys.add(keyFullscreen);
        keys.add(keyZoomIn);
        keys.add(keyZoomOut);
        keys.add(keyClose);
        keys.add(keyShutdown);

        keys.add(F1);
        keys.add(F2);
        keys.add(F3);
        keys.add(F4);
        keys.add(F5);
        keys.add(F6);
        keys.add(F7);
        keys.add(F8);
        keys.add(F9);
        keys.add(F10);
        keys.add(F11);
        keys.add(F12);

        keys.add(C1);
        keys.add(C2);
        keys.add(C3);
        keys.add(C4);
        keys.add(C5);
        keys.add(C6);
        keys.add(C7);
        keys.add(C8);
        keys.add(C9);
        keys.add(C10);
        keys.add(C11);
        keys.add(C12);

        // Shared by every key; it only records press state and colour, leaving the sending to the
        // click listener.
        View.OnTouchListener onKeyTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        onKeyDown(view);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onKeyUp(view);
                        break;
                }
                // Runs after the tag update so the colour matches the new state. Other actions,
                // such as MOVE, leave the tag as it is and just repaint it.
                colorizeKey(view);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs and fires onKeyClick on a tap; returning true would stop every key
                // from sending.
                return false;
            }
        };

        View.OnClickListener onKeyClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code comes from the view id; a view with no case in getKeyCode sends 0.
                KeyboardListener.sendKeyCodeClick(getKeyCode(view), app, FragmentKeyboardAdvanced.this);
                // Puts focus back on the root view, which carries the KeyboardListener set in
                // setupKeyEventListener, so hardware keys keep reaching it after a tap.
                requestViewFocus(getView());
            }
        };

        // Each of the 34 views gets both listeners; for a tap the touch listener sees DOWN and UP
        // before onClick runs.
        for (View key : keys) {
            key.setOnTouchListener(onKeyTouch);
            key.setOnClickListener(onKeyClick);
        }
    }

    /**
     * Works only after onCreateView, since it searches keyboardFragment for the keyboardCustom
     * view.
     */
    public void showAdvancedUi() {
        keyboardFragment.findViewById(R.id.keyboardCustom).setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so hiding also frees the section's space in the layout.
     */
    public void hideAdvancedUi() {
        keyboardFragment.findViewById(R.id.keyboardCustom).setVisibility(View.GONE);
    }

    /**
     * Sets the flag that colorizeKey reads; it is set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL, so a cancelled touch does not leave a key coloured as pressed.
     */
    private void onKeyDown(View key) {
        key.setTag(R.id.keyStatus, true);
    }

    private void onKeyUp(View key) {
        key.setTag(R.id.keyStatus, false);
    }

    /**
     * Maps a key's view id to the code sent for it, with 0 for an id not listed. Function keys use
     * the platform KeyEvent codes, so keyboardF5 gives KEYCODE_F5, and keyboardFullscreen shares
     * KEYCODE_F11 with the F11 key. The other shortcut keys take fixed values from 201 to 209, and
     * C1 to C12 run in order from 221 to 232, so keyboardC3 gives 223.
     */
    private int getKeyCode(View key) {
        int keyCode = 0;
        switch (key.getId()) {
            case R.id.keyboardCopy:
                keyCode = 201;
                break;
            case R.id.keyboardSelectAll:
                keyCode = 203;
                break;
            case R.id.keyboardShowDesktop:
                keyCode = 205;
                break;
            case R.id.keyboardZoomIn:
                keyCode = 206;
                break;
            case R.id.keyboardClose:
                keyCode = 208;
                break;
            case R.id.keyboardPaste:
                keyCode = 202;
                break;
            case R.id.keyboardCut:
                keyCode = 204;
                break;
            case R.id.keyboardFullscreen:
                keyCode = KeyEvent.KEYCODE_F11;
                break;
            case R.id.keyboardZoomOut:
                keyCode = 207;
                break;
            case R.id.keyboardShutdown:
                keyCode = 209;
                break;
            case R.id.keyboardF1:
                keyCode = KeyEvent.KEYCODE_F1;
                break;
            case R.id.keyboardF2:
                keyCode = KeyEvent.KEYCODE_F2;
                break;
            case R.id.keyboardF3:
                keyCode = KeyEvent.KEYCODE_F3;
                break;
            case R.id.keyboardF4:
                keyCode = KeyEvent.KEYCODE_F4;
                break;
            case R.id.keyboardF5:
                keyCode = KeyEvent.KEYCODE_F5;
                break;
            case R.id.keyboardF6:
                keyCode = KeyEvent.KEYCODE_F6;
                break;
            case R.id.keyboardF7:
                keyCode = KeyEvent.KEYCODE_F7;
                break;
            case R.id.keyboardF8:
                keyCode = KeyEvent.KEYCODE_F8;
                break;
            case R.id.keyboardF9:
                keyCode = KeyEvent.KEYCODE_F9;
                break;
            case R.id.keyboardF10:
                keyCode = KeyEvent.KEYCODE_F10;
                break;
            case R.id.keyboardF11:
                keyCode = KeyEvent.KEYCODE_F11;
                break;
            case R.id.keyboardF12:
                keyCode = KeyEvent.KEYCODE_F12;
                break;

            case R.id.keyboardC1:
                keyCode = 221;
                break;
            case R.id.keyboardC2:
                keyCode = 222;
                break;
            case R.id.keyboardC3:
                keyCode = 223;
                break;
            case R.id.keyboardC4:
                keyCode = 224;
                break;
            case R.id.keyboardC5:
                keyCode = 225;
                break;
            case R.id.keyboardC6:
                keyCode = 226;
                break;
            case R.id.keyboardC7:
                keyCode = 227;
                break;
            case R.id.keyboardC8:
                keyCode = 228;
                break;
            case R.id.keyboardC9:
                keyCode = 229;
                break;
            case R.id.keyboardC10:
                keyCode = 230;
                break;
            case R.id.keyboardC11:
                keyCode = 231;
                break;
            case R.id.keyboardC12:
                keyCode = 232;
                break;
        }
        return keyCode;
    }

    /**
     * Paints a pressed key with theme_default and a released one with theme_light, changing the
     * existing background drawable in place.
     */
    private void colorizeKey(View key) {
        // Any exception, such as a background that is not a GradientDrawable, is caught and
        // ignored, and the key keeps its colour.
        try {
            Object tag  = key.getTag(R.id.keyStatus);
            // A key never touched has no tag, which counts as released.
            boolean keyStatus = (tag != null) ? (boolean) tag : false;
            if (keyStatus) {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_default));
            } else {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_light));
            }
        } catch (Exception e) { }
    }

    /**
     * Needs getView to be non-null, so it runs from onResume after onCreateView; each resume sets
     * a fresh KeyboardListener, replacing the one from before.
     */
    private void setupKeyEventListener() {
        requestViewFocus(getView());
        View.OnKeyListener keyboardListener = new KeyboardListener(app);
        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // In touch mode a view must be focusable in touch mode before requestFocus can give it
        // focus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores focus and the key listener each time the fragment comes back to the front.
        setupKeyEventListener();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Handles no incoming commands, reporting each as not consumed.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Hands each sent command and its result to KeyboardListener, the same path the default
        // keyboard fragment uses.
        KeyboardListener.commandSent(command, success, app);
    }

    public boolean getShowFullUi() {
        return showFullUi;
    }

    /**
     * Only stores the flag; it is applied at the next onCreateView, and a view that already exists
     * needs showAdvancedUi or hideAdvancedUi.
     */
    public void setShowFullUi(boolean showFullUi) {
        this.showFullUi = showFullUi;
    }

}
