/*
 * Checks input that reaches the app from outside its touch UI, namely speech results, watch
 * messages, notification voice replies and deep links, and what it reports to app indexing. Most
 * tests call startConnected, which fakes Wi-Fi and billing (optionally with the "pro" purchase),
 * starts a DesktopServer and the activity, and connects from the drawer. The tests then assert on
 * the lines the server logs. Speech is simulated by starting recognition from the menu and feeding
 * back a result intent, and watch and notification input go straight to the activity's handlers or
 * arrive as intents. tearDown acts only when a controller exists, since the ListenerService test
 * starts neither app nor server.
 */
package com.selsator.remoteinput;

import static com.selsator.remoteinput.Host.app;
import static com.selsator.remoteinput.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.selsator.remoteinput.command.CommandsV2;
import com.selsator.remoteinput.remote.FragmentKeyboardAdvanced;
import com.selsator.remoteinput.remote.FragmentRemotes;

import desktopserver.DesktopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Speech, the watch, notification voice replies, deep links and app indexing, against a connected server. */
@RunWith(RobolectricTestRunner.class)
public class SpeechWatchLinkTest {

    private DesktopServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void startConnected(boolean premium) throws Exception {
        Host.wifi();
        // The pro purchase is added before the app starts, so the locked media remote is usable
        // from the first spoken command.
        if (premium) {
            Host.billing().addPurchase(app().getPackageName(), "pro");
        } else {
            Host.billing();
        }
        server = new DesktopServer("Office PC", null).start();
        controller = Host.start();
        activity = controller.get();
        Host.connectFromDrawer(activity, "Office PC");
        // The version request marks a finished connection; the wait is up to 10000 ms.
        assertTrue(server.awaitReceived("get server version", 10000));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            Host.stop(controller);
            server.stop();
        }
    }

    private void speak(String phrase) {
        shadowOf(activity).clickMenuItem(R.id.action_speech);
        // Takes the recognition intent the menu item started and hands back a result for it.
        Intent recognition = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.getAction());
        // Two alternatives are returned, and the tests expect only the first to be sent.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(phrase, "other")));
        shadowOf(activity).receiveResult(recognition, Activity.RESULT_OK, result);
    }

    @Test
    public void speechSendsTextAndAsksToUnlockLockedMediaAndNeedsARecognizer() throws Exception {
        startConnected(false);
        speak("Hello There");
        // The phrase is sent in lower case: "Hello There" arrives as "hello there".
        assertTrue(server.awaitReceived("speech \"hello there\"", 5000));
        // Without the pro purchase, a media phrase shows the upgrade_remote_locked dialog and
        // sends nothing to the server.
        speak("next song");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app().getString(R.string.upgrade_remote_locked)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(server.getReceived().contains("media next"));

        // checkActivities(true) makes Robolectric fail startActivity when no activity handles the
        // intent, so the app must show error_no_speech_recognition instead.
        shadowOf(app()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_speech);
        await(() -> app().getString(R.string.error_no_speech_recognition).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void speechMediaAndVolumePhrasesBecomeMediaCommands() throws Exception {
        startConnected(true);
        // Phrases with extra words still map to media commands, and all three are awaited after
        // everything is spoken.
        speak("play the next song");
        speak("volume up please");
        speak("mute the volume");
        assertTrue(server.awaitReceived("media next", 5000));
        assertTrue(server.awaitReceived("media volume up", 5000));
        assertTrue(server.awaitReceived("media mute", 5000));
    }

    /**
     * Builds a MessageEvent that carries only a path and a payload for the handlers under test.
     */
    private static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }
        };
    }

    @Test
    public void watchCommandsAreForwardedAndWatchSpeechIsProcessed() throws Exception {
        startConnected(false);
        // While connected, the activity is registered as a Wearable message listener.
        assertTrue(Wearable.MessageApi.getListeners().contains(activity));
        // On rcc_wear_data the payload is a command forwarded to the server as is, so
        // cmd_media_play is logged as media play.
        activity.onMessageReceived(message("rcc_wear_data", CommandsV2.cmd_media_play));
        assertTrue(server.awaitReceived("media play", 5000));
        // A payload with this byte prefix followed by text is handled as speech, so "hi" is
        // logged.
        activity.onMessageReceived(message("rcc_wear_data", new byte[]{125, 22, 0, 'h', 'i'}));
        assertTrue(server.awaitReceived("speech \"hi\"", 5000));
    }

    @Test
    public void listenerServiceRelaysWatchMessagesLocally() {
        final ArrayList<String> relayed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(Intent.ACTION_SEND));
        // The service runs with no activity or server; only /message_path messages are rebroadcast
        // locally as ACTION_SEND, with the payload in the message extra.
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();
        service.onMessageReceived(message("/message_path", "<server name>Office PC".getBytes()));
        service.onMessageReceived(message("/other", "ignored".getBytes()));
        // Local broadcasts are delivered on the main looper, so it is idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("<server name>Office PC"), relayed);
    }

    private static Intent voiceReply(String text) {
        // The reply is stored as RemoteInput results under EXTRA_VOICE_REPLY on an intent for
        // MainActivity.
        Intent intent = new Intent(app(), MainActivity.class);
        Bundle results = new Bundle();
        results.putCharSequence(MobileApp.EXTRA_VOICE_REPLY, text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(MobileApp.EXTRA_VOICE_REPLY).build()},
                intent, results);
        return intent;
    }

    @Test
    public void notificationVoiceReplyIsProcessedAsSpeech() throws Exception {
        startConnected(false);
        // Both paths are covered: a reply handed to the running activity through newIntent, and
        // one that starts a second MainActivity.
        controller.newIntent(voiceReply("open the window"));
        assertTrue(server.awaitReceived("speech \"open the window\"", 5000));
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, voiceReply("good morning")).setup();
        assertTrue(server.awaitReceived("speech \"good morning\"", 5000));
        // tearDown only knows controller, so the second activity is stopped here.
        second.pause().stop().destroy();
    }

    private boolean indexed(String universalName) {
        // Matches a started indexing action by its full app URI, which is built from the package
        // name and the remote's name under /rcc/.
        for (Action action : AppIndex.AppIndexApi.getStartedActions()) {
            if (action.getUrl().toString().equals("android-app://" + app().getPackageName() + "/rcc/" + universalName)) {
                return true;
            }
        }
        return false;
    }

    private Fragment remote() {
        return Host.remote(activity);
    }

    @Test
    public void deepLinkOpensRemoteAndIndexingFollowsWhatIsShown() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rcc://remote/shortcuts")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable view intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Host.wifi();
        Host.billing();
        server = new DesktopServer("Office PC", null).start();
        // The app is started with the link instead of through Host.start, and must open the
        // shortcuts remote without connecting first.
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        activity = controller.get();
        await(() -> remote() instanceof FragmentKeyboardAdvanced && remote().isResumed());
        assertTrue(indexed("shortcuts"));
        assertFalse(indexed("overview"));

        // Back from the remote must end its indexing action; opening the overview starts that
        // screen's entry, and the next back ends it.
        activity.onBackPressed();
        await(() -> !(activity.getCurrentContentFragment() instanceof FragmentRemotes));
        assertFalse(indexed("shortcuts"));
        activity.findViewById(R.id.mainMenuCardRemotes).performClick();
        await(() -> indexed("overview"));
        activity.onBackPressed();
        await(() -> !indexed("overview"));
    }
}
