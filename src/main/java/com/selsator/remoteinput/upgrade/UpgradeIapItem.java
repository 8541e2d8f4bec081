/*
 * Builds one row offering a Remote as an in-app purchase, showing its name, description, icon and
 * price, and asks that Remote to run the purchase when tapped. The two-argument constructor stores
 * the Remote and fills the view at once. The one-argument constructor stores only the context and
 * builds no view, and initializeView reads every shown value from remote.
 */
package com.selsator.remoteinput.upgrade;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.remote.Remote;

public class UpgradeIapItem extends RelativeLayout {

    private Context context;
    private Remote remote;

    public UpgradeIapItem(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The remote must be assigned before initializeView runs, since that call reads name,
     * description, icon and price from it.
     */
    public UpgradeIapItem(Context context, Remote remote) {
        super(context);
        this.context = context;
        this.remote = remote;
        initializeView();
    }

    public void initializeView() {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout upgradeItem = (RelativeLayout) inflater.inflate(R.layout.upgrade_iap_item, this, true);

        TextView titleTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_title);
        TextView descriptionTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_description);
        TextView priceTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_price);
        ImageView iconImageView = (ImageView) upgradeItem.findViewById(R.id.upgrade_get_icon);

        titleTextView.setText(remote.getName());
        descriptionTextView.setText(remote.getDescription());
        iconImageView.setImageDrawable(remote.getIcon());
        // A null price hides the price view with GONE, so it takes no space in the row instead of
        // showing empty text.
        if (remote.getPrice() != null) {
            priceTextView.setText(remote.getPrice());
        } else {
            priceTextView.setVisibility(View.GONE);
        }

        upgradeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Upgrade: " + remote.getName());
                // The application context is cast to MobileApp for the purchase call. Any
                // exception thrown here, including a failed cast, is printed and dropped, so the
                // tap then has no visible effect.
                try {
                    remote.purchase(((MobileApp) context.getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
