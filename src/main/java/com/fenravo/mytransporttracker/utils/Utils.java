/*
 * Holds the app's shared static state for the current reminder, plus helpers around it.
 * scheduleAlarm first cancels any previous reminder through cancelAlarm and sets findTransport. It
 * then stores the route, stop, type, name and minutes in the "default" preferences and starts
 * MyService with the same values as extras. The two SHA1 overloads hash either a string or a
 * list's Gson JSON into uppercase hex through toHex and appendHex.
 */
package com.fenravo.mytransporttracker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.model.TransportListRK;
import com.fenravo.mytransporttracker.services.MyService;
import com.fenravo.mytransporttracker.widget.ListItem;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class Utils {

    private static final String HEX = "0123456789ABCDEF";
    public static String stopName;
    /**
     * MyTestService reads this before each query, and MyService's connection-loss receiver clears
     * it. It lives only in memory, unlike the stored "findTransport" preference.
     */
    public static boolean findTransport = false;
    public static String code;
    public static String type;
    public static int route;
    /**
     * MyTestService notifies when an arrival is strictly within one minute of this value, so 5
     * means between 4 and 6 minutes away.
     */
    public static int minutes = 5;
    public static boolean timeFormat;
    public static final ArrayList<ListItem> listItemList = new ArrayList<>();


    /**
     * Returns 40 uppercase hex characters for the UTF-8 bytes of text, or null if SHA-1 or UTF-8
     * is unavailable.
     */
    public static String SHA1(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            byte[] bytes = text.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            sha1hash = md.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void scheduleAlarm(Context context, int routeId, String stopCode, String stopName, String type, int minutes) {
        Answers.getInstance().logCustom(new CustomEvent("Поставили Нотифікацію")
                .putCustomAttribute("Зупинка", stopName)
                .putCustomAttribute("Device",DeviceName.getDeviceName())
                .putCustomAttribute("API Level", Build.VERSION.SDK_INT)
                .putCustomAttribute("Model", Build.MODEL));


        // Cancelling first stops any running MyService and drops all android-job jobs, so only the
        // new reminder remains scheduled.
        Utils.cancelAlarm(context);
        Utils.findTransport = true;

        Intent i = new Intent(context.getApplicationContext(), MyService.class);
        i.putExtra("RouteId", routeId);
        i.putExtra("StopCode", stopCode);
        i.putExtra("Type", type);
        i.putExtra("StopName", stopName);
        i.putExtra("minutes", minutes);

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("findTransport", true);
        editor.putInt("RouteId", routeId);
        editor.putString("StopCode", stopCode);
        editor.putString("Type", type);
        editor.putString("StopName", stopName);
        editor.putInt("minutes", minutes);
        editor.apply();

        // MyService turns these extras into its periodic job. The preference writes above are
        // applied asynchronously and may land after the service starts.
        context.startService(i);

        Toast.makeText(context, "Нагадування виставлене", Toast.LENGTH_SHORT).show();
    }

    public static void cancelAlarm(Context context) {

        Intent serviceIntent = new Intent(context.getApplicationContext(), MyService.class);
        context.stopService(serviceIntent);
        JobManager mJobManager = JobManager.instance();
        // Every android-job job is cancelled, whatever its tag.
        mJobManager.cancelAll();
    }

    /**
     * Hashes the Gson JSON of the list, so two lists give the same hash only when they serialize
     * to identical JSON, element order included.
     */
    public static String SHA1(List<TransportListRK> list) {
        String text;
        Gson gson = new Gson();
        text = gson.toJson(list);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            byte[] bytes = text.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            sha1hash = md.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        // Each byte yields two hex characters, so the buffer is sized exactly.
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The masks undo sign extension of negative bytes. For example, 0xAF (-81) gives a high
        // nibble of 0x0A and a low nibble of 0x0F, which appends "AF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
