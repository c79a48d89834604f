/*
 * Checks a remote version manifest on a background thread and, when its Android versionCode is
 * higher than the installed one, shows an update dialog on the main thread. fetchJson returns null
 * on any network, status or parse failure. checkOnLaunch then stops quietly, as it does when the
 * "android" object is missing. The dialog offers a Download button only when the manifest gives an
 * apkUrl. A forceUpdate flag makes the dialog non-cancelable and removes its Later button.
 */
package com.fenraren.chatfix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Lightweight in-app update check — compares local versionCode to a remote version.json
 * and offers the download link from the update dialog.
 */
public final class UpdateChecker {

    private static final String TAG = "TCW2Update";
    private static final String VERSION_URL =
            "https://tcw2.updates.example/version.json";

    private UpdateChecker() {}

    public static void checkOnLaunch(Activity activity) {
        // The network call must stay off the main thread. The thread keeps a reference to the
        // activity until it finishes or posts the dialog.
        new Thread(() -> {
            try {
                JSONObject manifest = fetchJson(VERSION_URL);
                if (manifest == null) return;
                JSONObject android = manifest.optJSONObject("android");
                if (android == null) return;

                int remoteCode = android.optInt("versionCode", 0);
                int localCode = localVersionCode(activity);
                // Only a strictly higher remote code continues. For example, remote 4 with local 3
                // shows the dialog, while remote 3 does nothing. A missing remote code defaults to
                // 0, and a failed local lookup also gives 0, so 0 against 0 stops here.
                if (remoteCode <= localCode) return;

                String remoteVer = android.optString("version", "new");
                String apkUrl = android.optString("apkUrl", "");
                String notes = android.optString("releaseNotes", "");
                boolean forceUpdate = android.optBoolean("forceUpdate", false);

                // The dialog must be built on the main thread, so it is posted to the main
                // looper's queue.
                new Handler(Looper.getMainLooper()).post(() ->
                        showDialog(activity, remoteVer, apkUrl, notes, forceUpdate));
            } catch (Exception e) {
                Log.d(TAG, "Update check skipped: " + e.getMessage());
            }
        }, "tcw2-update-check").start();
    }

    /**
     * Waits up to 8 seconds to connect and 8 seconds per read. Any status other than 200 returns
     * null. Lines are joined without separators, which is harmless for JSON text.
     */
    private static JSONObject fetchJson(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null return, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }

    private static int localVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Falling back to 0 means a failed lookup still lets any remote versionCode above 0
            // trigger the dialog.
            return 0;
        }
    }

    private static void showDialog(Activity activity, String remoteVer, String apkUrl,
                                   String notes, boolean forceUpdate) {
        // The activity may have started finishing while the request ran, so no dialog is shown
        // then.
        if (activity.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("TCW2 Chat Fix " + remoteVer + " is ready.\n\n" + notes)
                .setCancelable(!forceUpdate);
        if (apkUrl != null && !apkUrl.isEmpty()) {
            b.setPositiveButton("Download", (d, w) -> {
                // Hands the URL to whatever app handles VIEW intents for it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            });
        }
        if (!forceUpdate) {
            b.setNegativeButton("Later", null);
        }
        b.show();
    }
}
