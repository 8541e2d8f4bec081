/*
 * Builds one row of the remotes list by inflating the item layout into itself and filling the
 * name, description and icon from a Remote. When the remote is locked for the app, the row shows a
 * lock icon, and tapping its upgrade area asks the remote for an unlock prompt. When the remote is
 * unlocked, the lock icon is hidden.
 */
package com.selsator.remoteinput.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;

public class RemoteItem extends RelativeLayout {

    private Activity context;
    private Remote remote;

    /**
     * Leaves remote null and inflates nothing, so this form yields an empty layout.
     */
    public RemoteItem(Context context) {
        super(context);
    }

    public RemoteItem(Activity activity, Remote remote) {
        super(activity);
        this.remote = remote;
        this.context = activity;
        initializeView();
    }

    private void initializeView() {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width, with height taken from the inflated content.
        setLayoutParams(rootParams);

        // Attaching to this makes inflate return this view, so the cast holds and the children
        // found below belong to this row.
        RelativeLayout remoteItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.remote_item, this, true);
        TextView remoteName = (TextView) remoteItem.findViewById(R.id.remote_item_name);
        TextView remoteDescription = (TextView) remoteItem.findViewById(R.id.remote_item_description);
        ImageView remoteIcon = (ImageView) remoteItem.findViewById(R.id.remote_item_icon);
        RelativeLayout unlockButton = (RelativeLayout) remoteItem.findViewById(R.id.remote_item_upgrade_container);
        ImageView unlockIcon = (ImageView) remoteItem.findViewById(R.id.remote_item_upgrade);

        remoteName.setText(remote.getName());
        remoteDescription.setText(remote.getDescription());
        // mutate() gives this row its own drawable state, so later changes to it do not reach
        // other users of the same icon. The remote must have an icon, because there is no null
        // check.
        Drawable icon = remote.getIcon().mutate();
        remoteIcon.setImageDrawable(icon.mutate());
        if (remote.isUnlocked((MobileApp) context.getApplicationContext())) {
            unlockIcon.setVisibility(GONE);
        } else {
            unlockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.remote_locked));
            // Only locked rows get a click listener on the upgrade area; unlocked rows only hide
            // the icon.
            unlockButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    remote.requestUnlock((MobileApp) context.getApplicationContext());
                }
            });
        }
    }

}
