/*
 * Hosts the remote screens as child fragments inside one frame. The overview always sits at the
 * bottom: it is placed by a replace with no back stack entry. Each remote is added on top with a
 * back stack entry named after its class. showRemoteFragment decides from the stack count whether
 * to add, pop or do nothing, and isVisibleRemoteFragment reads the top entry's name. The key
 * listener attached in onResume pops the stack on Back, and stopping the fragment clears full
 * screen and the orientation lock.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentRemotes extends Fragment {

    /**
     * Set in onCreateView before setupUI, which reads it.
     */
    MobileApp app;

    View remotesFragment;
    FrameLayout remotesFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remotes are added over the overview, which therefore stays resumed: when Back has popped the last
        // remote, the overview is shown again and resumes (toolbar, orientation, indexing) as on its first start.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment overview = getChildFragmentManager().findFragmentById(R.id.mainRemoteFrame);
                if (getChildFragmentManager().getBackStackEntryCount() == 0 && overview != null) {
                    overview.onStart();
                    overview.onResume();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before setupUI, which restores the last remote through app.
        app = (MobileApp) getActivity().getApplication();

        remotesFragment = inflater.inflate(R.layout.fragment_remotes, container, false);
        setupUI();

        return remotesFragment;
    }

    private void setupUI() {
        Log.d("", "setupUI");

        remotesFrame = (FrameLayout) remotesFragment.findViewById(R.id.mainRemoteFrame);

        // The overview is placed first, so a restored remote is added over it and Back returns to
        // it.
        showRemoteFragment(new FragmentRemotesOverview(), false);

        int lastRemoteId = ((MainActivity) getActivity()).getLastRemoteId();
        // REMOTE_OVERVIEW means no remote was open last time, so nothing more is opened. Any other
        // id is looked up and handed to app.showRemote.
        if (lastRemoteId != Remote.REMOTE_OVERVIEW) {
            Log.d("", "Restoring the last remote");
            app.showRemote(app.getRemotes().getRemoteById(lastRemoteId));
        }
    }

    /**
     * Called from onResume. The listener sits on the fragment's root view, so it hears keys only
     * while that view has focus, and focus is requested again on every resume.
     */
    private void setupKeyEventListener() {
        // set key listener for back button
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d("", "Back key event captured, child stack is " + getChildFragmentManager().getBackStackEntryCount());
                    // With an empty stack, false is returned, so Back goes on to the activity.
                    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        // Back comes as a down and an up event: consume both, pop once
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            getChildFragmentManager().popBackStack();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void showRemoteFragment(Fragment newRemoteFragment, boolean addToBackStack) {
        Log.d("", "showRemoteFragment: " + newRemoteFragment.getClass().getName() + " Stack: " + getChildFragmentManager().getBackStackEntryCount());
        // While remotes are on the stack, a request for the overview pops the top remote to reveal
        // it, and a request for the remote already on top is ignored.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            if (newRemoteFragment.getClass() == FragmentRemotesOverview.class) {
                // this fragment is always in the back behind the remotes
                getChildFragmentManager().popBackStack();
                return;
            } else if (isVisibleRemoteFragment(newRemoteFragment)) {
                // this fragment is already visible
                return;
            }
        }

        // Keeps at most two entries. With Mouse and Keyboard on the stack, opening Media pops
        // Keyboard and then adds Media. popBackStack is asynchronous, but it is queued ahead of
        // the commit below, so it runs first.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            // fragment is invisible, but still in the stack
            getChildFragmentManager().popBackStack();
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The first pair applies when a fragment is added or removed, and the pop pair applies
        // when Back pops it.
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter_pop, R.anim.exit_pop);

        if (addToBackStack) {
            // add, not replace, keeps the fragment underneath in place, which is why the overview
            // stays resumed under a remote.
            fragmentTransaction.add(R.id.mainRemoteFrame, newRemoteFragment);
            fragmentTransaction.addToBackStack(newRemoteFragment.getClass().getName());
        } else {
            // The replaced fragment is removed, and no entry is recorded, so Back has nothing to
            // pop.
            fragmentTransaction.replace(R.id.mainRemoteFrame, newRemoteFragment, newRemoteFragment.getClass().getName());
        }

        fragmentTransaction.commit();
    }

    public boolean isVisibleRemoteFragment(Fragment f) {
        Log.d("", "isVisibleRemoteFragment count: " + getChildFragmentManager().getBackStackEntryCount());
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // Relies on showRemoteFragment naming entries by class name. A fragment shown by
            // replace has no entry, so it is never reported as visible.
            FragmentManager.BackStackEntry backEntry = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1);
            Log.d("", "isVisibleRemoteFragment class: " + backEntry.getName());
            if (f.getClass().getName().equals(backEntry.getName())) {
                Log.d("", "isVisibleRemoteFragment: true");
                return true;
            }
        }
        Log.d("", "isVisibleRemoteFragment: false");
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupKeyEventListener();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes what a remote may have set, so the activity's other screens open with normal
        // layout and free orientation.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }

}
