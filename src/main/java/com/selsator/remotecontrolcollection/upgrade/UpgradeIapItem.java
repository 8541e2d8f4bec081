/*
 * A clickable list row that offers one Remote as an in-app purchase, showing its name,
 * description, icon and price and starting its purchase when tapped. The two-argument constructor
 * stores the remote and builds the row right away. The one-argument constructor only stores the
 * context and builds nothing.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.remote.Remote;

public class UpgradeIapItem extends RelativeLayout {

    private Context context;
    private Remote remote;

    public UpgradeIapItem(Context context){
        super(context);
        this.context = context;
    }

    public UpgradeIapItem(Context context, Remote remote){
        super(context);
        this.context = context;
        this.remote = remote;
        initializeView();
    }

    public void initializeView(){

        LayoutParams rootLayoutParameters = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(rootLayoutParameters);

        // inflate with attachToRoot true returns this view, so the click handler below is set on
        // the whole row.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.upgrade_iap_item, this, true);
        final TextView titleTextView = (TextView) root.findViewById(R.id.upgrade_get_title);
        final TextView descriptionTextView = (TextView) root.findViewById(R.id.upgrade_get_description);
        final TextView priceTextView = (TextView) root.findViewById(R.id.upgrade_get_price);
        final ImageView iconImageView = (ImageView) root.findViewById(R.id.upgrade_get_icon);

        titleTextView.setText(remote.getName());
        descriptionTextView.setText(remote.getDescription());
        iconImageView.setImageDrawable(remote.getIcon());
        // A null price hides the price field with GONE, so it also takes no space in the layout.
        if (remote.getPrice() != null){
            priceTextView.setText(remote.getPrice());
        }
        else {
            priceTextView.setVisibility(View.GONE);
        }

        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("rcc", "Upgrade: " + remote.getName());
                // The purchase gets the application context cast to MobileApp; any exception it
                // throws is printed and the tap otherwise does nothing.
                try {
                    remote.purchase((MobileApp) context.getApplicationContext());
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

}
