/*
 * A clickable list row for an upgrade code, built from a title, a description, a number of days
 * and an intent. Callers set these through the setters and then call initializeView. That call
 * inflates the row layout into this view, fills the text views and attaches a click handler that
 * starts the intent.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.R;

public class UpgradeCodeItem extends RelativeLayout {

    private Context context;

    private Intent intent;
    private String title, description;
    private int days;

    public UpgradeCodeItem(Context context){
        super(context);
        this.context = context;
    }

    /**
     * Must run after setTitle, setDescription and setDays, because it copies their values into the
     * text views once; later setter calls do not change what is shown. The intent and the logged
     * title are read only at click time, so setIntent still takes effect after this call.
     */
    public void initializeView(){

        LayoutParams rootLayoutParameters = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(rootLayoutParameters);

        // With attachToRoot set to true, inflate returns this view itself, so root is the item and
        // the click listener covers the whole row.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.upgrade_code_item, this, true);
        final TextView titleTextView = (TextView) root.findViewById(R.id.upgrade_get_title);
        final TextView descriptionTextView = (TextView) root.findViewById(R.id.upgrade_get_description);
        final TextView countTextView = (TextView) root.findViewById(R.id.upgrade_get_count);
        final TextView countUnitTextView = (TextView) root.findViewById(R.id.upgrade_get_days);

        titleTextView.setText(title);
        descriptionTextView.setText(description);
        countTextView.setText(String.valueOf(days));

        // Only exactly 1 uses the singular unit; 0 and every other value get the plural.
        if (days == 1) {
            countUnitTextView.setText(context.getText(R.string.unit_day));
        }
        else {
            countUnitTextView.setText(context.getText(R.string.unit_days));
        }

        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("rcc", "Upgrade: " + title);
                // Any exception from starting the activity is printed and swallowed, so the tap
                // has no further effect instead of crashing the app.
                try {
                    context.startActivity(intent);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
