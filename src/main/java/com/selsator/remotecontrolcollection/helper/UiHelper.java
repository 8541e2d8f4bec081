/*
 * Static helpers that the remote screens call for feedback and layout. Toasts and OK dialogs are
 * posted to the activity's UI thread, so any thread may call them. The dip and pixel conversions
 * scale by the display density, and the window helpers set or clear the full-screen flag and pin
 * or free the orientation. Animations run through the view's property animator or a ValueAnimator
 * with an ArgbEvaluator. hapticFeedback vibrates only while the stored setting allows it. No
 * method keeps state between calls, so they may be called in any order.
 */
package com.selsator.remotecontrolcollection.helper;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

/**
 * Small UI helpers: toasts and dialogs on the UI thread, dip and px conversion, screen size, full
 * screen, orientation lock, soft keyboard, fades, expanding and collapsing and haptic feedback.
 */
public class UiHelper {

    /**
     * Durations in milliseconds, as passed to the animators' setDuration.
     */
    public static final int ANIMATION_DURATION_DEFAULT = 250;
    public static final int ANIMATION_DURATION_SLOW = 500;
    public static final int ANIMATION_DURATION_VERY_SLOW = 1000;

    public static final float DEFAULT_CONTROL_ALPHA = 0.8f;
    public static final float MINIMUM_CONTROL_ALPHA = 0.2f;

    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate.
     */
    public static final long HAPTIC_FEEDBACK_DURATION = 20;

    private MobileApp app;

    public UiHelper(MobileApp app) {
        this.app = app;
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
     * so callers on network threads can use this.
     */
    public static void showToast(final String text, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The OK button has a null listener, so pressing it only closes the dialog.
     */
    public static void showDialog(final String title, final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        });
    }

    /**
     * Density is a float, so the product is rounded: 10 dip at density 2.0 gives 20 px, and 3 dip
     * at 1.5 gives 4.5, which rounds to 5.
     */
    public static int dipToPx(int dip, Activity activity) {
        return Math.round(dip * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The inverse of dipToPx, also rounded, so a round trip can shift by one: 25 px at density 1.5
     * gives 16.67, which rounds to 17.
     */
    public static int pxToDip(int px, Activity activity) {
        return Math.round(px / activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the current display metrics, so the width follows rotation: 1080 px at density 2.625
     * gives 411.4, which rounds to 411.
     */
    public static int getScreenWidthDip(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static int getScreenHeightDip(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    /**
     * Hides or shows the status bar and, in the main activity, the toolbar.
     */
    public static void toggleFullScreen(boolean fullScreen, Activity activity) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only MainActivity has a toolbar to hide or show, so other activities get just the window
        // flag.
        if (activity instanceof MainActivity) {
            if (fullScreen) {
                ((MainActivity) activity).hideToolbar();
            } else {
                ((MainActivity) activity).showToolbar();
            }
        }
    }

    public static void lockScreenOrientation(Activity activity) {
        // Pins the orientation the activity has now. Any value other than landscape, such as
        // portrait or undefined, pins portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockScreenOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system and undoes lockScreenOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (focused != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void fadeInView(View view, int duration, int delay) {
        // Visibility is set first so that the fade can be seen. The fade starts from the current
        // alpha, so a view already at 1 shows no change.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay);
    }

    public static void fadeOutView(View view, int duration, int delay) {
        // Visibility is left as it is, so the faded view keeps its space in the layout.
        view.animate().alpha(0f).setDuration(duration).setStartDelay(delay);
    }

    public static void fadeToBackgroundColor(final View view, int color, int duration) {
        Drawable background = view.getBackground();
        // Only a plain color background can be read. Any other drawable, or no background at all,
        // starts the fade from transparent.
        int oldColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, color);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setBackgroundColor leaves a ColorDrawable behind, so a later call reads the
                // color reached here as its start.
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(duration).start();
    }

    /**
     * Fades the view's background, a rounded shape, from one color to the other.
     */
    public static void fadeToBackgroundShapeColor(View view, int fromColor, int toColor, int duration) {
        final GradientDrawable shape = new GradientDrawable();
        // 8 dip is converted to px without rounding, because setCornerRadius takes a float.
        shape.setCornerRadius(dipToPxFromView(8, view));
        shape.setColor(fromColor);
        // The new shape replaces whatever background the view had. The listener then recolors this
        // same shape on each frame, so no new drawable is set during the fade.
        view.setBackground(shape);
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shape.setColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(duration).start();
    }

    private static float dipToPxFromView(int dip, View view) {
        return dip * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Mixes the color with white: 0 keeps it, 1 gives white.
     */
    public static int lightenColor(int color, float factor) {
        // Each channel moves toward 255 by the factor and is then truncated: red 100 with factor
        // 0.5 gives 100 + 155 * 0.5 = 177.5, cast to 177. Alpha is kept.
        int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static void expandView(View view) {
        view.setVisibility(View.VISIBLE);
        // Alpha starts at 0 here, unlike in fadeInView, so the fade is always visible.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(ANIMATION_DURATION_DEFAULT);
    }

    public static void collapseView(View view) {
        // GONE takes the view out of the layout at once, with no animation.
        view.setVisibility(View.GONE);
    }

    public static void turnViewUp(View view) {
        // Null views are ignored. Rotation is absolute, so repeated calls stay at 180 degrees
        // until turnViewDown sets 0 again.
        if (view != null) {
            view.animate().rotation(180f).setDuration(ANIMATION_DURATION_DEFAULT);
        }
    }

    public static void turnViewDown(View view) {
        if (view != null) {
            view.animate().rotation(0f).setDuration(ANIMATION_DURATION_DEFAULT);
        }
    }

    /**
     * A short vibration, unless the haptic feedback setting is turned off.
     */
    public static void hapticFeedback(MobileApp app) {
        // The setting counts as on when it has never been stored.
        if (DataHelper.getSetting(SettingsHelper.PREF_HAPTIC_FEEDBACK, true, app)) {
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            // A null service means no vibration is attempted.
            if (vibrator != null) {
                vibrator.vibrate(HAPTIC_FEEDBACK_DURATION);
            }
        }
    }
}
