/*
 * A drawer row view built from a title, an icon and an optional indicator. The four-argument
 * constructor inflates the row layout into this view and fills it. Each setter updates both the
 * stored value and the matching child view. A null indicator hides the indicator image with GONE,
 * so the row reserves no space for it.
 */
package com.selsator.remoteinput.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.R;

public class NavigationItem extends RelativeLayout {

    /**
     * Used to get the inflater for the row layout in initializeView.
     */
    private Context context;

    private String title;
    private Drawable icon;
    private Drawable indicator;

    /**
     * Inflates no row layout, so after this constructor the setters' lookups find no child views.
     */
    public NavigationItem(Context context) {
        super(context);
    }

    public NavigationItem(Context context, String title, Drawable icon, Drawable indicator) {
        super(context);
        this.title = title;
        this.icon = icon;
        this.indicator = indicator;
        this.context = context;
        initializeView();
    }

    private void initializeView() {
        // root layout
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width, with height wrapping the content.
        setLayoutParams(rootParams);

        // navigation item layout
        RelativeLayout navigationItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.navigation_item, this, true);

        // find views
        TextView titleTextView = (TextView) navigationItem.findViewById(R.id.NavigationRowText);
        // navigationItem is this view itself, because inflate with attachToRoot true returns the
        // root, so these lookups search the views just inflated into it.
        ImageView iconImageView = (ImageView) navigationItem.findViewById(R.id.NavigationRowIcon);
        ImageView indicatorImageView  = (ImageView) navigationItem.findViewById(R.id.NavigationRowIndicator);

        // fill views
        titleTextView.setText(title);
        iconImageView.setImageDrawable(icon);

        // show or hide indicator
        if(indicator != null) {
            indicatorImageView.setImageDrawable(indicator);
        } else {
            indicatorImageView.setVisibility(View.GONE);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        TextView titleTextView = (TextView) findViewById(R.id.NavigationRowText);
        titleTextView.setText(title);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;

        ImageView iconImageView = (ImageView) findViewById(R.id.NavigationRowIcon);
        iconImageView.setImageDrawable(icon);
    }

    public Drawable getIndicator() {
        return indicator;
    }

    public void setIndicator(Drawable indicator) {
        this.indicator = indicator;

        ImageView indicatorImageView  = (ImageView) findViewById(R.id.NavigationRowIndicator);
        indicatorImageView.setImageDrawable(indicator);
        // Visibility follows the new value, so an indicator hidden at construction reappears once
        // a drawable is set, and setting null hides it again.
        indicatorImageView.setVisibility(indicator != null ? View.VISIBLE : View.GONE);
    }

}
