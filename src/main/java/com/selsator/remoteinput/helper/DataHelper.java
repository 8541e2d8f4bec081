/*
 * Static utilities shared across the app: integer and byte conversions for building and printing
 * command byte arrays, UTF-8 and stream decoding, bitmap decoding with a half-size retry when
 * memory runs out, device and app identity strings, a key-based character shift wrapped in Base64,
 * and typed read and write wrappers around SharedPreferences. No state is kept between calls.
 * Every preference method reopens the private rcc_preferences file by name. The getSetting methods
 * read the separate default preferences store, so a value written with setPreference is not
 * visible through getSetting.
 */
package com.selsator.remoteinput.helper;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

public class DataHelper {

    /**
     * Name of the private preferences file that every setPreference, getPreference,
     * checkPreference and deletePreference call opens.
     */
    public static final String PREF_FILE_NAME = "rcc_preferences";

    /**
     * Prefix for per-hint seen flags; HintHelper appends the hint id, so hint 3 is stored under
     * pref_has_seen_hint3.
     */
    public static final String PREF_HAS_SEEN_HINT = "pref_has_seen_hint";
    public static final String PREF_HAS_SEEN_WELCOME = "pref_has_seen_welcome";
    public static final String PREF_COMMANDS_SENT = "commands_sent";

    /**
     * Shared charset for encodeUTF8 and decodeUTF8, so the charset lookup happens only once.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Writes number big-endian into a buffer of the given size. bytes must be at least 4 or putInt
     * throws BufferOverflowException, and any extra trailing bytes stay zero, so intToByteArray(1,
     * 6) gives [0, 0, 0, 1, 0, 0].
     */
    public static byte[] intToByteArray(int number, int bytes){
        byte[] byteArray = ByteBuffer.allocate(bytes).putInt(number).array();
        return byteArray;
    }

    /**
     * Shifts 0..255 down into the signed byte range: 0 becomes -128, 200 becomes 72 and 255
     * becomes 127; signedByteToInt reverses it.
     */
    public static byte intToSignedByte(int number){
        return (byte) (number - 128);
    }

    /**
     * Inverse of intToSignedByte: adding 128 maps -128..127 onto 0..255, so 72 gives back 200.
     */
    public static int signedByteToInt(byte number){
        int value = number + 128;
        // Limit value to 255
        if(value > 255){
            value = 255;
        }
        return value;
    }

