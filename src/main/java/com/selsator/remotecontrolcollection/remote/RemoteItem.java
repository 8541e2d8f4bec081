/*
 * Builds one list row for a Remote by inflating remote_item into itself, then filling in the name,
 * description and icon and showing whether the remote is locked. Locked rows get the remote_locked
 * image, and tapping their upgrade container calls requestUnlock with the MobileApp application.
 * Unlocked rows hide the lock image and get no click handler.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

public class RemoteItem extends RelativeLayout {

    // UI references
    private Activity context;

    private Remote remote;

    /**
     * Leaves remote and context null and inflates nothing, so only the two-argument constructor
     * yields a filled row.
     */
    public RemoteItem(Context context) {
        super(context);
    }

    public RemoteItem(Activity context, Remote remote) {
        super(context);
        this.remote = remote;
        this.context = context;

        // initializeView reads both remote and context, so they must be assigned before this call.
        initializeView();
    }

    private void initializeView() {
        // initialize root layout (this container)
        LayoutParams rootParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(rootParams);

        // load layout with remote_item.xml
        RelativeLayout remoteItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.remote_item, this, true);

        // initialize views
        TextView remoteName = (TextView) remoteItem.findViewById(R.id.remote_item_name);
        TextView remoteDescription = (TextView) remoteItem.findViewById(R.id.remote_item_description);
        ImageView remoteIcon = (ImageView) remoteItem.findViewById(R.id.remote_item_icon);
        RelativeLayout unlockButton = (RelativeLayout) remoteItem.findViewById(R.id.remote_item_upgrade_container);
        ImageView unlockIcon = (ImageView) remoteItem.findViewById(R.id.remote_item_upgrade);

        // fill fields
        remoteName.setText(this.remote.getName());
        remoteDescription.setText(this.remote.getDescription());
        // mutate gives this icon its own drawable state, so changes made through the row do not
        // spread to other users of the same drawable.
        Drawable icon = this.remote.getIcon().mutate();
        remoteIcon.setImageDrawable(icon.mutate());

        // The application context is cast to MobileApp, so the app must run with that application
        // class or the cast throws.
        if (this.remote.isUnlocked((MobileApp) this.context.getApplicationContext())) {
            unlockIcon.setVisibility(View.GONE);
        } else {
            unlockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.remote_locked));
            unlockButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    remote.requestUnlock((MobileApp) context.getApplicationContext());
                }
            });
        }
    }
}
