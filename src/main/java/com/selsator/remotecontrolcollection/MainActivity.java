/*
 * MainActivity hosts a toolbar, a navigation drawer and a content frame, and connects them to the
 * shared MobileApp object, the Play Store billing service, speech recognition and Wear messaging.
 * onCreate runs a fixed sequence: initialise or rebind the app, restore the two saved ids, build
 * the drawer, choose the content fragments, bind billing, connect the Google API client, then read
 * the launching intent. lastNavigationId and lastRemoteId are the shared state; saved instance
 * state, intent extras, deep links and the public setters write them, and setupUi, onResume and
 * onSaveInstanceState read them. Speech text from the recognizer, from a notification reply or
 * from a Wear message always ends in the same processSpeechResult call.
 */
package com.selsator.remotecontrolcollection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.RemoteInput;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.device.FragmentDevices;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.navigation.FragmentNavigationMain;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.Remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the callback for Wear messages, Google API connection events and Play
 * Store purchase events.
 */
public class MainActivity extends ActionBarActivity implements MessageApi.MessageListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PlayStorePurchaseListener {

    /**
     * Used as a key both in saved instance state and in the extras of a launching intent.
     */
    private static final String LAST_NAVIGATION_ID = "lastNavigationId";
    private static final String LAST_REMOTE_ID = "lastRemoteId";
    /**
     * Incoming Wear messages are handled only when their path equals this string; outgoing
     * messages use a different path, "/message_path".
     */
    private static final String MESSAGE_KEY = "rcc_wear_data";

    /**
     * Matched in onActivityResult to pick out recognizer results.
     */
    private static final int SPEECH_REQUEST_CODE = 1921;
    private static final int MAX_NAVIGATION_WIDTH = 320; // dp

    /**
     * Holds a navigation item resource id compared against R.id values; 0 means no item, so only
     * the start page is shown.
     */
    private int lastNavigationId;
    /**
     * Set from Remote.getId() by a deep link, and used in onResume as an index into the remotes
     * list.
     */
    private int lastRemoteId;

    MobileApp app;
    GoogleApiClient mGoogleApiClient;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    IInAppBillingService billingService;
    ServiceConnection mServiceConn;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FrameLayout navigationFrame;
    private FrameLayout contentFrame;
    private ActionBarDrawerToggle drawerToggle;
    private Fragment navigationFragment;

    private boolean mResolvingError = false;
    /**
     * Set when a deep link matched a remote; onResume consumes it once.
     */
    private boolean pendingDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets the window resize instead of panning when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        app = (MobileApp) getApplication();
        // The first activity initialises the app with itself as context; a later instance, such as
        // one recreated after rotation, only rebinds the context.
        if (!app.isInitialized) {
            app.initialize(this);
        } else {
            app.setContextActivity(this);
        }

        if (savedInstanceState != null) {
            lastNavigationId = savedInstanceState.getInt(LAST_NAVIGATION_ID, 0);
            lastRemoteId = savedInstanceState.getInt(LAST_REMOTE_ID, 0);
        } else {
            lastNavigationId = 0;
            lastRemoteId = 0;
        }

