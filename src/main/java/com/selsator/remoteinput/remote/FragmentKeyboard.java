/*
 * Hosts a two-page ViewPager with a general and an advanced keyboard page and keeps the soft
 * keyboard open while visible. On resume it leaves fullscreen, shows the soft keyboard, checks the
 * unlock state and shows an ad banner and a hint. A layout listener tracks the soft keyboard, and
 * when the keyboard closes after having been open it asks the app to show a remote with null.
 */
package com.selsator.remoteinput.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.HintHelper;
import com.selsator.remoteinput.helper.UiHelper;

public class FragmentKeyboard extends Fragment {

    MobileApp app;

    Remote currentRemote;

    View keyboardFragment;

    ViewPager viewPager;

    boolean keyboardVisible = false;

    int screenHeightDip;
    int screenWidthDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard, container, false);
        setupUI();
        // Takes the second entry of the remote list by position rather than by id.
        currentRemote = app.getRemotes().getRemotesList().get(1);
        return keyboardFragment;
    }

    private void setupUI() {

        viewPager = (ViewPager) keyboardFragment.findViewById(R.id.viewPager);


        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            // Both pages are created once with the adapter and returned as the same instances on
            // every getItem call.
            FragmentKeyboardDefault keyboardDefault = new FragmentKeyboardDefault();
            FragmentKeyboardAdvanced keyboardAdvanced = new FragmentKeyboardAdvanced();

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 or 1 returns null.
                Fragment item = null;
                switch (position) {
                    case 0:
                        item = keyboardDefault;
                        break;
                    case 1:
                        item = keyboardAdvanced;
                        break;
                }
                return item;
            }

            /**
             * This method may be called by the ViewPager to obtain a title string
             * to describe the specified page. This method may return null
             * indicating no title for this page.
             *
             * @param position The position of the title requested
             * @return A title for the requested page
             */
            @Override
            public CharSequence getPageTitle(int position) {
                String title = null;
                switch (position) {
                    case 0:
                        title = getString(R.string.keyboard_send_general);
                        break;
                    case 1:
                        title = getString(R.string.keyboard_send_advances);
                        break;
                }
                return title;
            }
        };

        viewPager.setAdapter(adapter);

        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // This uses the same one-third test as the desktop view: a height difference
                    // above 33 percent of the display height means the soft keyboard is shown.
                    int heightDiff = viewPager.getRootView().getHeight() - viewPager.getHeight();

                    int heightMax = getActivity().getResources().getDisplayMetrics().heightPixels;

                    // check if keyboard is probably visible
                    if (heightDiff * 100 / heightMax > 33) {
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                        }
                    } else {
                        // Acts only on the change from shown to hidden, so layouts before the
                        // keyboard first appears do not navigate away.
                        if (keyboardVisible) {
                            keyboardVisible = false;
                            // navigate back
                            app.showRemote(null);
                        }
                    }
                } catch (Exception ex) {

                }

            }
        });

    }

    //region private methods
    private void checkLicense(Remote remote) {
        // check if remote is unlocked
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }

    }

    //endregion


    //region lifecycle
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // leave fullscreen
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());

        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        // The soft keyboard is opened on each resume, and the layout listener then records it as
        // visible.
        UiHelper.showKeyboard(getActivity());

        checkLicense(currentRemote);
        app.getAds().showAdBanner(keyboardFragment);
        // The number 4 is passed to HintHelper.showHint together with the hint id.
        app.getHints().showHint(HintHelper.HINT_KEYBOARD_ADVANCED, 4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

//endregion
}
