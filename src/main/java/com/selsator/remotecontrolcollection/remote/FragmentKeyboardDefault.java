/*
 * Presents fifteen editing, modifier and arrow keys and sends a key-down code when a key is
 * touched and a key-up code when it is released, both through KeyboardListener. Shift, Control and
 * Alt latch: their keyToggled tag flips on each press, and while it is set the release is ignored,
 * so the key stays held on the remote side until the next tap. Each touch event updates keyStatus,
 * repaints the key and puts focus back on the root view. On resume the root view gets focus and a
 * new KeyboardListener, UiHelper.showKeyboard is called, and send results go to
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

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardDefault extends Fragment implements CommandReceiver {

    MobileApp app;
    View keyboardFragment;
    Remote currentRemote;
    /**
     * Every key view, used to attach the touch listener; cleared before refilling in setupUI so a
     * rebuilt view does not add duplicates.
     */
    List<RelativeLayout> keys = new ArrayList<RelativeLayout>();
    /**
     * The subset of keys that latch; isModifierKey checks membership, which for views compares by
     * identity.
     */
    List<RelativeLayout> modifierKeys = new ArrayList<RelativeLayout>();

    RelativeLayout keyTab;
    RelativeLayout keyCaps;
    RelativeLayout keyShift;
    RelativeLayout keyEscape;
    RelativeLayout keyControl;
    RelativeLayout keyWindows;
    RelativeLayout keyDelete;
    RelativeLayout keyAlt;
    RelativeLayout keyBackspace;
    RelativeLayout keyReturn;
    RelativeLayout keySpace;
    RelativeLayout keyUp;
    RelativeLayout keyDown;
    RelativeLayout keyLeft;
    RelativeLayout keyRight;

    int screenWidthDip;
    int screenHeightDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_default, container, false);
        setupUI();

        // Needs at least two remotes in the app's list, or get(1) throws
        // IndexOutOfBoundsException.
        this.currentRemote = app.getRemotes().getRemotesList().get(1);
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

        View.OnTouchListener onKeyUpDownListener = new View.OnTouchListener() {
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
                colorizeKey(view);
                // Focus returns to the root view on every event so its KeyboardListener keeps
                // receiving hardware keys.
                requestViewFocus(getView());
                // Consuming every event means no click is generated; the key codes are sent
                // directly by onKeyDown and onKeyUp instead.
                return true;
            }
        };

        for (RelativeLayout key : keys) {
            key.setOnTouchListener(onKeyUpDownListener);
        }
    }

    /**
     * Always marks the key pressed and sends its down code, even for a modifier being unlatched.
     * For Shift, the first tap flips keyToggled from unset to true and onKeyUp then does nothing,
     * leaving it held; the second tap sends another down code, flips keyToggled to false, and the
     * following release sends the up code.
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
     * Skipped for a latched modifier, so neither the colour nor the remote key is released; for
     * other keys it clears keyStatus and sends the up code.
     */
    private void onKeyUp(View key) {
        if (!isActiveModifierKey(key)) {
            key.setTag(R.id.keyStatus, false);
            KeyboardListener.sendKeyCodeUp(getKeyCode(key), app, this);
        }
    }

    /**
     * Maps each view id to a platform KeyEvent code, with 0 for an id not listed. Backspace uses
     * KEYCODE_DEL and Delete uses KEYCODE_FORWARD_DEL, and the left-hand variants are sent for
     * Shift, Control and Alt.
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
     * Pressed modifiers use theme_accent, so a latched one stands apart from a pressed plain key
     * in theme_default; released keys use theme_light.
     */
    private void colorizeKey(View key) {
        Object tag  = key.getTag(R.id.keyStatus);
        // No tag yet means the key has never been touched and is drawn released.
        boolean keyStatus = (tag != null) ? (boolean) tag : false;
        if (keyStatus) {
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
        return (modifierKeys.contains(key));
    }

    /**
     * True only for a modifier whose keyToggled tag is true; a non-modifier or an untouched
     * modifier gives false.
     */
    private boolean isActiveModifierKey(View key) {
        boolean isActiveModifierKey = false;
        if (isModifierKey(key)) {
            Object tag = key.getTag(R.id.keyToggled);
             isActiveModifierKey = (tag != null) ? (boolean) tag : false;
        }
        return isActiveModifierKey;
    }

    /**
     * Needs the view from onCreateView, so it runs from onResume; each call replaces the previous
     * KeyboardListener.
     */
    private void setupKeyEventListener() {
        requestViewFocus(getView());
        View.OnKeyListener keyboardListener = new KeyboardListener(app);
        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // Needed so requestFocus can succeed while the device is in touch mode.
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
        // Runs on every resume, so focus and the key listener are restored after the fragment was
        // in the background.
        setupKeyEventListener();
        UiHelper.showKeyboard(this.getActivity());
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
        // Handles no incoming commands and reports each as not consumed.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Passes the send result on to KeyboardListener, as the advanced keyboard does.
        KeyboardListener.commandSent(command, success, app);
    }

}
