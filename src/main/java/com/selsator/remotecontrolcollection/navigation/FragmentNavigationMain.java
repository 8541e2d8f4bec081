/*
 * Builds the navigation drawer. It has six fixed rows (devices, remotes, upgrade, info, help,
 * settings) and two collapsible lists that are filled at runtime with one row per known device and
 * per remote. All rows share one click handler, onNavigationItemClicked. It either opens a content
 * fragment through MainActivity, toggles a list, or selects a device or remote. It then saves the
 * clicked id in the activity, so restoreNaviagtion can highlight that row when the view is
 * rebuilt. While started, the fragment is registered with the device registry and rebuilds the
 * device list on each update.
 */
package com.selsator.remotecontrolcollection.navigation;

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

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.device.DeviceChangedReceiver;
import com.selsator.remotecontrolcollection.device.FragmentDevices;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.info.FragmentHelp;
import com.selsator.remotecontrolcollection.info.FragmentInfo;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.upgrade.FragmentUpgrade;

import java.util.ArrayList;

public class FragmentNavigationMain extends Fragment implements DeviceChangedReceiver {

    /**
     * Positions of the icon, text and indicator among a row's children; the getters below rely on
     * the row layout keeping this order.
     */
    private static final int CHILD_INDEX_ICON = 0;
    private static final int CHILD_INDEX_TEXT = 1;
    private static final int CHILD_INDEX_INDICATOR = 2;

    MobileApp app;

    View navigationFragment;
    RelativeLayout itemDevices, itemRemotes;
    LinearLayout containerDevices, containerRemotes;

    View.OnClickListener onNavigationItemClickedListener;
    View.OnTouchListener onNavigationItemTouchedListener;

    /**
     * Holds only the six fixed rows; device and remote rows are never added, so clicking them
     * changes no highlight.
     */
    ArrayList<View> navigationItems = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        app = (MobileApp) getActivity().getApplication();

        navigationFragment = inflater.inflate(R.layout.fragment_navigation_main, container, false);

        setupNavigation();
        // Runs after setupNavigation because it searches the inflated view, and the rows added to
        // the lists can then be found by id as well.
        restoreNaviagtion();

