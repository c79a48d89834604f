/*
 * Checks the update prompt shown at launch. launchWith gives AppHost's update server a version
 * file and relaunches MainActivity. It then waits for the tcw2-update-check thread, runs the main
 * looper and returns the latest dialog. A higher versionCode brings up a download prompt, and
 * forceUpdate hides Later and makes the dialog non-cancelable.
 */
package com.fenraren.chatfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppHost {

    private AlertDialog launchWith(Integer code, boolean force) throws Exception {
        // A null code means no version file; otherwise the version, notes, apkUrl and forceUpdate
        // fields are filled in.
        updates.versionJson = code == null ? null : "{\"android\":{\"versionCode\":" + code + ",\"version\":\"1.0.2\","
                + "\"releaseNotes\":\"Faster reads.\",\"apkUrl\":\"http://127.0.0.1/a.apk\",\"forceUpdate\":" + force + "}}";
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins the background check so that its result has been posted before the looper
            // idles.
            if ("tcw2-update-check".equals(t.getName())) t.join(10000);
        }
        // Runs the dialog work that was posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionOffersDownloadAndLaterUnlessForced() throws Exception {
        AlertDialog dialog = launchWith(4, false);
        assertEquals("Update available: TCW2 Chat Fix 1.0.2 is ready.\n\nFaster reads.",
                shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The download button must open apkUrl with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/a.apk", view.getAction() + " " + view.getDataString());
        dialog = launchWith(4, false);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        dialog = launchWith(4, true);
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionMissingFileOrNoServerShowNothing() throws Exception {
        // The same versionCode 3, a missing file and a stopped server must each show no dialog.
        assertNull(launchWith(3, false));
        assertNull(launchWith(null, false));
        updates.stop();
        assertNull(launchWith(4, false));
    }
}
