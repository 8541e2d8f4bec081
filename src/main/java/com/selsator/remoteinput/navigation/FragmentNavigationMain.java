/*
 * Builds the navigation drawer: six fixed items from the layout, plus two collapsible lists filled
 * at runtime (one with known devices and an add-device entry, one with remotes). Every click goes
 * to onNavigationItemClicked. It toggles a list, opens a content fragment or settings through
 * MainActivity, or, for a list entry, selects a device by the IP in its tag or shows a remote by
 * its view id. The clicked id is stored on MainActivity so that restoreNaviagtion can highlight it
 * again when the view is recreated. While started, the fragment is registered with the device
 * registry and rebuilds the device list on the UI thread on each update.
 */
package com.selsator.remoteinput.navigation;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsator.remoteinput.MainActivity;
import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.device.Device;
import com.selsator.remoteinput.device.DeviceChangedReceiver;
import com.selsator.remoteinput.device.FragmentDevices;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.info.FragmentHelp;
import com.selsator.remoteinput.info.FragmentInfo;
import com.selsator.remoteinput.remote.Remote;
import com.selsator.remoteinput.upgrade.FragmentUpgrade;

import java.util.ArrayList;

public class FragmentNavigationMain extends Fragment implements DeviceChangedReceiver {

    /**
     * Child positions inside an item for the icon, text and indicator. The getters below check the
     * child count first and return null when that position is missing.
     */
    private static final int CHILD_INDEX_ICON = 0;
    private static final int CHILD_INDEX_TEXT = 1;
    private static final int CHILD_INDEX_INDICATOR = 2;

    View navigationFragment;
    MobileApp app;

    RelativeLayout itemDevices;
    RelativeLayout itemRemotes;

    LinearLayout containerDevices;
    LinearLayout containerRemotes;

    /**
     * Holds only the six fixed items. The selection highlight applies only to views in this list,
     * so device and remote entries are never highlighted.
     */
    ArrayList<View> navigationItems = new ArrayList<>();

    View.OnClickListener onNavigationItemClickedListener;
    View.OnTouchListener onNavigationItemTouchedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = ((MobileApp) getActivity().getApplication());