        return navigationFragment;
    }

    private void setupNavigation() {
        Log.d("rcc", "Setting up navigation");

        // One shared listener, so every row, fixed or dynamic, goes through
        // onNavigationItemClicked.
        onNavigationItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationItemClicked(v);
            }
        };

        onNavigationItemTouchedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                // Down and up leave the background alone; any other action, such as a move or
                // cancel, resets it to the normal row color and so clears a highlight.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        break;

                    case MotionEvent.ACTION_UP:

                        break;

                    default:
                        v.setBackgroundColor(getResources().getColor(R.color.navigation_item));
                }

                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        };

        itemDevices = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemDevices);
        itemRemotes = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemRemotes);
        RelativeLayout itemUpgrade = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemUpgrade);
        RelativeLayout itemInfo = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemInfo);
        RelativeLayout itemHelp = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemHelp);
        RelativeLayout itemSettings = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemSettings);

        navigationItems.add(itemDevices);
        navigationItems.add(itemRemotes);
        navigationItems.add(itemUpgrade);
        navigationItems.add(itemInfo);
        navigationItems.add(itemHelp);
        navigationItems.add(itemSettings);

        for (View navigationItem : navigationItems) {
            navigationItem.setOnClickListener(onNavigationItemClickedListener);
            navigationItem.setOnTouchListener(onNavigationItemTouchedListener);
        }

        containerDevices = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationDevicesContainer);
        containerRemotes = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationRemotesContainer);

        // The lists are filled before they are hidden; hide only collapses a visible container, so
        // afterwards both lists are closed.
        refreshDevices();
        refreshRemotes();

        hideDeviceList();
        hideRemotesList();

    }

    public void restoreNaviagtion() {
        int lastNavigationId = ((MainActivity)getActivity()).getLastNavigationId();
        // An id of zero or less means nothing has been saved yet, and an id missing from this view
        // is skipped.
        if (lastNavigationId > 0) {
            View item = navigationFragment.findViewById(lastNavigationId);
            if (item != null) {
                setNavigationItemSelected(item, true);
            }
        }
    }

    /**
     * The rebuild is posted to the UI thread because it replaces views.
     */
    public void refreshNavigationItems() {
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
            // The list is rebuilt from scratch each time, so removed devices disappear and the
            // order follows sortByLastSeen.
            containerDevices.removeAllViews();
            app.getDevices().sortByLastSeen();
            for (Device device : app.getDevices().getDeviceList()) {
                containerDevices.addView(buildNavigationItem(device));
            }
            // The add-device row is appended last and given a static id, so the click switch can
            // route it to FragmentDevices.
            String title = getString(R.string.devicecs_add);
            Drawable icon = getResources().getDrawable(R.drawable.ic_add_black_48dp);
            Drawable indicator = null;
            RelativeLayout deviceAdd = new NavigationItem(getActivity(), title, icon, indicator);
            deviceAdd.setId(R.id.mainNavigationItemDevicesAdd);
            deviceAdd.setOnClickListener(onNavigationItemClickedListener);
            containerDevices.addView(deviceAdd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshRemotes() {
        containerRemotes.removeAllViews();
        for (Remote remote : app.getRemotes().getRemotesList()) {
            containerRemotes.addView(buildNavigationItem(remote));
        }
    }

    /**
     * Returns a RelativeLayout build to represent a device
     *
     * @param device Device to represent
     */
    private NavigationItem buildNavigationItem(Device device) {
        String title = device.getName();
        Drawable icon = device.getConnectionIcon(getActivity());
        Drawable indicator = null;
        NavigationItem deviceLayout = new NavigationItem(getActivity(), title, icon, indicator);
        deviceLayout.setOnClickListener(onNavigationItemClickedListener);
        // Device rows have no static id; the IP stored as the tag is how a click identifies the
        // device.
        deviceLayout.setTag(device.getIp());
        return deviceLayout;
    }

    /**
     * Returns a RelativeLayout build to represent a remote
     *
     * @param remote Remote to represent
     */
    private NavigationItem buildNavigationItem(Remote remote) {
        String title = remote.getName();
        // mutate gives this row its own drawable state, so changing one row's icon does not affect
        // other users of the same resource.
        Drawable icon = remote.getIcon().mutate();
        Drawable indicator = remote.getIndicatorIcon(getActivity());
        NavigationItem remoteLayout = new NavigationItem(getActivity(), title, icon.mutate(), indicator);
        remoteLayout.setOnClickListener(onNavigationItemClickedListener);
        // The remote's id becomes the view id, and showRemote later uses it to find the remote.
        remoteLayout.setId(remote.getId());

        return remoteLayout;
    }

    public void toggleDeviceList() {
        // A container counts as open when it is VISIBLE; UiHelper animates the expand or collapse
        // and turns the row's arrow.
        if (isDevicesContainerOpen()) {
            hideDeviceList();
        } else {
            showDeviceList();
        }
    }

    public void showDeviceList() {
        if (!isDevicesContainerOpen()) {
            UiHelper.expandView(containerDevices);
            // getIndicatorFromItem returns null when the fixed row has fewer than three children.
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
        // Uses the view id as a position in the remotes list, shows that remote and then closes
        // the drawer.
        app.showRemote(app.getRemotes().getRemotesList().get(remoteId));
        closeNavigation();
    }

    private ImageView getIconFromItem(View item) {
        ImageView icon = null;
        // Each of these getters checks the child count first and returns null when no child exists
        // at its position.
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
        // Fixed rows are matched by their layout ids; device and remote rows fall through to
        // default.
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

            // navigation items for devices and remotes do not have static IDs
            default:
                Log.d("rcc", "Nav item clicked: " + item.getId());
                // Dynamic rows are told apart by the container that holds them: rows in the
                // devices container carry an IP tag, and rows in the remotes container carry the
                // remote id.
                int parentId = ((ViewGroup) item.getParent()).getId();

                switch (parentId) {
                    case R.id.mainNavigationDevicesContainer:
                        // Makes the clicked device current by its IP, then calls getCurrentDevice
                        // on the registry.
                        app.getDevices().setCurrentDeviceIP((String) item.getTag());
                        app.getDevices().getCurrentDevice(app);
                        break;
                    case R.id.mainNavigationRemotesContainer:
                        showRemote(item.getId());
                        break;
                }

                break;
        }

        // Only fixed rows are highlighted: all six are reset and the clicked one is set. After
        // that the id is saved in the activity for every click, including dynamic rows.
        if (navigationItems.contains(item)) {
            for (View navigationItem : navigationItems) {
                setNavigationItemSelected(navigationItem, false);
            }
            setNavigationItemSelected(item, true);
        }

        ((MainActivity)getActivity()).setLastNavigationId(item.getId());
    }

    /**
     * Simulates a tap: the row found by id takes the same path as a user click, including saving
     * its id.
     */
    public void showNavigationItem(int id) {
        View item = navigationFragment.findViewById(id);
        if (item != null) {
            onNavigationItemClicked(item);
        } else {
            Log.e("rcc", "Can't show navigation item, id not found: " + id);
        }
    }

    /**
     * The background color is the only mark of selection: highlighted when selected, normal
     * otherwise.
     */
    private void setNavigationItemSelected(View item, boolean selected) {
        if (selected) {
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item_highlighted));
        } else {
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item));
        }
    }

    /**
     * Closes every drawer of the activity's DrawerLayout.
     */
    private void closeNavigation() {
        ((MainActivity)getActivity()).getDrawerLayout().closeDrawers();
    }

    /**
     * Opens the drawer that holds the navigation frame supplied by MainActivity.
     */
    private void openNavigation() {
        ((MainActivity)getActivity()).getDrawerLayout().openDrawer(((MainActivity)getActivity()).getNavigationFrame());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so device updates reach this fragment only between onStart and
        // onStop.
        app.getDevices().addUpdateReceiver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getDevices().removeUpdateReceiver(this);
    }

    @Override
    public void onDevicesUpdated() {
        // The rebuild is posted to the UI thread because it replaces views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
            }
        });
    }
}
