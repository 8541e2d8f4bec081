/*
 * A drawer row view that holds an icon, a title and an optional indicator, inflated from the
 * navigation_item layout into itself. The four-argument constructor stores the values and builds
 * the children. Each setter updates both the field and its child view, and a null indicator hides
 * the indicator view.
 */
package com.selsator.remotecontrolcollection.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.R;

public class NavigationItem extends RelativeLayout {

    private String title;
    private Drawable icon;
    private Drawable indicator;
    private Context context;

    /**
     * Inflates no children and leaves every field null; the setters look up the inflated children,
     * so rows are built with the four-argument constructor.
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
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width with height set by the content, so rows stack as a single column in their
        // container.
        this.setLayoutParams(rootParams);

        // With attachToRoot true, the layout's views are added to this item, and the returned view
        // is this item itself.
        RelativeLayout navigationItem = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.navigation_item, this, true);

        TextView titleTextView = (TextView) navigationItem.findViewById(R.id.NavigationRowText);
        ImageView iconImageView = (ImageView) navigationItem.findViewById(R.id.NavigationRowIcon);
        ImageView indicatorImageView = (ImageView) navigationItem.findViewById(R.id.NavigationRowIndicator);

        titleTextView.setText(title);
        iconImageView.setImageDrawable(icon);
        // GONE rather than INVISIBLE, so a row without an indicator keeps no space for it.
        if (indicator != null) {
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
        ((TextView) findViewById(R.id.NavigationRowText)).setText(title);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        ((ImageView) findViewById(R.id.NavigationRowIcon)).setImageDrawable(icon);
    }

    public Drawable getIndicator() {
        return indicator;
    }

    public void setIndicator(Drawable indicator) {
        this.indicator = indicator;
        ((ImageView) findViewById(R.id.NavigationRowIndicator)).setImageDrawable(indicator);
        // Visibility follows the new value, so an indicator can be added or removed after
        // construction.
        findViewById(R.id.NavigationRowIndicator).setVisibility(indicator != null ? View.VISIBLE : View.GONE);
    }

}
