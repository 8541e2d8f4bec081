/*
 * Shows a help screen whose buttons either open help pages in a browser through the app's network
 * helper or start an email chooser prefilled with the app name, version, device model and Android
 * release. onCreateView sets the application reference first, then inflates the layout, then wires
 * the buttons in setupUI. The click handlers therefore rely on app already being set. Each display
 * of the screen is reported to the app's analytics under this class name.
 */
package com.selsator.remoteinput.info;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.DataHelper;

public class FragmentHelp extends Fragment {

    /**
     * Root view inflated in onCreateView. setupUI looks up every button inside it, so it must be
     * set before setupUI runs.
     */
    View helpFragment;
    MobileApp app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every listener below reaches the network helper through this reference.
        app = ((MobileApp) getActivity().getApplication());

        helpFragment = inflater.inflate(R.layout.fragment_help, container, false);
        setupUI();

        // The screen name is the fully qualified class name, so renaming or moving the class
        // changes what analytics records.
        app.getAnalytics().trackScreenView(getClass().getName());

        return helpFragment;
    }

    private void setupUI() {
        // Connect button
        helpFragment.findViewById(R.id.helpConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openWebsite receives the hosting activity, which getActivity returns only while
                // the fragment is attached.
                app.getNetwork().openWebsite("http://helpsite.example/help/connect/?ref=rcc", getActivity());
            }
        });

        // Troubleshooting button
        helpFragment.findViewById(R.id.helpTroubleshooting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getNetwork().openWebsite("http://helpsite.example/help/troubleshooting/?ref=rcc", getActivity());
            }
        });

        // FAQ button
        helpFragment.findViewById(R.id.helpFAQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getNetwork().openWebsite("http://helpsite.example/help/faq/?ref=rcc", getActivity());
            }
        });

        // Support button
        helpFragment.findViewById(R.id.helpSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain lets any app that handles plain-text sends take the
                // message. EXTRA_EMAIL takes an array because that extra holds a list of
                // recipients.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpsite.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
                emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "I'm using "
                                + getString(R.string.app_name)
                                + " version "
                                + DataHelper.getAppVersion(getActivity().getApplication())
                                + " on my "
                                + Build.MODEL
                                + " (Android "
                                + Build.VERSION.RELEASE
                                + ") and need some support. My Problem is:\n\n\n\n");

                // Wrapping the intent in a chooser makes the system ask which app to use each time
                // instead of using a stored default.
                startActivity(Intent.createChooser(emailIntent, "Ask for support"));
            }
        });

        // Feedback button
        helpFragment.findViewById(R.id.helpFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same structure as the support message. Only the recipient, the subject suffix,
                // the closing sentence and the chooser title differ.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@helpsite.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
                emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "I'm using "
                                + getString(R.string.app_name)
                                + " version "
                                + DataHelper.getAppVersion(getActivity().getApplication())
                                + " on my "
                                + Build.MODEL
                                + " (Android "
                                + Build.VERSION.RELEASE
                                + ") and want to give the following feedback:\n\n\n\n");

                startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }
        });
    }

}
