/*
 * Shows standard keys (tab, caps, shift, escape, control, windows, delete, alt, backspace, return,
 * space and arrows) that send a separate key-down and key-up, so a key can be held. A single touch
 * listener drives everything: on touch down it sends the down code, on release it sends the up
 * code, then it recolours the key and refocuses the root view. Shift, Control and Alt latch: the
 * first tap sends a down and keeps the key held, and the second tap sends the up that releases it.
 * Pressed state lives in the keyStatus tag and latched state in the keyToggled tag. onResume
 * installs a KeyboardListener on the root view and opens the soft keyboard through UiHelper.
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

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandReceiver;
import com.selsator.remoteinput.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardDefault extends Fragment implements CommandReceiver {

    int screenWidthDip, screenHeightDip;

    MobileApp app;

    View keyboardFragment;

    List<RelativeLayout> keys = new ArrayList<>();
    /**
     * The modifier keys are a subset of keys; membership is tested by contains, which for views
     * compares identity.
     */
    List<RelativeLayout> modifierKeys = new ArrayList<>();

    Remote currentRemote;

    RelativeLayout keyTab, keyCaps, keyShift, keyEscape, keyControl, keyWindows, keyDelete, keyAlt, keyBackspace, keyReturn, keySpace, keyUp, keyDown, keyLeft, keyRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the host application to be a MobileApp.
        app = (MobileApp) getActivity().getApplication();

        // Inflate the layout for this fragment
        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_default, container, false);

        setupUI();

        // Requires the remote list to hold at least two entries, or get(1) throws.
        currentRemote = app.getRemotes().getRemotesList().get(1);

        return keyboardFragment;
    }

    private void setupUI() {
        keyTab = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardTab);
        keyCaps = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCaps);
        keyShift = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShift);
        keyEscape = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardEscape);
        keyControl = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardControl);
        keyWindows = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardWindows);
        keyDelete = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardDelete);
        keyAlt = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardAlt);
        keyBackspace = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardBackspace);
        keyReturn = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardReturn);
        keySpace = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardSpace);

        keyUp = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardUp);
        keyDown = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardDown);
        keyLeft = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardLeft);
        keyRight = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardRight);

        // Both lists are cleared so a recreated view does not keep references to the previous
        // layout's keys.
        keys.clear();
        modifierKeys.clear();
        keys.add(keyTab);
        keys.add(keyCaps);
        keys.add(keyShift);
        keys.add(keyEscape);
        keys.add(keyControl);
        keys.add(keyWindows);
        keys.add(keyDelete);
        keys.add(keyAlt);
        keys.add(keyBackspace);
        keys.add(keyReturn);
        keys.add(keySpace);
        keys.add(keyUp);
        keys.add(keyDown);
        keys.add(keyLeft);
        keys.add(keyRight);

        modifierKeys.add(keyShift);
        modifierKeys.add(keyControl);
        modifierKeys.add(keyAlt);

        // Returns true, so the view consumes the whole gesture and no click is fired; all down and
        // up codes are sent from here.
        View.OnTouchListener onKeyTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onKeyDown(v);
                        break;
                    case MotionEvent.ACTION_UP:
                    // A cancelled gesture counts as a release, so a non-modifier key is not left
                    // down on the remote side.
                    case MotionEvent.ACTION_CANCEL:
                        onKeyUp(v);
                        break;
                }
                colorizeKey(v);
                requestViewFocus(getView());
                return true;
            }
        };

        for (RelativeLayout key : keys) {
            key.setOnTouchListener(onKeyTouch);
        }

    }

    /**
     * For Shift the first tap sets keyToggled from absent to true and the second from true to
     * false. A down code is sent on both taps, so a latched modifier gets two downs and one up.
     */
    private void onKeyDown(View key) {
        key.setTag(R.id.keyStatus, true);
        KeyboardListener.sendKeyCodeDown(getKeyCode(key), app, this);

        if (isModifierKey(key)) {
            if (isActiveModifierKey(key)) {
                key.setTag(R.id.keyToggled, false);
            } else {
                key.setTag(R.id.keyToggled, true);
            }
        }
    }

    /**
     * Skipped while a modifier is latched, so lifting the finger after the first tap leaves it
     * pressed and coloured. After the second tap keyToggled is false, so this branch clears the
     * status and sends the up.
     */
    private void onKeyUp(View key) {
        if (!isActiveModifierKey(key)) {
            // not a modifier key or the modifier is not active
            key.setTag(R.id.keyStatus, false);
            KeyboardListener.sendKeyCodeUp(getKeyCode(key), app, this);
        }
    }

    /**
     * Returns 0 for any id not listed; the arrow keys map to the DPAD codes.
     */
    private int getKeyCode(View key) {
        int keyCode = 0;
        switch (key.getId()) {
            case R.id.keyboardTab:
                keyCode = KeyEvent.KEYCODE_TAB;
                break;
            case R.id.keyboardCaps:
                keyCode = KeyEvent.KEYCODE_CAPS_LOCK;
                break;
            case R.id.keyboardShift:
                keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
                break;
            case R.id.keyboardEscape:
                keyCode = KeyEvent.KEYCODE_ESCAPE;
                break;
            case R.id.keyboardControl:
                keyCode = KeyEvent.KEYCODE_CTRL_LEFT;
                break;
            case R.id.keyboardWindows:
                keyCode = KeyEvent.KEYCODE_WINDOW;
                break;
            case R.id.keyboardDelete:
                keyCode = KeyEvent.KEYCODE_FORWARD_DEL;
                break;
            case R.id.keyboardAlt:
                keyCode = KeyEvent.KEYCODE_ALT_LEFT;
                break;
            case R.id.keyboardBackspace:
                keyCode = KeyEvent.KEYCODE_DEL;
                break;
            case R.id.keyboardReturn:
                keyCode = KeyEvent.KEYCODE_ENTER;
                break;
            case R.id.keyboardSpace:
                keyCode = KeyEvent.KEYCODE_SPACE;
                break;
            case R.id.keyboardUp:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case R.id.keyboardDown:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case R.id.keyboardLeft:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case R.id.keyboardRight:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
        }
        return keyCode;
    }

    /**
     * A pressed modifier gets theme_accent, any other pressed key theme_default, and a released
     * key theme_light. There is no exception handling here, so the background must be a
     * GradientDrawable.
     */
    private void colorizeKey(View key) {
        Object keyStatusValue = key.getTag(R.id.keyStatus);
        boolean keyPressed;
        if (keyStatusValue != null) {
            keyPressed = (boolean) keyStatusValue;
        } else {
            keyPressed = false;
        }

        if (keyPressed) {
            if (isModifierKey(key)) {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_accent));
            } else {
                ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_default));
            }
        } else {
            ((GradientDrawable) key.getBackground()).setColor(getResources().getColor(R.color.theme_light));
        }
    }

    private boolean isModifierKey(View key) {
        return modifierKeys.contains(key);
    }

    /**
     * True only for a modifier whose keyToggled tag is true; a missing tag counts as not latched.
     */
    private boolean isActiveModifierKey(View key) {
        boolean isActive = false;
        if (isModifierKey(key)) {
            Object keyToggledValue = key.getTag(R.id.keyToggled);
            if (keyToggledValue != null) {
                isActive = (boolean) keyToggledValue;
            }
        }
        return isActive;
    }

    /**
     * Requires a non-null getView(); each resume replaces the previous listener with a new one.
     */
    private void setupKeyEventListener() {
        requestViewFocus(getView());

        View.OnKeyListener keyboardListener = new KeyboardListener(app);

        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // Without this line requestFocus fails in touch mode.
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

        setupKeyEventListener();

        // Runs after the listener is installed and the root view is focused.
        UiHelper.showKeyboard(getActivity());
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
        // Returns false for every command, so incoming commands are not handled here.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean successful) {
        KeyboardListener.commandSent(command, successful, app);
    }
}
