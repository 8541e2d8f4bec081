/*
 * Holds one remote mode: its id, its display and store data, and whether it is locked. isUnlocked
 * combines the unlock code, the premium upgrade and the remote's own flag, and getIndicatorIcon
 * turns that result into a badge. requestUnlock shows at most one prompt, on the context
 * activity's UI thread. Every button and a cancel close the active remote, and Unlock also opens
 * the upgrade screen. The dismiss listener then frees the slot for the next prompt and shows a
 * free-trial hint.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.upgrade.FragmentUpgrade;

/**
 * One remote mode with its store data and its lock state. Remotes start unlocked and included
 * unless set otherwise.
 */
public class Remote {

    /**
     * Ids 0 to 8 each have their own name in getUniversalName.
     */
    public static final int REMOTE_MOUSE = 0;
    public static final int REMOTE_KEYBOARD = 1;
    public static final int REMOTE_DESKTOP = 2;
    public static final int REMOTE_PRESENTER = 3;
    public static final int REMOTE_MEDIA = 4;
    public static final int REMOTE_SHORTCUTS = 5;
    public static final int REMOTE_BROWSER = 6;
    public static final int REMOTE_VOICE = 7;
    public static final int REMOTE_CUSTOM = 8;
    /**
     * PREMIUM has no universal name of its own, so getUniversalName maps it to "overview".
     */
    public static final int REMOTE_PREMIUM = 9;

    /**
     * Kept apart from the remote ids above so it cannot clash with them.
     */
    public static final int REMOTE_OVERVIEW = 100;

    private int id;
    private String name;
    private String description;
    /**
     * price is the display string. priceMicros is the amount in millionths of the currency unit
     * and is read by getRevenue.
     */
    private String price;
    private Double priceMicros;
    private String priceCurrencyCode;
    private Drawable icon;
    /**
     * Product id that purchase passes to requestPurchase.
     */
    private String sku;
    private boolean isPremiumRemote = false;
    /**
     * These defaults keep a new Remote unlocked and included until setUnlocked or setIncluded
     * changes them.
     */
    private boolean isUnlocked = true;
    private boolean isIncluded = true;
    /**
     * Non-null while a prompt exists. It is set in showUnlockPrompt and cleared in the dismiss
     * listener.
     */
    private AlertDialog unlockRequestDialog;

    public Remote() {

    }

    /**
     * Only one unlock prompt at a time. The field is cleared again in the dismiss listener.
     */
    public void requestUnlock(MobileApp app) {
        // Calling showUnlockPrompt directly skips this check.
        if (unlockRequestDialog == null) {
            showUnlockPrompt(app);
        }
    }

