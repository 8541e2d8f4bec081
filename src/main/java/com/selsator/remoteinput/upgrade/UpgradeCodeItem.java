/*
 * Builds one upgrade row that shows a title, a description and a day count with its unit, and
 * starts a stored intent when tapped. The setters hold the values and initializeView reads them
 * once, so the setters must run before initializeView. Later setter calls leave the shown text
 * unchanged, though the click handler reads title and intent at tap time.
 */
package com.selsator.remoteinput.upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.R;

public class UpgradeCodeItem extends RelativeLayout {

    /**
     * Kept for inflating the layout, reading unit strings and starting the activity on click.
     */
    private Context context;

    private String title;
    private String description;
    private int days;
    private Intent intent;

    public UpgradeCodeItem(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflating with attachToRoot true adds the layout's views under this item and returns this
     * item, which is why the cast to RelativeLayout holds. Calling it twice would add a second
     * copy of the views.
     */
    public void initializeView() {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

        setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout upgradeItem = (RelativeLayout) inflater.inflate(R.layout.upgrade_code_item, this, true);

        TextView titleTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_title);
        TextView descriptionTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_description);
        TextView countTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_count);
        TextView countUnitTextView = (TextView) upgradeItem.findViewById(R.id.upgrade_get_days);

        titleTextView.setText(title);
        descriptionTextView.setText(description);
        countTextView.setText(String.valueOf(days));

        // Only exactly 1 takes the singular unit. For example, 1 shows unit_day, while 0, 7 or a
        // negative count all show unit_days.
        if (days == 1) {
            countUnitTextView.setText(context.getText(R.string.unit_day));
        } else {
            countUnitTextView.setText(context.getText(R.string.unit_days));
        }

        upgradeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("rcc", "Upgrade: " + title);
                // Any exception from startActivity is printed and swallowed, so a failed start
                // leaves the screen as it was.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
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