    public static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }

    public static String decodeUTF8(byte[] data) {
        return new String(data, UTF8_CHARSET);
    }

    /**
     * Decodes from offset to the end of the array. offset must lie between 0 and data.length, and
     * an offset equal to the length gives an empty string.
     */
    public static String decodeUTF8(byte[] data, int offset) {
        return new String(data, offset, data.length - offset, UTF8_CHARSET);
    }

    /**
     * Puts data on the system clipboard as plain text under label. Any failure is printed and
     * ignored, so callers get no signal that the copy did not happen.
     */
    public static void copyToClipboard(String label, String data, Application app){
        try {
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, data);
            clipboard.setPrimaryClip(clip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats the signed byte values for logging, so {1, -2} becomes "[ 1 -2 ]" and an empty array
     * becomes "[ ]".
     */
    public static String commandToString(byte[] command){

        String commandString = "[ ";

        for (byte value: command) {
            commandString += String.valueOf(value) + " ";
        }
        commandString += "]";
        return commandString;
    }

    /**
     * Reads the whole stream into a byte array without closing it; an empty stream gives an empty
     * array.
     */
    public static byte[] inputStreamToByte(InputStream is) throws IOException {
        byte[] buf;

        // For a ByteArrayInputStream, available() is the exact count of remaining bytes and one
        // read returns them all, so the copy loop is not needed.
        if(is instanceof ByteArrayInputStream)
        {
            int size = is.available();
            buf = new byte[size];
            is.read(buf, 0, size);
        }
        else
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[1024];
            int len;
            // Other streams are copied in 1024-byte chunks until read reports end of stream with
            // -1.
            while((len = is.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }
        return buf;
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines. readLine drops line terminators, so "a\nb"
     * comes back as "ab". The stream is left open for the caller.
     */
    public static String inputStreamToString(InputStream stream) throws IOException {

        BufferedReader r = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return new String(total);
    }

    /**
     * Decodes an image from the stream and returns null when decoding fails or throws. Any other
     * exception is swallowed silently.
     */
    public static Bitmap inputStreamToBitmap(InputStream stream) {
        Bitmap bmp = null;
        try{
            // kept, so the retry can read the image again from its start
            stream = new BufferedInputStream(stream);
            stream.mark(Integer.MAX_VALUE);
            try {
                bmp = BitmapFactory.decodeStream(stream);
            } catch (OutOfMemoryError e){
                // When memory runs out, the stream is rewound to the mark and decoded again with
                // inSampleSize 2. This halves width and height, so it needs about a quarter of the
                // pixel memory.
                stream.reset();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bmp = BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception ex){
        }

        return bmp;
    }

    /**
     * Decodes the image starting at startFrom, so a leading header can be skipped: startFrom 4
     * decodes the byteArray.length - 4 bytes after a four-byte prefix. Returns null if decoding
     * fails.
     */
    public static Bitmap byteArrayToBitmap(byte[] byteArray, int startFrom){
        Bitmap bmp = null;
        try{
            try {
                bmp = BitmapFactory.decodeByteArray(byteArray, startFrom, byteArray.length - startFrom);
            } catch (OutOfMemoryError e){
                Log.e("rcc","Out of memory, compressing bitmap");
                // Same half-size retry as inputStreamToBitmap, but no rewind is needed because the
                // array can simply be decoded again.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bmp = BitmapFactory.decodeByteArray(byteArray, startFrom, byteArray.length - startFrom, options);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bmp;
    }

    /**
     * Returns a new array holding one followed by two. Neither input is changed, and both must be
     * non-null.
     */
    public static byte[] concatenateByteArrays(byte[] one, byte[] two){
        byte[] combined = new byte[one.length + two.length];

        System.arraycopy(one, 0, combined, 0, one.length);
        System.arraycopy(two, 0, combined, one.length, two.length);

        return combined;
    }

    /**
     * Encodes i as four big-endian bytes, so 258 gives [0, 0, 1, 2]. If encoding throws, four 0x01
     * bytes are returned instead.
     */
    public static byte[] getBytesFromInt(int i){
        byte[] result;
        try {
            result = ByteBuffer.allocate(4).putInt(i).array();
        } catch (Exception ex){
            ex.printStackTrace();
            result = new byte[4];
            result[0] = 0x01;
            result[1] = 0x01;
            result[2] = 0x01;
            result[3] = 0x01;
        }
        return result;
    }

    public static String getDeviceName(){
        return Build.MODEL;
    }

    public static String getDeviceOs(){
        String deviceOs = "Android " + Build.VERSION.RELEASE;
        return deviceOs;
    }

    /**
     * Returns the installed versionName, or "n.a." if the package lookup fails.
     */
    public static String getAppVersion(Application application) {
        String versionName = "n.a.";
        try {
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    public static int getAppVersionCode(Application application) {
        int versionCode = 0;
        try {
            versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Builds a per-install identifier from the telephony device id, the SIM serial and the Android
     * ID. Prefixing each with "" turns a null value into the text "null", so hashCode can always
     * be called.
     */
    public static String getDeviceId(Application application){
        final TelephonyManager tm = (TelephonyManager) application.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The Android ID hash forms the high 64 bits. The device id hash, shifted into the upper
        // half, combined with the SIM serial hash forms the low 64 bits. The same three inputs
        // always give the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Adds to each data character the key character at position i modulo the key length, cycling
     * through the key; with a three-character key, the sixth character uses key index 2. Each sum
     * is kept as its low 8 bits and the resulting bytes are Base64 encoded. key must be non-empty,
     * or the modulo throws ArithmeticException.
     */
    public static String encrypt(String data, String key){
        byte[] dataBytes = new byte[data.length()];
        String res = "";
        for (int i = 0; i < data.length(); i++){
            char currentChar = data.charAt(i);
            char keyChar = key.substring(i % key.length(), (i % key.length()) + 1).charAt(0);
            char resChar = (char)(currentChar + keyChar);
            res += resChar;
            dataBytes[i] = (byte)resChar;
        }
        byte[] resBytes = Base64.encode(dataBytes, 8);
        String res1 = new String(resBytes);
        return res1;
    }

    /**
     * Base64-decodes data, then subtracts from each byte the cycling key character at the same
     * index encrypt uses. key must be non-empty for the same modulo reason.
     */
    public static String decrypt(String data, String key){
        String res = "";
        byte[] dataBytes = Base64.decode(data, 0);
        for (int i = 0; i < dataBytes.length; i++){
            char currentChar = (char) dataBytes[i];
            char keyChar = key.substring(i % key.length(), (i % key.length()) + 1).charAt(0);
            char resChar = (char)(currentChar - keyChar);
            res += resChar;
        }
        return res;
    }

    /**
     * Each setter writes one typed value and calls commit, which writes to disk before returning,
     * so a following read sees the new value.
     */
    public static void setPreference(String prefName, String prefValue, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, Boolean prefValue, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, int prefValue, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, long prefValue, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(prefName, prefValue);
        editor.commit();
    }

    /**
     * Removes the key from the private preferences file; removing a key that is absent has no
     * effect.
     */
    public static void deletePreference(String prefName, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(prefName);
        editor.commit();
    }

    /**
     * True if the key exists with any type, which a typed getter cannot distinguish from its
     * default.
     */
    public static Boolean checkPreference(String prefName, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.contains(prefName);
    }

    /**
     * Returns the stored string, or null when the key is absent. A key stored with another type
     * throws ClassCastException.
     */
    public static String getPreference(String prefName, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String storedPreference = preferences.getString(prefName, null);
        return storedPreference;
    }

    /**
     * Typed getters return prefDefault when the key is absent.
     */
    public static Boolean getPreference(String prefName, Boolean prefDefault, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Boolean storedPreference = preferences.getBoolean(prefName, prefDefault);
        return storedPreference;
    }

    public static int getPreference(String prefName, int prefDefault, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int storedPreference = preferences.getInt(prefName, prefDefault);
        return storedPreference;
    }

    public static long getPreference(String prefName, long prefDefault, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        long storedPreference = preferences.getLong(prefName, prefDefault);
        return storedPreference;
    }

    /**
     * Reads the app's default preferences store, not rcc_preferences, and returns null when the
     * key is absent.
     */
    public static String getSetting(String prefName, Application application){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        String storedPreference = sharedPref.getString(prefName, null);
        return storedPreference;
    }

    public static Boolean getSetting(String prefName, Boolean prefDefault, Application application){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        Boolean storedPreference = sharedPref.getBoolean(prefName, prefDefault);
        return storedPreference;
    }

    /**
     * Returns the first entry of list_1, lowercased and trimmed, that matches some entry of list_2
     * ignoring case and surrounding spaces; ["Foo "] and ["foo"] give "foo". Returns null if
     * either list is empty or nothing matches.
     */
    public static String listContains(List<String> list_1, List<String> list_2){
        if(list_1.size() != 0 && list_2.size() != 0){
            for(int i = 0; i < list_1.size(); i++){
                String item_1 = list_1.get(i).toLowerCase().trim();
                for(int j = 0; j < list_2.size(); j++){
                    String item_2 = list_2.get(j).toLowerCase().trim();
                    if(item_1.equals(item_2)){
                        return item_1;
                    }
                }
            }
        }
        return null;
    }
}
