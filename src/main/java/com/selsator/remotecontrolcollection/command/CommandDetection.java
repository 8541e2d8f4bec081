/*
 * Turns a speech-recognition result into a command and sends it over the app's network. The
 * constructor loads comma-separated keyword lists from string resources. Each result is handled on
 * its own thread: the first transcript is lowercased and split into words, then matched against
 * media keywords, then volume keywords. If neither matches, the whole text is sent as keyboard
 * input. Media and volume commands get payload bytes only while the media remote is unlocked;
 * otherwise an unlock is requested and nothing is sent.
 */
package com.selsator.remotecontrolcollection.command;

import android.util.Log;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandDetection {

    public static final String TAG = "rcc_CommandDetection";

    MobileApp app;

    List<String> identifiersMedia = new ArrayList<String>();
    List<String> identifiersMediaNext = new ArrayList<String>();
    List<String> identifiersMediaPrevious = new ArrayList<String>();
    List<String> identifiersMediaPause = new ArrayList<String>();

    List<String> identifiersVolume = new ArrayList<String>();
    List<String> identifiersVolumeUp = new ArrayList<String>();
    List<String> identifiersVolumeDown = new ArrayList<String>();
    List<String> identifiersVolumeMute = new ArrayList<String>();

    public CommandDetection(MobileApp app) {
        this.app = app;
        initializeDetection();
    }

    private void initializeDetection() {
        // Entries are kept exactly as split, without trimming. Matching compares whole words
        // exactly against lowercased speech, so a keyword only matches if it is a single lowercase
        // word with no spaces around the commas.
        identifiersMedia = seperatedStringToList(app.getString(R.string.speech_identify_media), ",");
        identifiersMediaNext = seperatedStringToList(app.getString(R.string.speech_identify_media_next), ",");
        identifiersMediaPrevious = seperatedStringToList(app.getString(R.string.speech_identify_media_previous), ",");
        identifiersMediaPause = seperatedStringToList(app.getString(R.string.speech_identify_media_pause), ",");

        identifiersVolume = seperatedStringToList(app.getString(R.string.speech_identify_volume), ",");
        identifiersVolumeUp = seperatedStringToList(app.getString(R.string.speech_identify_volume_up), ",");
        identifiersVolumeDown = seperatedStringToList(app.getString(R.string.speech_identify_volume_down), ",");
        identifiersVolumeMute = seperatedStringToList(app.getString(R.string.speech_identify_volume_mute), ",");
    }

    public void processSpeechResult(final List<String> speechResults) {
        // Null or empty results are ignored. Otherwise each call starts its own thread, so
        // parsing, the remote lookup and sending all happen off the caller's thread.
        if (speechResults != null && speechResults.size() != 0) {
            new Thread() {
                @Override
                public void run() {
                    processSpeechResultThread(speechResults);
                }
            }.start();
        }
    }

    private void processSpeechResultThread(List<String> speechResults) {
        try {
            // Only the top-ranked transcript is used, and lowercasing removes case differences on
            // the speech side.
            String rawSpeech = speechResults.get(0).toLowerCase();
            Log.d(TAG, "Processing speech result: " + rawSpeech);

            List<String> speechWords = seperatedStringToList(rawSpeech, " ");

            // Stays true for the media and volume branches even when they yield an empty command,
            // so analytics records those phrases whether or not anything was sent.
            boolean validCommandDetected = true;
            Command command = new Command();

            // Media keywords are checked first, so a phrase holding both a media and a volume
            // keyword goes to parseMediaCommand.
            if (listContainsItemFrom(speechWords, identifiersMedia)) {
                command = parseMediaCommand(speechWords);
            } else if (listContainsItemFrom(speechWords, identifiersVolume)) {
                command = parseVolumeCommand(speechWords);
            } else {
                // send the recognized text as keyboard input
                Log.d(TAG, "No command detected");
                validCommandDetected = false;
                // Gives the V3 header [127, 21, 1], followed by the UTF-8 bytes of the whole
                // lowercased phrase.
                byte[] cmd = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_string);
                byte[] data = DataHelper.encodeUTF8(rawSpeech);
                command = new Command(cmd, data);
            }

            // Data stays null when no action keyword matched or the remote was locked, so nothing
            // is sent in those cases.
            if (command.getData() != null && command.getData().length > 0) {
                Log.d(TAG, "Command generated");
                command.setPriority(Command.PRIORITY_HIGH);
                app.getNetwork().sendCommand(command);
            }

            if (validCommandDetected) {
                app.getAnalytics().trackEvent("ui_action", "speech command", rawSpeech, 0L);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to process speech result");
            ex.printStackTrace();
        }
    }

    private Command parseMediaCommand(List<String> speechWords) {
        Log.d(TAG, "Parsing media command");
        Command command = new Command();

        byte[] commandData = null;
        // If no next, previous or pause keyword matches, the volume parser decides. When it finds
        // nothing or the remote is locked, its data is null, so the null check below avoids a
        // second unlock request.
        if (listContainsItemFrom(speechWords, identifiersMediaNext)) {
            commandData = CommandsV2.cmd_media_next;
        } else if (listContainsItemFrom(speechWords, identifiersMediaPrevious)) {
            commandData = CommandsV2.cmd_media_prev;
        } else if (listContainsItemFrom(speechWords, identifiersMediaPause)) {
            commandData = CommandsV2.cmd_media_play;
        } else {
            // other media command
            commandData = parseVolumeCommand(speechWords).getData();
        }

        if (commandData != null) {
            // While the media remote is locked an unlock is requested and the returned Command
            // stays empty.
            if (app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
                command.setData(commandData);
            } else {
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            }
        }

        return command;
    }

    private Command parseVolumeCommand(List<String> speechWords) {
        Log.d(TAG, "Parsing volume command");
        Command command = new Command();

        byte[] commandData = null;
        if (listContainsItemFrom(speechWords, identifiersVolumeUp)) {
            commandData = CommandsV2.cmd_media_volup;
        } else if (listContainsItemFrom(speechWords, identifiersVolumeDown)) {
            commandData = CommandsV2.cmd_media_voldown;
        } else if (listContainsItemFrom(speechWords, identifiersVolumeMute)) {
            commandData = CommandsV2.cmd_media_mute;
        }

        if (commandData != null) {
            if (app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
                command.setData(commandData);
            } else {
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            }
        }

        return command;
    }

    private List<String> seperatedStringToList(String data, String seperator) {
        List<String> list = new ArrayList<String>();
        try {
            // split takes a regular expression, which works here because the separators are a
            // comma and a single space. Repeated spaces yield empty words and trailing empty
            // entries are dropped. A null input lands in the catch and gives an empty list.
            list = new ArrayList<String>(Arrays.asList(data.split(seperator)));
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns true as soon as any word equals any keyword; an empty keyword list always gives
     * false.
     */
    private boolean listContainsItemFrom(List<String> originalList, List<String> listToSearchFor) {
        for (String item : listToSearchFor) {
            for (String itemInOriginalList : originalList) {
                if (itemInOriginalList.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