        // setupNavigation must run before setupUi, whose executePendingTransactions also commits
        // the navigation fragment; parseIntentData runs last because deep links need the app's
        // remotes list, so the ids it reads arrive after setupUi has already chosen the content
        // fragment.
        setupNavigation();
        setupUi();
        setupBilling();
        setupGoogleApiClient();
        parseIntentData(getIntent());
    }

    private void setupNavigation() {
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        navigationFrame = (FrameLayout) findViewById(R.id.mainNavigationFrame);
        contentFrame = (FrameLayout) findViewById(R.id.mainContentFrame);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainRootLayout);
        // Drawer width in dp is min(screen width minus toolbar height, 320); for a 360dp screen
        // and a 56dp toolbar that is 304dp, and on a 600dp screen it is capped at 320dp, so a
        // toolbar-wide strip of content always stays visible.
        int actionbarHeight = UiHelper.pxToDip((int) getResources().getDimension(R.dimen.toolbar_height), this);
        int screenWidth = UiHelper.getScreenWidthDip(this);
        int navigationWidthPx = UiHelper.dipToPx(Math.min(screenWidth - actionbarHeight, MAX_NAVIGATION_WIDTH), this);

        RelativeLayout.LayoutParams navigationParams = new RelativeLayout.LayoutParams(
                navigationWidthPx,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Pushes the drawer down by the toolbar's height so it opens below the toolbar rather than
        // over it.
        navigationParams.topMargin = toolbar.getLayoutParams().height;
        navigationFrame.setLayoutParams(navigationParams);

        // handle drawer visibility
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Forces onPrepareOptionsMenu to run again for the new drawer state.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();

                ((FragmentNavigationMain)navigationFragment).refreshNavigationItems();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);
        // Aligns the drawer indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setHomeButtonEnabled(true);

        // A new navigation fragment replaces the old one on every onCreate, including recreation.
        navigationFragment = new FragmentNavigationMain();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainNavigationFrame, navigationFragment);
        transaction.commit();
    }

    private void setupUi() {
        // Commits pending transactions first so the back stack count reflects what the fragment
        // manager restored; after recreation the count is above zero and the content fragments are
        // not added a second time.
        getSupportFragmentManager().executePendingTransactions();
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {

            // add startpage
            showContentFragment(new FragmentStart(), false);

            // add default fragment
            Fragment newContentFragment = null;
            // Only these two ids add a fragment; 0 or any other id, including the remotes
            // container id set by a deep link, leaves the start page alone.
            switch (lastNavigationId) {
                case R.id.mainNavigationItemRemotes:
                    newContentFragment = new FragmentRemotes();
                    break;
                case R.id.mainNavigationItemDevices:
                    newContentFragment = new FragmentDevices();
                    break;
            }

            if (newContentFragment != null) {
                // Added on top of the start page and put on the back stack, so pressing Back
                // removes it and shows the start page again.
                showContentFragment(newContentFragment, true);
            }
        }
    }

    private void setupBilling() {
        // Bind to the in-app billing service
        try {
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d("rcc", "onServiceDisconnected: " + name.toString());
                    // Both this reference and the upgrades object are cleared so neither uses a
                    // dead binder.
                    billingService = null;
                    app.getUpgrades().setBillingService(null);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d("rcc", "onServiceConnected: " + name.toString());
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    app.getUpgrades().setBillingService(billingService);

                    // restorePurchases runs on its own thread instead of the main thread that
                    // delivers onServiceConnected.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            app.getUpgrades().restorePurchases();
                        }
                    };
                    thread.start();
                }
            };

            // The package is set so the intent is explicit, which bindService requires on newer
            // Android versions, and only the Play Store's service can answer it.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValidPurchase(String signedData) {
        // Both purchase callbacks delegate to the app's upgrades object.
        return app.getUpgrades().isValidPurchase(signedData);
    }

    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        app.getUpgrades().onInAppPurchaseFinished(result);
    }

    private void setupGoogleApiClient() {
        // Create GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(AppIndex.APP_INDEX_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connect to GoogleApiClient
        mGoogleApiClient.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The speech action is consumed here; every other item goes to the default handling, which
        // includes the drawer toggle.
        if (item.getItemId() == R.id.action_speech) {
            invokeSpeechRecognition();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void showSettings() {
        Intent activityIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(activityIntent);
    }

    /**
     * Nothing happens when a fragment of the same class is already visible; with addToBackStack
     * the new fragment is added above the current one and can be popped, otherwise it replaces the
     * frame's contents.
     */
    public void showContentFragment(Fragment newContentFragment, boolean addToBackStack) {
        if (!isVisibleContentFragment(newContentFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter_pop,
                    R.anim.exit_pop);

            if (addToBackStack) {
                transaction.add(R.id.mainContentFrame, newContentFragment);
                transaction.addToBackStack(null);
            } else {
                transaction.replace(R.id.mainContentFrame, newContentFragment);
            }

            transaction.commit();
        }
    }

    /**
     * Compares classes only, so a different instance of the same class counts as visible; a null
     * fragment or an empty frame gives false.
     */
    public boolean isVisibleContentFragment(Fragment fragment) {
        return fragment != null && getCurrentContentFragment() != null
                && getCurrentContentFragment().getClass() == fragment.getClass();
    }

    public void showToolbar() {
        try {
            if (toolbar != null && !isToolbarVisible()) {
                // The starting margin is captured once, before the animation runs.
                final int oldTopMargin = ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin;
                final Animation animation = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                        // Because the guard requires a negative margin, this branch does the work;
                        // for a hidden 56px toolbar at -57 the margin becomes -57 + 57 * t,
                        // reaching 0 at the end.
                        if (oldTopMargin < 0) {
                            params.topMargin = (int) (oldTopMargin + (0 - oldTopMargin) * interpolatedTime);
                        } else {
                            params.topMargin = (int) (oldTopMargin + (oldTopMargin + 0) * interpolatedTime);
                        }
                        // The animation changes layout params on each frame instead of applying a
                        // transform, so the views below the toolbar move with it.
                        toolbar.setLayoutParams(params);
                    }
                };

                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                toolbar.startAnimation(animation);
            }
        } catch (Exception ex) {
            Log.e("rcc", "Unable to fade in toolbar");
            ex.printStackTrace();
        }
    }

    public void hideToolbar() {
        try {
            if (toolbar != null && isToolbarVisible()) {
                // One pixel beyond the measured height keeps the final margin negative even when
                // the height is 0; a 168px toolbar ends at -169, so isToolbarVisible then reports
                // false.
                final int newTopMargin = (toolbar.getMeasuredHeight() * -1) - 1;
                final Animation animation = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                        // Interpolates from 0 rather than from the current margin, which the
                        // visibility guard keeps at 0 or above.
                        params.topMargin = (int) (newTopMargin * interpolatedTime);
                        toolbar.setLayoutParams(params);
                    }
                };

                animation.setDuration(UiHelper.ANIMATION_DURATION_SLOW);
                toolbar.startAnimation(animation);
            }
        } catch (Exception ex) {
            Log.e("rcc", "Unable to fade out toolbar");
            ex.printStackTrace();
        }
    }

    public boolean isToolbarVisible() {
        if (toolbar != null) {
            // Visibility is defined purely by the sign of the top margin that showToolbar and
            // hideToolbar animate.
            return ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin >= 0;
        }
        return false;
    }

    public void invokeSpeechRecognition() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // When no activity handles the recognizer intent, startActivityForResult throws, and
            // the catch below shows a toast instead.
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (Exception e) {
            UiHelper.showToast(getString(R.string.error_no_speech_recognition), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("rcc", "Processing activity result");
        // Results for request code 1920 go to the upgrades object whatever their result code;
        // recognizer results are used only when the user did not cancel.
        if (requestCode == 1920) {
            app.getUpgrades().parsePurchase(resultCode, data);
        } else if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> speechResult = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The list holds the recognizer's candidate phrases.
            app.getCommandDetection().processSpeechResult(speechResult);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("rcc", "onNewIntent");
        // Ids, speech and deep links from the new intent are read before the superclass call;
        // lastNavigationId does not change the fragments already shown.
        parseIntentData(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("rcc", "Connected to Google Api Service");
        // The message listener is only registered once the client is connected, so no Wear
        // messages arrive before that.
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        app.showWearNotification();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("rcc", "onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("rcc", "onConnectionFailed: " + connectionResult.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects on every start unless an error resolution is in progress.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            app.onResume();

            // check if there is a pending deep link
            if (pendingDeepLink) {
                // lastRemoteId is used as a list index here; if showRemote throws, the flag stays
                // set and the deep link is tried again on the next resume.
                app.showRemote(app.getRemotes().getRemotesList().get(lastRemoteId));
                pendingDeepLink = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingService is non-null only while the service is connected, so unbind runs only
        // while the connection is live.
        if (billingService != null) {
            unbindService(mServiceConn);
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.d("rcc", "Disconnecting Google API client");
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("rcc", "onSaveInstanceState: " + lastNavigationId);
        // Both ids come back through savedInstanceState in onCreate.
        savedInstanceState.putInt(LAST_NAVIGATION_ID, lastNavigationId);
        savedInstanceState.putInt(LAST_REMOTE_ID, lastRemoteId);
        super.onSaveInstanceState(savedInstanceState);
    }

    private CharSequence getSpeechInput(Intent intent) {
        try {
            // Returns the text under MobileApp.EXTRA_VOICE_REPLY when the intent carries remote
            // input results, such as a notification reply; otherwise it returns null.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

            if (remoteInput != null) {
                return remoteInput.getCharSequence(MobileApp.EXTRA_VOICE_REPLY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void parseIntentData(Intent intent) {
        Log.d("rcc", "Parsing intent data");

        // check for navigation and remote ids
        if (intent.getExtras() != null) {
            lastNavigationId = intent.getExtras().getInt(LAST_NAVIGATION_ID, 0);
            lastRemoteId = intent.getExtras().getInt(LAST_REMOTE_ID, 0);
        }

        // check for speech input
        CharSequence speechInput = getSpeechInput(intent);
        if (speechInput != null) {
            // The notification reply is wrapped as a one-item list so it matches the recognizer's
            // result format.
            List<String> speechResult = new ArrayList<String>();
            speechResult.add(speechInput.toString());
            app.getCommandDetection().processSpeechResult(speechResult);
        }

        // check for deep link
        if (intent.getData() != null) {
            String intentDataString = intent.getData().toString();
            Log.d("rcc", "Intent data: " + intentDataString);
            // A remote is chosen by substring, taking the first in list order whose universal name
            // appears anywhere in the data; data containing "remote/tv" matches a remote named
            // "tv", but an earlier remote named "t" would win.
            if (intentDataString.contains("remote/")) {
                // this is a deep link to a remote
                for (Remote remote : app.getRemotes().getRemotesList()) {
                    if (intentDataString.contains(remote.getUniversalName())) {
                        Log.i("rcc", "Starting remote from deep link: " + remote.getName());
                        lastRemoteId = remote.getId();
                        // Only the ids and a flag are set here; onResume shows the remote once the
                        // activity is running.
                        lastNavigationId = R.id.mainNavigationRemotesContainer;
                        pendingDeepLink = true;
                        break;
                    }
                }
            }
        }
    }

    public void sendDataToWear(String message) {
        // Each call starts a separate thread, because the sender blocks while waiting for results.
        new SendToDataLayerThread("/message_path", message).start();
    }

    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // await blocks until the connected nodes are known, which is why this runs on its own
            // thread; the message then goes to every connected node.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            for (Node node : nodes.getNodes()) {
                // getBytes uses the platform default charset, and each send waits for its result
                // before the next node.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("rcc", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    // Log an error
                    Log.v("rcc", "ERROR: failed to send Message");
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("rcc", "onMessageReceived: " + messageEvent.getPath());
        if (messageEvent.getPath().equals(MESSAGE_KEY)) {
            final byte[] data = messageEvent.getData();
            // The first byte selects the handling; an empty payload makes this read throw an
            // ArrayIndexOutOfBoundsException.
            switch (data[0]) {
                case CommandsV3.cmd_wear_command:
                    // For a Wear command the second byte picks the sub-command.
                    switch (data[1]) {
                        case CommandsV3.cmd_speech:
                            // speech input from the wear app
                            String speechInput = DataHelper.decodeUTF8(data, 3);
                            List<String> speechResult = new ArrayList<String>();
                            speechResult.add(speechInput);
                            app.getCommandDetection().processSpeechResult(speechResult);
                            break;
                        default:
                            Log.d("rcc", "Received unknown command from wear app");
                            break;
                    }
                    break;
                default:
                    Log.d("rcc", "Forwarding command from wear app");
                    // Any other leading byte forwards the whole payload unchanged as a command
                    // with high priority.
                    Command wearCommand = new Command(data);
                    wearCommand.setPriority(Command.PRIORITY_HIGH);
                    // The app object is passed as the second argument of sendCommand.
                    app.getNetwork().sendCommand(wearCommand, app);
                    break;
            }
        }
    }

    public int getLastNavigationId() {
        return lastNavigationId;
    }

    /**
     * Saved in onSaveInstanceState and used to choose the content fragment only on a recreation
     * whose back stack is empty.
     */
    public void setLastNavigationId(int id) {
        lastNavigationId = id;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public FrameLayout getNavigationFrame() {
        return navigationFrame;
    }

    public void setNavigationFrame(FrameLayout navigationFrame) {
        this.navigationFrame = navigationFrame;
    }

    public Fragment getNavigationFragment() {
        return navigationFragment;
    }

    public void setNavigationFragment(Fragment navigationFragment) {
        this.navigationFragment = navigationFragment;
    }

    public FrameLayout getContentFrame() {
        return contentFrame;
    }

    public Fragment getCurrentContentFragment() {
        // With several fragments added to the content frame, the fragment manager returns the most
        // recently added one, so this is the top of the stack that showContentFragment builds.
        return getSupportFragmentManager().findFragmentById(R.id.mainContentFrame);
    }

    public GoogleApiClient getGoogleApiClient() {
        // The client may still be connecting or disconnected when callers receive it.
        return mGoogleApiClient;
    }

    public int getLastRemoteId() {
        return lastRemoteId;
    }

    /**
     * Read as a list index in onResume while a deep link is pending, and saved with the instance
     * state.
     */
    public void setLastRemoteId(int lastRemoteId) {
        this.lastRemoteId = lastRemoteId;
    }

}