        navigationFragment = inflater.inflate(R.layout.fragment_navigation_main, container, false);
        setupNavigation();
        // Runs after setupNavigation so the fixed items exist when the stored id is looked up.
        restoreNaviagtion();
        return navigationFragment;
    }

    private void setupNavigation() {
        Log.d("rcc", "Setting up navigation");

        onNavigationItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationItemClicked(v);
            }
        };

        onNavigationItemTouchedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any action other than down and up, such as a move or cancel, resets the
                // background to the normal colour. Returning false leaves the event unconsumed, so
                // the click listener still fires.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        v.setBackgroundColor(getResources().getColor(R.color.navigation_item));
                        break;
                }
                return false;
            }
        };

        // Collect all navigation items
        itemDevices = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemDevices);
        itemRemotes = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemRemotes);

        RelativeLayout itemUpgrade = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemUpgrade);
        RelativeLayout itemInfo = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemInfo);
        RelativeLayout itemHelp = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemHelp);
        RelativeLayout itemSettings = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemSettings);

        // Keep track of these navigation items
        navigationItems.add(itemDevices);
        navigationItems.add(itemRemotes);
        navigationItems.add(itemUpgrade);
        navigationItems.add(itemInfo);
        navigationItems.add(itemHelp);
        navigationItems.add(itemSettings);

        // Add the listeners
        for (View navigationItem : navigationItems) {
            navigationItem.setOnClickListener(onNavigationItemClickedListener);
            navigationItem.setOnTouchListener(onNavigationItemTouchedListener);
        }

        // Devices and Remotes container
        containerDevices = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationDevicesContainer);
        containerRemotes = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationRemotesContainer);

        // Fill lists, then initially collapse them
        refreshDevices();
        refreshRemotes();
        hideDeviceList();
        hideRemotesList();
    }

    public void restoreNaviagtion() {
        // Only a positive stored id is looked up, and the item is highlighted only if a view with
        // that id exists in this fragment.
        int lastNavigationId = ((MainActivity) getActivity()).getLastNavigationId();

        if(lastNavigationId > 0) {
            View item = navigationFragment.findViewById(lastNavigationId);
            if(item != null) {
                setNavigationItemSelected(item, true);
            }
        }
    }

    public void refreshNavigationItems() {
        // Posting to the UI thread lets this be called from a background thread, since views may
        // only be changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
                refreshRemotes();
            }
        });
    }

    public void refreshDevices() {
        try {
            // Entries are rebuilt from scratch on every call, so the previous views and their
            // listeners are dropped.
            containerDevices.removeAllViews();
            // Sorting by last seen before reading the list makes the drawer show entries in that
            // order.
            app.getDevices().sortByLastSeen();
            for (Device device : app.getDevices().getDeviceList()) {
                containerDevices.addView(buildNavigationItem(device));
            }

            // add device button
            String title = getString(R.string.devicecs_add);
            Drawable icon = getResources().getDrawable(R.drawable.ic_add_black_48dp);
            Drawable indicator = null;
            // The add entry is always last and has no indicator. Its fixed id routes its click to
            // the device-screen case in onNavigationItemClicked. It gets the click listener but
            // not the touch listener.
            RelativeLayout deviceAdd = new NavigationItem(getActivity(), title, icon, indicator);
            deviceAdd.setId(R.id.mainNavigationItemDevicesAdd);
            deviceAdd.setOnClickListener(onNavigationItemClickedListener);

            containerDevices.addView(deviceAdd);
            // end device button
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshRemotes() {
        // Unlike refreshDevices, this has no catch, so an exception reaches the caller.
        containerRemotes.removeAllViews();
        for (Remote remote : app.getRemotes().getRemotesList()) {
            containerRemotes.addView(buildNavigationItem(remote));
        }
    }

    private NavigationItem buildNavigationItem(Device device) {
        String title = device.getName();
        Drawable icon = device.getConnectionIcon(getActivity());
        Drawable indicator = null;
        NavigationItem deviceLayout = new NavigationItem(getActivity(), title, icon, indicator);
        deviceLayout.setOnClickListener(onNavigationItemClickedListener);
        // The click handler reads this IP to select the device. The view gets no id of its own.
        deviceLayout.setTag(device.getIp());
        return deviceLayout;
    }

    private NavigationItem buildNavigationItem(Remote remote) {
        String title = remote.getName();
        // mutate gives this entry its own drawable state, so later changes to it do not spread to
        // other drawables loaded from the same resource.
        Drawable icon = remote.getIcon().mutate();
        Drawable indicator = remote.getIndicatorIcon(getActivity());
        NavigationItem remoteLayout = new NavigationItem(getActivity(), title, icon.mutate(), indicator);
        remoteLayout.setOnClickListener(onNavigationItemClickedListener);
        // The view id carries the remote id, and showRemote looks the remote up by that id.
        remoteLayout.setId(remote.getId());
        return remoteLayout;
    }

    public void toggleDeviceList() {
        // Open means VISIBLE. Show and hide each do nothing when the container is already in the
        // target state, so repeated calls are harmless.
        if (isDevicesContainerOpen()) {
            hideDeviceList();
        } else {
            showDeviceList();
        }
    }

    public void showDeviceList() {
        if (!isDevicesContainerOpen()) {
            UiHelper.expandView(containerDevices);
            // The arrow is the third child of the fixed item; if the item has fewer children, null
            // is passed.
            UiHelper.turnViewUp(getIndicatorFromItem(itemDevices));
        }
    }

    public void hideDeviceList() {
        if (isDevicesContainerOpen()) {
            UiHelper.collapseView(containerDevices);
            UiHelper.turnViewDown(getIndicatorFromItem(itemDevices));
        }
    }

    private boolean isDevicesContainerOpen() {
        return (containerDevices.getVisibility() == View.VISIBLE);
    }

    public void toggleRemotesList() {
        if (isRemotesContainerOpen()) {
            hideRemotesList();
        } else {
            showRemotesList();
        }
    }

    public void showRemotesList() {
        if (!isRemotesContainerOpen()) {
            UiHelper.expandView(containerRemotes);
            UiHelper.turnViewUp(getIndicatorFromItem(itemRemotes));
        }
    }

    public void hideRemotesList() {
        if (isRemotesContainerOpen()) {
            UiHelper.collapseView(containerRemotes);
            UiHelper.turnViewDown(getIndicatorFromItem(itemRemotes));
        }
    }

    private boolean isRemotesContainerOpen() {
        return (containerRemotes.getVisibility() == View.VISIBLE);
    }

    public void showRemote(int remoteId) {
        // The id is resolved to a remote object through the registry before it is shown, and the
        // drawer closes afterwards.
        app.showRemote(app.getRemotes().getRemoteById(remoteId));
        closeNavigation();
    }

    private ImageView getIconFromItem(View item) {
        ImageView icon = null;
        // The item must be a ViewGroup, or the cast throws.
        if (((ViewGroup) item).getChildCount() > 0) {
            icon = (ImageView) ((ViewGroup) item).getChildAt(CHILD_INDEX_ICON);
        }
        return icon;
    }

    private TextView getTextFromItem(View item) {
        TextView text = null;
        if (((ViewGroup) item).getChildCount() > 1) {
            text = (TextView) ((ViewGroup) item).getChildAt(CHILD_INDEX_TEXT);
        }
        return text;
    }

    private ImageView getIndicatorFromItem(View item) {
        ImageView indicator = null;
        if (((ViewGroup) item).getChildCount() > 2) {
            indicator = (ImageView) ((ViewGroup) item).getChildAt(CHILD_INDEX_INDICATOR);
        }
        return indicator;
    }

    private void onNavigationItemClicked(View item) {
        // Fixed ids are matched first. Any other id is treated as a list entry and dispatched by
        // the id of its parent container.
        switch (item.getId()) {
            case R.id.mainNavigationItemDevicesAdd:
                ((MainActivity) getActivity()).showContentFragment(new FragmentDevices(), true);
                closeNavigation();
                break;
            case R.id.mainNavigationItemDevices:
                toggleDeviceList();
                break;
            case R.id.mainNavigationItemRemotes:
                toggleRemotesList();
                break;
            case R.id.mainNavigationItemUpgrade:
                ((MainActivity) getActivity()).showContentFragment(new FragmentUpgrade(), true);
                closeNavigation();
                break;
            case R.id.mainNavigationItemInfo:
                ((MainActivity) getActivity()).showContentFragment(new FragmentInfo(), true);
                closeNavigation();
                break;
            case R.id.mainNavigationItemHelp:
                ((MainActivity) getActivity()).showContentFragment(new FragmentHelp(), true);
                closeNavigation();
                break;
            case R.id.mainNavigationItemSettings:
                ((MainActivity) getActivity()).showSettings();
                closeNavigation();
                break;
            default:
                Log.d("rcc", "Nav item clicked: " + item.getId());

                // Device entries carry no id and land here, as do remote entries, whose id is a
                // remote id. An entry in neither container falls through with no action.
                int parentId = ((ViewGroup) item.getParent()).getId();
                switch (parentId) {
                    case R.id.mainNavigationDevicesContainer:
                        app.getDevices().setCurrentDeviceIP((String) item.getTag());
                        // The return value is not used here.
                        app.getDevices().getCurrentDevice(app);
                        break;
                    case R.id.mainNavigationRemotesContainer:
                        showRemote(item.getId());
                        break;
                }
                break;
        }

        // For a fixed item, all fixed items are cleared and then the clicked one is highlighted.
        // The id is stored for every click. A device entry stores View.NO_ID (-1), which
        // restoreNaviagtion skips because it is not positive.
        if (navigationItems.contains(item)) {
            for(View navigationItem : navigationItems) {
                setNavigationItemSelected(navigationItem, false);
            }
            setNavigationItemSelected(item, true);
        }

        ((MainActivity) getActivity()).setLastNavigationId(item.getId());
    }

    /**
     * Behaves like a click, so the same dispatch, highlighting and stored id apply. An unknown id
     * is only logged.
     */
    public void showNavigationItem(int id) {
        View item = navigationFragment.findViewById(id);
        if(item != null) {
            onNavigationItemClicked(item);
        }
        else {
            Log.e("rcc", "Can't show navigation item, id not found: " + id);
        }
    }

    private void setNavigationItemSelected(View item, boolean selected) {
        if (selected) {
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item_highlighted));
        } else {
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item));
        }
    }

    private void closeNavigation() {
        ((MainActivity) getActivity()).getDrawerLayout().closeDrawers();
    }

    private void openNavigation() {
        ((MainActivity) getActivity()).getDrawerLayout().openDrawer(((MainActivity) getActivity()).getNavigationFrame());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so device updates while the fragment is
        // stopped do not touch this view.
        app.getDevices().addUpdateReceiver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getDevices().removeUpdateReceiver(this);
    }

    @Override
    public void onDevicesUpdated() {
        // Posting keeps the rebuild on the UI thread, whichever thread the registry calls from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
            }
        });
    }

}
