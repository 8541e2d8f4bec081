/*
 * Shows the help screen, whose five rows either open a help web page or start a prefilled email to
 * the app's support or feedback address. onCreateView takes the application object, inflates the
 * layout, wires the rows in setupUI and then records a screen view with the app's analytics.
 * setupUI looks the rows up in the inflated view, so the view must exist before it runs.
 */
package com.selsator.remotecontrolcollection.info;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

public class FragmentHelp extends Fragment {

    /**
     * Application object cast from the host activity; it supplies the analytics tracker.
     */
    MobileApp app;
    /**
     * Root of the inflated layout; setupUI searches it for the rows.
     */
    View helpFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        app = (MobileApp) getActivity().getApplication();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        helpFragment = inflater.inflate(R.layout.fragment_help, container, false);

        setupUI();

        app.getAnalytics().trackScreenView(getClass().getName());

        return helpFragment;
    }

    private void setupUI() {
        helpFragment.findViewById(R.id.helpConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link row passes a fixed address and the current activity to NetworkHelper,
                // which opens the page.
                NetworkHelper.openWebsite("http://help-site.example/help/connect/?ref=rcc", getActivity());
            }
        });
        helpFragment.findViewById(R.id.helpTroubleshooting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("http://help-site.example/help/troubleshooting/?ref=rcc", getActivity());
            }
        });
        helpFragment.findViewById(R.id.helpFAQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("http://help-site.example/help/faq/?ref=rcc", getActivity());
            }
        });
        helpFragment.findViewById(R.id.helpSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with a plain-text type lets any app that accepts shared text,
                // usually a mail client, handle the message.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // EXTRA_EMAIL must be a String array, even for a single recipient.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
                // The body is prefilled with the app version, device model and Android release so
                // the message carries that context; the trailing blank lines leave room for the
                // user's text.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and need some support. My Problem is:\n\n\n\n");
                // The chooser makes the system ask which app to use instead of falling back to a
                // saved default.
                startActivity(Intent.createChooser(emailIntent, "Ask for support"));
            }
        });
        helpFragment.findViewById(R.id.helpFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
                // Same template as the support mail, differing only in recipient, subject word and
                // closing sentence.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and want to give the following feedback:\n\n\n\n");
                startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }
        });
    }

}
