/*
 * Static utilities shared across the app, with no state of their own. They convert between ints,
 * bytes, UTF-8 text and streams, and decode bitmaps with a reduced-size retry on OutOfMemoryError.
 * They also look up device and app-version details and apply a character-shifting string transform
 * with its inverse. Typed reads and writes go to one private SharedPreferences file. The methods
 * tie together only through the shared preference file name and the UTF-8 charset, and most
 * failures become a fallback value or null rather than an exception.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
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

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Writes the int big-endian at the start of a buffer of byteArraySize bytes. For example, 1
     * with size 4 gives {0, 0, 0, 1}, size 6 gives {0, 0, 0, 1, 0, 0}, and a size below 4 throws
     * BufferOverflowException.
     */
    public static byte[] intToByteArray(int number, int byteArraySize){
        return ByteBuffer.allocate(byteArraySize).putInt(number).array();
    }

    /**
     * Shifts 0..255 down to -128..127, e.g. 0 becomes -128 and 200 becomes 72; signedByteToInt is
     * the inverse. Inputs outside 0..255 wrap in the byte cast.
     */
    public static byte intToSignedByte(int unsignedIntValue){
        // only for byte values
        unsignedIntValue = unsignedIntValue - 128;
        return (byte) unsignedIntValue;
    }

    /**
     * Maps -128..127 back to 0..255, e.g. 72 becomes 200. For a byte argument the sum never
     * exceeds 255, so Math.min leaves it unchanged.
     */
    public static int signedByteToInt(byte signedByteValue){
        // only for byte values
        int unsignedIntValue = Math.min(255, signedByteValue + 128);
        return unsignedIntValue;
    }

    public static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }

    public static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Decodes from startIndex to the end of the array. A startIndex equal to the length gives an
     * empty string, and a larger one throws.
     */
    public static String decodeUTF8(byte[] bytes, int startIndex) {
        return new String(bytes, startIndex, bytes.length - startIndex, UTF8_CHARSET);
    }

    /**
     * Any failure is printed and swallowed, so callers get no signal.
     */
    public static void copyToClipboard(String label, String text, Application app){
        try {
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists signed byte values separated by spaces, e.g. {1, -2} gives "[ 1 -2 ]" and an empty
     * array gives "[ ]".
     */
    public static String commandToString(byte[] commandBytes){
        String output = "[ ";
        for (byte commandByte : commandBytes){
            output += String.valueOf(commandByte) + " ";
        }
        output += "]";
        return output;
    }

    /**
     * Neither branch closes the stream. A ByteArrayInputStream reports its exact remaining size
     * through available(), so one read fills the buffer; any other stream is copied in 1024-byte
     * chunks until read returns -1.
     */
    public static byte[] inputStreamToByte(InputStream is) throws IOException {
        if (!(is instanceof ByteArrayInputStream)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
            return buf;
        } else {
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf, 0, size);
            return buf;
        }
    }

    public static String inputStreamToString(InputStream stream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder total = new StringBuilder();
        // readLine drops line terminators and the lines are joined with nothing between them, so
        // "a\nb" becomes "ab".
        for (String line; (line = r.readLine()) != null; ) {
            total.append(line);
        }
        return new String(total);
    }

    /**
     * Returns null when decoding fails or throws anything other than OutOfMemoryError. On
     * OutOfMemoryError the stream is rewound and decoded again with inSampleSize 2, which halves
     * width and height and leaves a quarter of the pixels.
     */
    public static Bitmap inputStreamToBitmap(InputStream stream) {
        Bitmap bmp = null;
        try {
            // kept, so the retry can read the image again from its start
            stream = new BufferedInputStream(stream);
            // Integer.MAX_VALUE as the read limit keeps the mark valid however many bytes the
            // first decode consumes, so reset returns to the start.
            stream.mark(Integer.MAX_VALUE);
            try {
                bmp = BitmapFactory.decodeStream(stream);
            } catch(OutOfMemoryError e) {
                stream.reset();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bmp = BitmapFactory.decodeStream(stream, null, options);
            }
        } catch(Exception e) {}
        return bmp;
    }

    /**
     * Decodes from offset to the end of the array, with the same half-size retry on
     * OutOfMemoryError; other failures are printed and give null.
     */
    public static Bitmap byteArrayToBitmap(byte[] byteArray, int offset) {
        Bitmap bmp = null;
        try {
            try {
                bmp = BitmapFactory.decodeByteArray(byteArray, offset, byteArray.length - offset);
            } catch(OutOfMemoryError e) {
                Log.e("rcc", "Out of memory, compressing bitmap");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bmp = BitmapFactory.decodeByteArray(byteArray, offset, byteArray.length - offset, options);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * For example, {1, 2} and {3} give {1, 2, 3}; either array may be empty.
     */
    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so the result is the int's four big-endian bytes,
     * e.g. 258 gives {0, 0, 1, 2}. The {1, 1, 1, 1} fallback applies only if the buffer code
     * throws.
     */
    public static byte[] getBytesFromInt(int value){
        byte[] byteValues;
        try {
            byteValues = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array();
        } catch (Exception ex){
            ex.printStackTrace();
            byteValues = new byte[]{1, 1, 1, 1};
        }
        return byteValues;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceOs(){
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Falls back to "n.a." when the package lookup throws NameNotFoundException; getAppVersionCode
     * falls back to 0 in the same way.
     */
    public static String getAppVersion(Application application){
        // try to find the app version name
        String version = "n.a.";
        try {
            version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    public static int getAppVersionCode(Application application){
        // try to find the app version code
        int versionCode = 0;
        try {
            versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;
    }

    /**
     * Combines three identifiers into one UUID: the ANDROID_ID hash fills the high 64 bits, and
     * the device id hash shifted left 32 and OR-ed with the SIM serial hash fills the low 64.
     * Concatenating with "" turns a null value into the text "null", so missing ids still hash.
     * Each call gives the same result while these ids stay unchanged.
     */
    public static String getDeviceId(Application application){
        TelephonyManager tm = (TelephonyManager) application.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Private file used by every setPreference, getPreference, deletePreference and
     * checkPreference call; getSetting reads the default preferences instead.
     */
    public static final String PREF_FILE_NAME = "rcc_preferences";
    public static final String PREF_HAS_SEEN_WELCOME = "pref_has_seen_welcome";
    public static final String PREF_HAS_SEEN_HINT = "pref_has_seen_hint";
    public static final String PREF_COMMANDS_SENT = "commands_sent";

    /**
     * Adds to each character of nachricht the character of size at the same position modulo size's
     * length, so the key repeats. The cast keeps only the low 8 bits of each sum, and the bytes
     * are Base64-encoded with flag 8, Base64.URL_SAFE. For example, nachricht "0" with size "1"
     * gives 48 + 49 = 97. size must not be empty, since the index is taken modulo its length.
     */
    public static String encrypt(String nachricht, String size)
    {
        String schluessel = size;
        byte[] schluesselByte = new byte[nachricht.length()];
        String temp = "";

        for (int i = 0; i < nachricht.length(); i++)
        {
            temp += (char) (nachricht.charAt(i) + schluessel.substring(i%schluessel.length(), i%schluessel.length() + 1).charAt(0));
            schluesselByte[i] = (byte) (nachricht.charAt(i) + schluessel.substring(i%schluessel.length(), i%schluessel.length() + 1).charAt(0));
        }

        byte[] schlechtCode = Base64.encode(schluesselByte,8);

        String deutlichCode = new String(schlechtCode);

        return deutlichCode;
    }

    /**
     * Base64-decodes s with the default flag, then subtracts the repeating key character from each
     * byte, which is read as signed, -128..127. In the example above, 97 - 49 = 48 gives back "0".
     */
    public static String decrypt(String s, String size)
    {
        String schluessel = size;
        String temp = "";
        byte[] schluesselByte  = Base64.decode(s, 0);

        for (int i = 0; i < schluesselByte.length; i++)
        {
            temp += (char) (schluesselByte[i] - (schluessel.substring(i%schluessel.length(), i%schluessel.length() + 1).charAt(0)));
        }

        return temp;
    }

    /**
     * Each setter writes one value to the private file and commits synchronously, so the value is
     * stored when the call returns. Reading a key back with a getter of another type fails with
     * ClassCastException.
     */
    public static void setPreference(String prefName, String prefValue, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, Boolean prefValue, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, int prefValue, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
    }

    public static void setPreference(String prefName, long prefValue, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(prefName, prefValue);
        editor.commit();
    }

    /**
     * Removing a missing key has no effect; afterwards checkPreference returns false for it.
     */
    public static void deletePreference(String prefName, Application application){
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(prefName);
        editor.commit();
    }

    public static Boolean checkPreference(String prefName, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        return preferences.contains(prefName);
    }

    /**
     * Returns null when the key is absent; the typed overloads return the given default instead.
     */
    public static String getPreference(String prefName, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        String storedPreference = preferences.getString(prefName, null);
        return storedPreference;
    }

    public static Boolean getPreference(String prefName, Boolean prefDefault, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        Boolean storedPreference = preferences.getBoolean(prefName, prefDefault);
        return storedPreference;
    }

    public static int getPreference(String prefName, int prefDefault, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        int storedPreference = preferences.getInt(prefName, prefDefault);
        return storedPreference;
    }

    public static long getPreference(String prefName, long prefDefault, Application application) {
        SharedPreferences preferences = application.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
        long storedPreference = preferences.getLong(prefName, prefDefault);
        return storedPreference;
    }

    /**
     * Reads the app's default preference store, not PREF_FILE_NAME, so values written by
     * setPreference are not visible here.
     */
    public static String getSetting(String prefName, Application application) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        String storedPreference = sharedPref.getString(prefName, null);
        return storedPreference;
    }

    public static Boolean getSetting(String prefName, Boolean prefDefault, Application application) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        Boolean storedPreference = sharedPref.getBoolean(prefName, prefDefault);
        return storedPreference;
    }

    /**
     * Returns the first item of list_1, lower-cased and trimmed, that equals some item of list_2
     * after the same treatment, or null when there is none or either list is empty. For example,
     * ["TV ", "Box"] and ["box"] give "box". Every pair is compared, so the cost is the product of
     * the two sizes.
     */
    public static String listContains(List<String> list_1, List<String> list_2){
        if (list_1.size() != 0 && list_2.size() != 0){
            for (int i = 0; i < list_1.size(); i++){
                String item_1 = list_1.get(i).toLowerCase().trim();
                for (int j = 0; j < list_2.size(); j++){
                    String item_2 = list_2.get(j).toLowerCase().trim();
                    if (item_1.equals(item_2)){
                        return item_1;
                    }
                }
            }
        }
        return null;
    }

}
