/*
 * Runs the phone app's main screen: a toolbar, a side drawer of navigation items and a content
 * frame that shows one fragment at a time. It also binds the Play billing service for the app's
 * upgrades, and connects a GoogleApiClient with the Wearable and AppIndex APIs to receive commands
 * from a wear device. Speech text reaches the app's command detection from three sources: the
 * recognizer activity, a notification voice reply and a wear message. lastNavigationId and
 * lastRemoteId are shared by saved state, intent extras, deep links and the public setters.
 * onCreate must fill them before setupUi reads them. A matched deep link is only shown later, in
 * onResume.
 */
package com.selsator.remoteinput;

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
import com.selsator.remoteinput.command.Command;
import com.selsator.remoteinput.command.CommandsV3;
import com.selsator.remoteinput.device.FragmentDevices;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.helper.UiHelper;
import com.selsator.remoteinput.navigation.FragmentNavigationMain;
import com.selsator.remoteinput.remote.FragmentRemotes;
import com.selsator.remoteinput.remote.Remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the wear message listener, the API client's connection callbacks and the
 * Play Store purchase listener. Its purchase callbacks only pass the call on to the app's upgrades
 * object.
 */
public class MainActivity extends ActionBarActivity
        implements MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        PlayStorePurchaseListener {

    /**
     * onMessageReceived acts only on messages whose path equals this key; messages on any other
     * path are only logged.
     */
    private static final String MESSAGE_KEY = "rcc_wear_data";
    /**
     * This is the request code given to startActivityForResult for the recognizer, and
     * onActivityResult matches it to route the result.
     */
    private static final int SPEECH_REQUEST_CODE = 1921;

    /**
     * The same keys are read from the saved instance state and from intent extras, so an intent
     * can carry the ids in the same form as a restored state.
     */
    private static final String LAST_NAVIGATION_ID = "lastNavigationId";
    private static final String LAST_REMOTE_ID = "lastRemoteId";

    /**
     * This cap is in dip, because setupNavigation compares it with dip values before converting to
     * pixels.
     */
    private static final int MAX_NAVIGATION_WIDTH = 320;

    /**
     * This is cast in onCreate; network, remotes, upgrades and command detection are all reached
     * through it.
     */
    MobileApp app;

    GoogleApiClient mGoogleApiClient;
    /**
     * Nothing in this class sets this to true, so onStart calls connect on each start.
     */
    private boolean mResolvingError = false;
    /**
     * parseIntentData sets this when a deep link matches a remote, and onResume clears it after
     * showing that remote.
     */
    private boolean pendingDeepLink = false;

    private Toolbar toolbar;
    private FrameLayout navigationFrame;
    private FrameLayout contentFrame;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * A value of 0 stands for no item; setupUi then shows only the start fragment.
     */
    private int lastNavigationId;
    private int lastRemoteId;
    /**
     * onDrawerOpened casts this to FragmentNavigationMain, so a fragment of another type set
     * through setNavigationFragment would throw there.
     */
    private Fragment navigationFragment;

    ServiceConnection mServiceConn;
    /**
     * This is non-null only between onServiceConnected and onServiceDisconnected; onDestroy
     * unbinds only while it is set.
     */
    IInAppBillingService billingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // resize the layout when the keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The application object must be a MobileApp, or this cast throws a ClassCastException.
        app = (MobileApp) getApplication();

        // The first activity to start initializes the app with itself; a later one, such as after
        // recreation, only hands itself to setContextActivity.
        if (!app.isInitialized) {
            app.initialize(this);
        } else {
            app.setContextActivity(this);
        }

        // Missing keys read as 0. parseIntentData runs later and overwrites both ids when the
        // intent has extras.
        if (savedInstanceState != null) {
            lastNavigationId = savedInstanceState.getInt(LAST_NAVIGATION_ID, 0);
            lastRemoteId = savedInstanceState.getInt(LAST_REMOTE_ID, 0);
        } else {
            lastNavigationId = 0;
            lastRemoteId = 0;
        }

        // setupNavigation must run first, because it commits the drawer transaction that setupUi
        // flushes. setupUi runs before parseIntentData, so ids from the launching intent do not
        // pick the content fragment here. A deep link is shown later, in onResume.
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

        // Example: a 360dip wide screen with a 56dip toolbar gives min(304, 320) = 304dip for the
        // drawer. A 600dip wide screen is capped at 320dip. The result is then converted back to
        // pixels.
        int actionbarHeight = UiHelper.pxToDip((int) getResources().getDimension(R.dimen.toolbar_height), this);
        int screenWidth = UiHelper.getScreenWidthDip(this);
        int navigationWidthPx = UiHelper.dipToPx(Math.min(screenWidth - actionbarHeight, MAX_NAVIGATION_WIDTH), this);

        RelativeLayout.LayoutParams navigationParams = new RelativeLayout.LayoutParams(navigationWidthPx, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the toolbar's height, so the drawer frame starts below the
        // toolbar.
        navigationParams.topMargin = toolbar.getLayoutParams().height;
        navigationFrame.setLayoutParams(navigationParams);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            // Called when a drawer has settled in a completely open state
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                ((FragmentNavigationMain) navigationFragment).refreshNavigationItems();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);
        // syncState makes the indicator match the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setHomeButtonEnabled(true);

        // show drawer
        navigationFragment = new FragmentNavigationMain();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainNavigationFrame, navigationFragment);
        // commit is asynchronous, so the drawer fragment is not attached until setupUi calls
        // executePendingTransactions.
        transaction.commit();
    }

    private void setupUi() {
        // Flushing pending transactions makes the back stack count accurate. After recreation the
        // framework may already have restored a stack, and then nothing is added.
        getSupportFragmentManager().executePendingTransactions();
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            // show start fragment by default
            showContentFragment(new FragmentStart(), false);

            // check for restored fragment
            Fragment newContentFragment = null;
            // Only the devices and remotes items restore a fragment. Any other id, including 0 and
            // the mainNavigationRemotesContainer id set by deep links, leaves only the start
            // fragment.
            switch (lastNavigationId) {
                case R.id.mainNavigationItemDevices:
                    newContentFragment = new FragmentDevices();
                    break;
                case R.id.mainNavigationItemRemotes:
                    newContentFragment = new FragmentRemotes();
                    break;
            }
            if (newContentFragment != null) {
                showContentFragment(newContentFragment, true);
            }
        }
    }

    private void setupBilling() {
        try {
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d("rcc","onServiceDisconnected: "+name.toString());
                    billingService = null;
                    app.getUpgrades().setBillingService(null);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d("rcc","onServiceConnected: "+name.toString());
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    app.getUpgrades().setBillingService(billingService);
                    // restorePurchases runs on its own thread, off the main thread on which
                    // onServiceConnected is called.
                    new Thread() {
                        public void run() {
                            app.getUpgrades().restorePurchases();
                        }
                    }.start();
                }
            };

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // setPackage makes the service intent explicit, which bindService requires.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            // A failure here is only printed, so billingService stays null and the upgrades object
            // never receives a service.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValidPurchase(String sku) {
        return app.getUpgrades().isValidPurchase(sku);
    }

    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        app.getUpgrades().onInAppPurchaseFinished(result);
    }

    private void setupGoogleApiClient() {
        // The client is built once here. connect is called now and again in each onStart, and
        // onConnected registers the message listener.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(AppIndex.APP_INDEX_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    public void showSettings() {
        Intent activityIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(activityIntent);
    }

    public void showContentFragment(Fragment newContentFragment, boolean addToBackStack) {
        // Nothing happens when a fragment of the same class is already shown, so a repeated tap
        // does not stack copies.
        if (!isVisibleContentFragment(newContentFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter_pop, R.anim.exit_pop);
            if (addToBackStack) {
                // When added with a back stack entry, the previous fragment stays underneath and
                // returns on Back. Without one, replace removes it.
                transaction.add(R.id.mainContentFrame, newContentFragment);
                transaction.addToBackStack(null);
            } else {
                transaction.replace(R.id.mainContentFrame, newContentFragment);
            }
            transaction.commit();
        }
    }

    public boolean isVisibleContentFragment(Fragment fragment) {
        // Classes are compared exactly: any FragmentRemotes counts as visible when another
        // FragmentRemotes is shown, but a subclass does not.
        return fragment != null && getCurrentContentFragment() != null && getCurrentContentFragment().getClass() == fragment.getClass();
    }

    public void showToolbar() {
        try {
            if (toolbar != null && !isToolbarVisible()) {
                // The starting margin is captured once, so each frame interpolates from the start
                // value and not from the previous frame's value.
                final int oldTopMargin = ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin;
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                        if (oldTopMargin < 0) {
                            // Example: with oldTopMargin = -57 and interpolatedTime 0.5, the
                            // margin is -57 + 57 * 0.5 = -28.5, truncated to -28. At 1 it reaches
                            // 0, and the toolbar counts as visible again.
                            params.topMargin = (int) (oldTopMargin + (0 - oldTopMargin) * interpolatedTime);
                        } else {
                            params.topMargin = (int) (oldTopMargin + (oldTopMargin + 0) * interpolatedTime);
                        }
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
                // The target is one pixel beyond the full height. Example: a measured height of 56
                // gives -57, so isToolbarVisible reports hidden once the animation ends.
                final int newTopMargin = (toolbar.getMeasuredHeight() * -1) - 1;
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                        // The margin moves linearly from 0 to the target. Halfway it is -57 * 0.5
                        // = -28.5, truncated to -28.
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
        // The toolbar counts as visible while its top margin is 0 or more, and counts as hidden
        // when it is null. During an animation this reads the in-between margin.
        return toolbar != null ? ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin >= 0 : false;
    }

    public void invokeSpeechRecognition() {
        try {
            Intent speechRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // When no activity handles the recognizer intent, startActivity throws
            // ActivityNotFoundException, and the catch shows a toast instead.
            startActivityForResult(speechRecognitionIntent, SPEECH_REQUEST_CODE);
        } catch (Exception e) {
            UiHelper.showToast(getString(R.string.error_no_speech_recognition), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("rcc", "Processing activity result");
        // purchase flow result
        if (requestCode == 1920) {
            // Results for this code go to the upgrades object whatever the result code, and it
            // interprets them.
            app.getUpgrades().parsePurchase(resultCode, data);
        }

        // Recognition that was cancelled or failed is ignored. On success the whole list of
        // candidate transcriptions goes to command detection.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            app.getCommandDetection().processSpeechResult(results);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("rcc", "onNewIntent");
        // The new intent is parsed exactly like the launching one, so extras, voice replies and
        // deep links all take effect while the activity is already running.
        parseIntentData(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("rcc", "Connected to Google Api Service");
        // From now on onMessageReceived gets messages from connected wear nodes.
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
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("rcc", "onMessageReceived: " + messageEvent.getPath());

        if (messageEvent.getPath().equals(MESSAGE_KEY)) {
            byte[] data = messageEvent.getData();
            // The first byte decides routing: cmd_wear_command marks a command the phone handles
            // itself, and any other value is forwarded to the network as a Command. The payload must
            // hold at least one byte, and at least two when the first is cmd_wear_command.
            switch (data[0]) {

                case CommandsV3.cmd_wear_command:
                    // The second byte picks the wear-side command.
                    switch (data[1]) {

                        // speech input from the wear app
                        case CommandsV3.cmd_speech:
                            // decodeUTF8 is given the payload and position 3, past the two routing
                            // bytes read above.
                            String speechInput = DataHelper.decodeUTF8(data, 3);

                            // A single-item list matches the shape of the recognizer's result, so
                            // every speech source shares processSpeechResult.
                            List<String> speechResult = new ArrayList<String>();
                            speechResult.add( speechInput );
                            app.getCommandDetection().processSpeechResult(speechResult);
                            break;

                        default:
                            Log.d("rcc", "Received unknown command from wear app");
                            break;
                    }
                    break;

                default:
                    Log.d("rcc", "Forwarding command from wear app");
                    // create a command from the received data
                    Command wearCommand = new Command(data);
                    // Forwarded wear commands are sent with high priority.
                    wearCommand.setPriority(Command.PRIORITY_HIGH);
                    app.getNetwork().sendCommand(wearCommand, app);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the speech action is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_speech) {
            invokeSpeechRecognition();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The drawer callbacks call invalidateOptionsMenu, which leads here; the menu is left
        // unchanged.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client reconnects on each start.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity's lifecycle events are forwarded to the app.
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
        // Any exception from app.onResume or the deep link is only printed, so resuming never
        // fails because of it.
        try {
            app.onResume();
            if (pendingDeepLink) {
                // Looks the remote up by its id. If showing it throws, the flag stays set and the
                // remote is tried again on the next resume.
                app.showRemote(app.getRemotes().getRemoteById(lastRemoteId));
                pendingDeepLink = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingService != null) {
            // The service is unbound only after it has connected.
            unbindService(mServiceConn);
        }

        // disconnect from google api
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.d("rcc", "Disconnecting Google API client");
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("rcc", "onSaveInstanceState: " + lastNavigationId);
        // These ids are read back in onCreate when the activity is recreated.
        savedInstanceState.putInt(LAST_NAVIGATION_ID, lastNavigationId);
        savedInstanceState.putInt(LAST_REMOTE_ID, lastRemoteId);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns the notification voice reply, or null when the intent carries no remote input
     * results or reading them throws.
     */
    private CharSequence getSpeechInput(Intent intent) {
        try {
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

        if (intent.getExtras() != null) {
            // When the intent has any extras, both ids are overwritten and a missing key becomes
            // 0. Example: extras holding only lastRemoteId = 5 also reset lastNavigationId to 0.
            lastNavigationId = intent.getExtras().getInt(LAST_NAVIGATION_ID, 0);
            lastRemoteId = intent.getExtras().getInt(LAST_REMOTE_ID, 0);
        }

        // Extras, voice reply and data URI are handled independently, so one intent can trigger
        // all three.
        CharSequence speechInput = getSpeechInput(intent);
        if (speechInput != null) {
            List<String> speechResult = new ArrayList<String>();
            speechResult.add( speechInput.toString() );
            app.getCommandDetection().processSpeechResult(speechResult);
        }

        if (intent.getData() != null) {
            String data = intent.getData().toString();
            Log.d("rcc", "Intent data: " + data);

            // Matching uses substring search in list order, and the first remote whose universal
            // name occurs in the URI wins. Example: for a link ending "remote/tv-living", a remote
            // named "tv" listed before "tv-living" is chosen.
            if (data.contains("remote/")) {
                for (Remote remote : app.getRemotes().getRemotesList()) {
                    if (data.contains(remote.getUniversalName())) {
                        Log.i("rcc", "Starting remote from deep link: " + remote.getName());
                        lastRemoteId = remote.getId();
                        lastNavigationId = R.id.mainNavigationRemotesContainer;
                        // The remote is not opened here; onResume shows it after the app has
                        // resumed.
                        pendingDeepLink = true;
                        break;
                    }
                }
            }
        }
    }

    public void sendDataToWear(String message) {
        // Sending runs on its own thread because each await below blocks until the API answers.
        // The outgoing path differs from MESSAGE_KEY, which is used for incoming messages.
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
            // await blocks this thread until the list of connected nodes is returned; when no node
            // is connected, nothing is sent.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            for (Node node : nodes.getNodes()) {
                // Each connected node gets the message in turn. getBytes encodes the text with the
                // platform's default charset.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                        mGoogleApiClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("rcc", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    Log.v("rcc", "ERROR: failed to send Message");
                }
            }
        }
    }

    /**
     * Callers can use these setters to keep the ids saved in onSaveInstanceState current.
     */
    public void setLastNavigationId(int id){
        this.lastNavigationId = id;
    }

    public int getLastNavigationId() {
        return lastNavigationId;
    }

    public int getLastRemoteId() {
        return lastRemoteId;
    }

    public void setLastRemoteId(int lastRemoteId) {
        this.lastRemoteId = lastRemoteId;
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

    public Fragment getCurrentContentFragment(){
        // Returns the fragment attached to the content frame, or null before the first content
        // transaction has run.
        return getSupportFragmentManager().findFragmentById(R.id.mainContentFrame);
    }

    public GoogleApiClient getGoogleApiClient() {
        // This same client is used by SendToDataLayerThread, so sending works only while it is
        // connected.
        return mGoogleApiClient;
    }

}