    public void showUnlockPrompt(final MobileApp app) {
        // The dialog is built and shown on the UI thread of the context activity. If that fails, a
        // toast with the locked message is shown instead.
        app.getContextActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder unlockRequestDialogBuilder = new AlertDialog.Builder(app.getContextActivity());
                    if (!UpgradeHelper.isTrustedInstallation(app)) {
                    }
                    unlockRequestDialogBuilder.setTitle(app.getString(R.string.upgrade_remote_locked));
                    unlockRequestDialogBuilder.setMessage(app.getString(R.string.upgrade_remote_locked_desc));
                    unlockRequestDialogBuilder.setPositiveButton(app.getString(R.string.dialog_unlock), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismissed before navigating, so the dismiss listener clears the
                            // field and shows the hint before the upgrade screen opens.
                            unlockRequestDialog.dismiss();
                            // Closes the active remote before the upgrade screen is shown.
                            app.showRemote(null);
                            ((MainActivity) app.getContextActivity()).showContentFragment(new FragmentUpgrade(), true);
                        }
                    });
                    unlockRequestDialogBuilder.setNegativeButton(app.getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            app.showRemote(null);
                        }
                    });

                    // Cancelling with back or a tap outside also closes the remote, the same as
                    // "later".
                    unlockRequestDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d("rcc", "Unlock prompt canceled");
                            app.showRemote(null);
                        }
                    });

                    // Assigned before show, so the button listeners and requestUnlock see the open
                    // dialog.
                    unlockRequestDialog = unlockRequestDialogBuilder.create();
                    // Runs on every way the dialog closes, so a new prompt can be requested
                    // afterwards.
                    unlockRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.d("rcc", "Unlock prompt dismissed");
                            unlockRequestDialog = null;
                            // The hint follows every close, whichever button or cancel caused it.
                            app.getHints().showHint(HintHelper.HINT_FREE_TRIAL, 3);
                        }
                    });

                    unlockRequestDialog.show();
                } catch (Exception ex) {
                    UiHelper.showToast(app.getString(R.string.upgrade_remote_locked), app.getContextActivity());
                    ex.printStackTrace();
                }
            }
        });
    }

    public void purchase(MobileApp app) {
        // Passes the stored sku to requestPurchase, which is null if setSku was never called.
        app.getUpgrades().requestPurchase(sku);
    }

    public Drawable getIndicatorIcon(Activity activity) {
        // An unlocked premium remote gets the unlocked badge, and an unlocked included remote gets
        // a transparent placeholder. Any other remote gets the locked icon. The application
        // context must be a MobileApp.
        if (isUnlocked((MobileApp) activity.getApplicationContext()) && isPremiumRemote) {
            return activity.getResources().getDrawable(R.drawable.navigation_remote_unlocked);
        } else if (isUnlocked((MobileApp) activity.getApplicationContext()) && isIncluded) {
            return new ColorDrawable(Color.TRANSPARENT);
        } else {
            return activity.getResources().getDrawable(R.drawable.navigation_remote_locked);
        }
    }

    public String getUniversalName() {
        // Delegates with this remote's own id.
        return getUniversalName(id);
    }

    /**
     * Unknown ids, and ids without a case, fall back to "overview".
     */
    public static String getUniversalName(int remoteId) {
        // For example, id 4 gives "media", while REMOTE_PREMIUM and any unlisted id, such as 42,
        // give "overview".
        switch (remoteId) {
            case REMOTE_MOUSE:
                return "mouse";
            case REMOTE_KEYBOARD:
                return "keyboard";
            case REMOTE_DESKTOP:
                return "desktop";
            case REMOTE_PRESENTER:
                return "presenter";
            case REMOTE_MEDIA:
                return "media";
            case REMOTE_SHORTCUTS:
                return "shortcuts";
            case REMOTE_BROWSER:
                return "browser";
            case REMOTE_VOICE:
                return "voice";
            case REMOTE_CUSTOM:
                return "custom";
            case REMOTE_OVERVIEW:
            default:
                return "overview";
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * priceMicros must be set before this is called, since unboxing null throws. For example,
     * 1990000 micros gives 1.99.
     */
    public Double getRevenue() {
        Double valueInMicros = getPriceMicros();
        return valueInMicros / 1000000d;
    }

    public Double getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(Double priceMicros) {
        this.priceMicros = priceMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public boolean isPremiumRemote() {
        return isPremiumRemote;
    }

    public void setPremiumRemote(boolean premiumRemote) {
        isPremiumRemote = premiumRemote;
    }

    /**
     * check if remote is unlocked (by unlock code, premium upgrade or its own state)
     */
    public boolean isUnlocked(MobileApp app) {
        // An active unlock code unlocks every remote. The premium upgrade unlocks every remote
        // except the premium remote itself.
        return app.getUpgrades().getHasActiveUnlockCode()
                || (id != REMOTE_PREMIUM && app.getUpgrades().getPremiumUpgrade().isUnlocked(app))
                || isUnlocked;
    }

    /**
     * Sets only the remote's own flag, so isUnlocked can still return true through the unlock code
     * or the premium upgrade even when this is false.
     */
    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }

    public boolean isIncluded() {
        return isIncluded;
    }

    /**
     * An excluded remote that is unlocked and not premium gets the locked icon from
     * getIndicatorIcon.
     */
    public void setIncluded(boolean included) {
        isIncluded = included;
    }
}
