/*
 * Shows a panel of shortcut, function (F1–F12) and custom (C1–C12) keys, each sent to the remote
 * side as a single click. setupUI collects all 34 key views and gives each the same touch and
 * click listeners. The touch listener records the pressed state in the view's keyStatus tag and
 * recolours the key from it. The click listener maps the view id to a key code and hands it to
 * KeyboardListener.sendKeyCodeClick with this fragment as receiver, so the result comes back
 * through onCommandSent. onResume focuses the root view and installs a KeyboardListener on it, so
 * key events that reach the root view are handled too.
 */
package com.selsator.remoteinput.remote;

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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardAdvanced extends Fragment implements CommandReceiver {

    int screenWidthDip, screenHeightDip;

    MobileApp app;

    View keyboardFragment;

    /**
     * Holds every key view so both listeners can be attached in one loop; the order is not used
     * anywhere else.
     */
    List<View> keys = new ArrayList<>();

    Remote currentRemote;

    RelativeLayout keyCopy, keyPaste, keySelectAll, keyCut, keyShowDesktop, keyFullscreen, keyZoomIn, keyZoomOut, keyClose, keyShutdown;

    TextView F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12;
    TextView C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, C12;

    /**
     * Read only in onCreateView, so setShowFullUi must be called before the view is created to
     * take effect; a later change needs showAdvancedUi or hideAdvancedUi to update a view that
     * already exists.
     */
    private boolean showFullUi = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the host application to be a MobileApp, otherwise the cast throws
        // ClassCastException.
        app = (MobileApp) getActivity().getApplication();

        // Inflate the layout for this fragment
        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_advanced, container, false);

        setupUI();

        // Runs after inflation because both methods look up the custom row inside
        // keyboardFragment.
        if (showFullUi) {
            showAdvancedUi();
        } else {
            hideAdvancedUi();
        }

        // Requires the remote list to hold at least two entries; index 1 on a shorter list throws
        // IndexOutOfBoundsException.
        currentRemote = app.getRemotes().getRemotesList().get(1);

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

        // onCreateView can run again when the fragment's view is recreated; clearing first stops
        // views from the old layout from piling up next to the new ones.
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

        // Returns false so the event still reaches the view's default handling, which fires the
        // OnClickListener on release; returning true here would stop every click from being sent.
        View.OnTouchListener onKeyTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onKeyDown(v);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onKeyUp(v);
                        break;
                }
                // Runs for every action, including moves; those leave the tag unchanged, so the
                // colour stays as it was.
                colorizeKey(v);
                return false;
            }
        };
        View.OnClickListener onKeyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one click per tap; the fragment is passed as the receiver so the outcome
                // arrives in onCommandSent.
                KeyboardListener.sendKeyCodeClick(getKeyCode(v), app, FragmentKeyboardAdvanced.this);
                // Puts focus back on the root view, which carries the KeyboardListener installed
                // in onResume.
                requestViewFocus(getView());
            }
        };

        for (View key : keys) {
            key.setOnTouchListener(onKeyTouch);
            key.setOnClickListener(onKeyClick);
        }

    }

    /**
     * Needs keyboardFragment, so only works once onCreateView has run.
     */
    public void showAdvancedUi() {
        View customKeyboardLayout = keyboardFragment.findViewById(R.id.keyboardCustom);
        customKeyboardLayout.setVisibility(View.VISIBLE);
    }

    public void hideAdvancedUi() {
        View customKeyboardLayout = keyboardFragment.findViewById(R.id.keyboardCustom);
        // GONE also removes the row from layout, so it takes no space, unlike INVISIBLE.
        customKeyboardLayout.setVisibility(View.GONE);
    }

    private void onKeyDown(View key) {
        // Stores a Boolean under keyStatus; colorizeKey reads it back and treats a missing tag as
        // not pressed.
        key.setTag(R.id.keyStatus, true);
    }

    private void onKeyUp(View key) {
        key.setTag(R.id.keyStatus, false);
    }

    /**
     * Maps a view id to the code that is sent, with 0 for any id not listed. Both
     * keyboardFullscreen and keyboardF11 give KeyEvent.KEYCODE_F11, so the two buttons send the
     * same code.
     */
    private int getKeyCode(View key) {
        int keyCode = 0;
        switch (key.getId()) {
            case R.id.keyboardCopy:
                keyCode = KeyboardListener.KEYCODE_COPY;
                break;
            case R.id.keyboardPaste:
                keyCode = KeyboardListener.KEYCODE_PASTE;
                break;
            case R.id.keyboardSelectAll:
                keyCode = KeyboardListener.KEYCODE_SELECT_ALL;
                break;

            case R.id.keyboardCut:
                keyCode = KeyboardListener.KEYCODE_CUT;
                break;

            case R.id.keyboardShowDesktop:
                keyCode = KeyboardListener.KEYCODE_SHOW_DESKTOP;
                break;
            case R.id.keyboardFullscreen:
                keyCode = KeyEvent.KEYCODE_F11;
                break;
            case R.id.keyboardZoomIn:
                keyCode = KeyboardListener.KEYCODE_ZOOM_IN;
                break;
            case R.id.keyboardZoomOut:
                keyCode = KeyboardListener.KEYCODE_ZOOM_OUT;
                break;
            case R.id.keyboardClose:
                keyCode = KeyboardListener.KEYCODE_CLOSE;
                break;
            case R.id.keyboardShutdown:
                keyCode = KeyboardListener.KEYCODE_SHUTDOWN;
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
                keyCode = KeyboardListener.KEYCODE_C1;
                break;
            case R.id.keyboardC2:
                keyCode = KeyboardListener.KEYCODE_C2;
                break;
            case R.id.keyboardC3:
                keyCode = KeyboardListener.KEYCODE_C3;
                break;
            case R.id.keyboardC4:
                keyCode = KeyboardListener.KEYCODE_C4;
                break;
            case R.id.keyboardC5:
                keyCode = KeyboardListener.KEYCODE_C5;
                break;
            case R.id.keyboardC6:
                keyCode = KeyboardListener.KEYCODE_C6;
                break;
            case R.id.keyboardC7:
                keyCode = KeyboardListener.KEYCODE_C7;
                break;
            case R.id.keyboardC8:
                keyCode = KeyboardListener.KEYCODE_C8;
                break;
            case R.id.keyboardC9:
                keyCode = KeyboardListener.KEYCODE_C9;
                break;
            case R.id.keyboardC10:
                keyCode = KeyboardListener.KEYCODE_C10;
                break;
            case R.id.keyboardC11:
                keyCode = KeyboardListener.KEYCODE_C11;
                break;
            case R.id.keyboardC12:
                keyCode = KeyboardListener.KEYCODE_C12;
                break;
        }
        return keyCode;
    }

    /**
     * Pressed keys get theme_default and released keys theme_light. The background must be a
     * GradientDrawable; any exception, such as a ClassCastException for another drawable type or
     * getResources failing while detached, is swallowed and leaves the colour unchanged.
     */
    private void colorizeKey(View key) {
        try {
            Object keyStatusValue = key.getTag(R.id.keyStatus);
            boolean keyPressed;
            if (keyStatusValue != null) {
                keyPressed = (boolean) keyStatusValue;
            } else {
                keyPressed = false;
            }

            if (keyPressed) {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_default));
            } else {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_light));
            }
        } catch (Exception e) {
            // Don't care
        }

    }

    /**
     * Requires getView() to be non-null, which holds in onResume. Each resume installs a new
     * KeyboardListener that replaces the previous one on the view.
     */
    private void setupKeyEventListener() {
        requestViewFocus(getView());

        View.OnKeyListener keyboardListener = new KeyboardListener(app);

        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // In touch mode a view that is not focusable in touch mode cannot take focus, so
        // requestFocus would fail without this line.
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

        // Runs on every resume so the root view regains focus and key listening after the fragment
        // returns to the foreground.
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
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean successful) {
        KeyboardListener.commandSent(command, successful, app);
    }

    /**
     * Reports the flag only; it does not say whether the custom row is visible right now.
     */
    public boolean getShowFullUi() {
        return showFullUi;
    }

    public void setShowFullUi(boolean showFullUi) {
        this.showFullUi = showFullUi;
    }

}
