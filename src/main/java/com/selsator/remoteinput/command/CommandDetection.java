/*
 * Turns speech recognizer results into network commands. Keyword lists are loaded once at
 * construction from comma-separated string resources. processSpeechResult hands the results to a
 * new thread, which lowercases the top result, splits it into words, and checks media keywords
 * before volume keywords. A matched keyword resolves to a fixed CommandsV2 byte sequence, which is
 * only used while the media remote is unlocked. Unmatched speech is forwarded as raw text under a
 * CommandsV3 speech header. Any command with non-empty data is sent at high priority.
 */
package com.selsator.remoteinput.command;

import android.util.Log;

import com.selsator.remoteinput.MobileApp;
import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.DataHelper;
import com.selsator.remoteinput.remote.Remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandDetection {

    public static final String TAG = "rcc_CommandDetection";

    MobileApp app;

    /**
     * These empty lists are replaced in initializeDetection. Matching is exact equality per word,
     * so a resource entry containing a space, or a leading space after a comma, never matches a
     * spoken word.
     */
    List<String> identifiersMedia = new ArrayList<>();
    List<String> identifiersMediaNext = new ArrayList<>();
    List<String> identifiersMediaPrevious = new ArrayList<>();
    List<String> identifiersMediaPause = new ArrayList<>();

    List<String> identifiersVolume = new ArrayList<>();
    List<String> identifiersVolumeUp = new ArrayList<>();
    List<String> identifiersVolumeDown = new ArrayList<>();
    List<String> identifiersVolumeMute = new ArrayList<>();

    public CommandDetection(MobileApp app) {
        this.app = app;
        initializeDetection();
    }

    private void initializeDetection(){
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
        // Null or empty results return at once, without starting a thread.
        if (speechResults == null || speechResults.size() == 0){
            return;
        }

        // Nothing joins this thread, so each call runs on its own thread, independently of the
        // others.
        Thread speechResultThread = new Thread(){
            @Override
            public void run() {
                processSpeechResultThread(speechResults);
            }
        };
        speechResultThread.start();
    }

    private void processSpeechResultThread(final List<String> speechResults){
        try {
            // Only the first, top-ranked result is used. Because matching is case-sensitive, a
            // keyword only matches if it is lowercase.
            String bestResult = speechResults.get(0).toLowerCase();

            Log.d(TAG, "Processing speech result: " + bestResult);

            List<String> words = seperatedStringToList(bestResult, " ");
            boolean detectedCommand = true;

            // Check for different commands
            Command command = new Command();
            // Media is tested first, so speech with both a media and a volume keyword is handled
            // as media. parseMediaCommand then still falls back to volume sub-commands.
            if (listContainsItemFrom(words, identifiersMedia)){
                // Media command
                command = parseMediaCommand(words);
            } else if (listContainsItemFrom(words, identifiersVolume)){
                // Volume command
                command = parseVolumeCommand(words);
            } else {
                Log.d(TAG, "No command detected");
                detectedCommand = false;

                // Simply send over whatever was recognized
                byte[] command_speech = CommandsV3.buildCommand(CommandsV3.cmd_speech, CommandsV3.cmd_speech_text);
                byte[] result = DataHelper.encodeUTF8(bestResult);
                command = new Command(command_speech, result);
            }

            // Check if command has been parsed
            if (command.getData() != null && command.getData().length > 0) {
                Log.d(TAG, "Command generated");

                command.setPriority(Command.PRIORITY_HIGH);
                app.getNetwork().sendCommand(command);
            }

            if (detectedCommand) {
                // Raw-text fallbacks are not tracked. Detected commands are tracked even when
                // nothing was sent because no sub-command matched or the remote was locked.
                app.getAnalytics().trackEvent("ui_action", "speech command", bestResult, 0L);
            }

        } catch (Exception ex) {
            // Every exception ends here: it is logged, and the worker thread finishes without
            // sending.
            Log.e(TAG, "Unable to process speech result");
            ex.printStackTrace();
        }
    }

    /**
     * Returns a Command with null data when no sub-command matches or when the media remote is locked.
     * When locked, an unlock request is made instead.
     */
    private Command parseMediaCommand(List<String> words){
        Log.d(TAG, "Parsing media command");
        Command command = new Command();
        byte[] commandData = null;

        // Which media command was recognized?
        if (listContainsItemFrom(words, identifiersMediaNext)){
            commandData = CommandsV2.cmd_media_next;
        } else if (listContainsItemFrom(words, identifiersMediaPrevious)){
            commandData = CommandsV2.cmd_media_prev;
        } else if (listContainsItemFrom(words, identifiersMediaPause)){
            commandData = CommandsV2.cmd_media_play;
        } else {
            // If the remote is locked, parseVolumeCommand has already requested the unlock and
            // returned null data, so the check below does not ask a second time.
            commandData = parseVolumeCommand(words).getData();
        }

        // Assemble command object
        if (commandData != null){
            if (!app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            } else {
                command.setData(commandData);
            }
        }

        return command;
    }

    private Command parseVolumeCommand(List<String> words){
        Log.d(TAG, "Parsing volume command");
        Command command = new Command();
        byte[] commandData = null;

        // Which volume command was recognized?
        if (listContainsItemFrom(words, identifiersVolumeUp)){
            commandData = CommandsV2.cmd_media_volup;
        } else if (listContainsItemFrom(words, identifiersVolumeDown)){
            commandData = CommandsV2.cmd_media_voldown;
        } else if (listContainsItemFrom(words, identifiersVolumeMute)){
            commandData = CommandsV2.cmd_media_mute;
        }

        if (commandData != null){
            if (!app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)){
                Log.d(TAG, "Command detected, but remote is locked");
                app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
            } else {
                command.setData(commandData);
            }
        }

        return command;
    }

    /**
     * String.split treats the separator as a regular expression and drops trailing empty pieces.
     * Any exception, such as one from null input, yields an empty list.
     */
    private List<String> seperatedStringToList(String input, String seperator){
        List<String> output = new ArrayList<String>();
        try {
            output = new ArrayList<String>(Arrays.asList(input.split(seperator)));
        } catch (Exception ex){}
        return output;
    }

    /**
     * Returns true when any element of otherList equals any element of list. It returns false if
     * either list is empty.
     */
    private boolean listContainsItemFrom(List<String> list, List<String> otherList){
        for (String otherItem : otherList){
            for (String item : list){
                if (item.equals(otherItem)){
                    return true;
                }
            }
        }
        return false;
    }
}
