/*
 * Builds MainActivity under Robolectric, waits for its background threads, and prints which of the
 * splash, bar, slow-load tip and WebView are visible, the last loaded URL, the toast count with
 * the latest text, and the size of shell.html if it was saved. When the site system property names
 * a folder, SiteStub serves it for the run and is stopped in finally, even if a step throws.
 */
package com.velrivia.husainilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.SiteStub;

/** App ki start: MainActivity ko uske host (Robolectric) mein chalao aur screen par jo hai woh print karo.
 *  mvn -q test -Dtest=StartApp [-Dsite=FOLDER]   (FOLDER: stand-in site, stubs/site/SiteStub) */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String site = System.getProperty("site", "");
        HttpsServer server = site.isEmpty() ? null : SiteStub.start(new File(site));
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            Engine.settle();
            // getResourceEntryName turns each view id into its resource name for the printout.
            for (int id : new int[] { R.id.splash, R.id.bar, R.id.slowTip, R.id.web }) {
                View v = app.findViewById(id);
                System.out.println(app.getResources().getResourceEntryName(id) + ": "
                        + (v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
            WebView web = app.findViewById(R.id.web);
            System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("toasts: " + ShadowToast.shownToastCount()
                    + (ShadowToast.shownToastCount() > 0 ? ", latest: " + ShadowToast.getTextOfLatestToast() : ""));
            File shell = new File(app.getFilesDir(), "shell.html");
            System.out.println("shell.html: " + (shell.exists() ? shell.length() + " bytes" : "none"));
        } finally {
            if (server != null) server.stop(0);
        }
    }
}
