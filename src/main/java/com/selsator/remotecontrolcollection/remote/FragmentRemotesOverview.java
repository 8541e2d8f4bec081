/*
 * Builds the start screen of the remotes area. setupUI finds the container and the tiles, and
 * refreshRemotesList then fills the container with one RemoteItem per remote, tagged with that
 * remote's name. A click comes back as a name, which is resolved through the remote list and
 * passed to app.showRemote. Each resume resets the window and requests an interstitial, and
 * indexing runs from onStart to onStop.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

/**
 * Overview screen that lists every remote plus eight fixed quick-access tiles, all routed through
 * one click handler.
 */
public class FragmentRemotesOverview extends Fragment {

    /**
     * Taken from the activity's application in onCreateView. Every lookup goes through its remote
     * list.
     */
    MobileApp app;
    LinearLayout containerRemotes;
    /**
     * One listener object shared by the tiles and the list items, so both kinds of view take the
     * same path.
     */
    View.OnClickListener remoteClicked;

    Remote currentRemote;
    View remotesFragment;

    public FragmentRemotesOverview() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        app = (MobileApp) getActivity().getApplication();
        // The remote list must not be empty here, or get(0) throws.
        currentRemote = app.getRemotes().getRemotesList().get(0);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        remotesFragment = inflater.inflate(R.layout.fragment_remotes_overview, container, false);
        setupUI();
        return remotesFragment;
    }

    /**
     * The container and the shared listener must exist before refreshRemotesList, which reads
     * both.
     */
    private void setupUI() {
        containerRemotes = (LinearLayout) remotesFragment.findViewById(R.id.devicesContainer);
        remoteClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoteClicked(v);
            }
        };

        // All eight quick-access views must be present in the layout as RelativeLayouts, or the
        // cast or setOnClickListener fails.
        RelativeLayout quickAccess1 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_1);
        RelativeLayout quickAccess2 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_2);
        RelativeLayout quickAccess3 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_3);
        RelativeLayout quickAccess4 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_4);
        RelativeLayout quickAccess5 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_5);
        RelativeLayout quickAccess6 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_6);
        RelativeLayout quickAccess7 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_7);
        RelativeLayout quickAccess8 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_8);
        quickAccess1.setOnClickListener(remoteClicked);
        quickAccess2.setOnClickListener(remoteClicked);
        quickAccess3.setOnClickListener(remoteClicked);
        quickAccess4.setOnClickListener(remoteClicked);
        quickAccess5.setOnClickListener(remoteClicked);
        quickAccess6.setOnClickListener(remoteClicked);
        quickAccess7.setOnClickListener(remoteClicked);
        quickAccess8.setOnClickListener(remoteClicked);

        refreshRemotesList();
    }

    private void refreshRemotesList() {
        // Cleared first so that repeated calls rebuild the list instead of appending duplicates.
        containerRemotes.removeAllViews();

        // Items appear in the order of the remote list.
        for (Remote remote : app.getRemotes().getRemotesList()) {
            RelativeLayout remoteItem = new RemoteItem(getActivity(), remote);
            // The tag carries the remote's name, which onRemoteClicked uses to find the remote
            // again.
            remoteItem.setTag(remote.getName());
            remoteItem.setOnClickListener(remoteClicked);
            containerRemotes.addView(remoteItem);
        }
    }

    /**
     * The clicked view's tag must be a remote name. An untagged view or an unknown name makes the
     * lookup return null, and null is passed to showRemote.
     */
    public void onRemoteClicked(View v) {
        // A tag that is not a String fails this cast with a ClassCastException.
        String remoteName = (String) v.getTag();
        app.showRemote(app.getRemotes().getRemoteByName(remoteName));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the direct call FragmentRemotes makes when the last
        // remote is popped, so leaving a remote always resets the window.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
        app.getAds().showInterstitial();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopIndexing in onStop, so indexing covers only the time the overview is
        // started.
        app.startIndexing(getString(R.string.title_remotes), "overview");
    }

    @Override
    public void onStop() {
        super.onStop();
        app.stopIndexing();
    }

}
