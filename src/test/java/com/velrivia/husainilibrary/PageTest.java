/*
 * Drives MainActivity's WebView through Robolectric shadows to check link routing, the empty-page
 * fallback, the JavaScript bridge registered as HL, blob and link downloads, file picking and Back
 * handling. Every test starts from a freshly built activity whose page-start callback has already
 * fired for SITE, so the site counts as the current page. Script results are returned with
 * Engine.answer, which completes the callback of the most recently evaluated script, so each
 * answer must follow the evaluation it belongs to. Toasts and other posted work appear only after
 * the main looper is idled.
 */
package com.velrivia.husainilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Page, bridge, downloads, upload aur Back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String SITE = "https://app-main.example/";

    private MainActivity app;
    private WebView web;
    /**
     * The shadow records the loaded URLs, the evaluated scripts and the clients and listeners the
     * activity registered, so tests read results and invoke callbacks through it.
     */
    private ShadowWebView engine;
    /**
     * The object the activity registered under the script name HL; calling its methods directly
     * plays the part of page script calls.
     */
    private MainActivity.Bridge hl;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = app.findViewById(R.id.web);
        engine = shadowOf(web);
        hl = (MainActivity.Bridge) engine.getJavascriptInterface("HL");
        // The blob test later shows that begin and saveBooks have no effect while a page from
        // another host is current, so bridge calls only count once this start has been reported
        // for SITE.
        engine.getWebViewClient().onPageStarted(web, SITE, null);   // site ka page khula
    }

    /**
     * Runs the tasks posted to the main thread, such as the toast raised from a bridge call,
     * before anything is asserted.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appHostsStayAndOtherLinksGoToAnotherApp() {
        WebViewClient client = engine.getWebViewClient();
        // The site's own hosts, its mirror, and the sign-in, font, image, CDN and data hosts it
        // uses must stay inside the WebView, so shouldOverrideUrlLoading returns false for each of
        // them.
        for (String url : new String[] { SITE + "book/1", "https://app-mirror.example/", "https://x.supabase.co/auth",
                "https://accounts.google.com/o", "https://fonts.gstatic.com/f", "https://lh3.googleusercontent.com/a",
                "https://cdn.jsdelivr.net/p", "https://cdnjs.cloudflare.com/p", "https://huggingface.co/d" }) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, Engine.request(url, true, null)));
        }
        ShadowActivity screen = shadowOf(app);
        // Other web hosts, lookalikes such as notgoogle.com, and mailto and tel links are handed
        // off: each returns true and starts an ACTION_VIEW intent that carries the exact URL.
        for (String url : new String[] { "https://example.org/page", "https://notgoogle.com/", "mailto:a@b.in", "tel:123" }) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            Intent open = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(url, open.getDataString());
        }
        // With checkActivities on, the shadow refuses intents that no activity resolves, so the
        // same mailto link still returns true but ends in the no-app toast instead of an activity
        // start.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.in"));
        assertEquals("Is link ko kholne wala app nahi mila", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyShellOpensWebsiteOnlyWhenOnline() {
        // After the page finishes and a blank page sits for five seconds, the activity evaluates a
        // script that looks for .book-card elements, and its answer decides whether the page is
        // treated as empty.
        engine.getWebViewClient().onPageFinished(web, SITE);
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(engine.getLastEvaluatedJavascript().contains(".book-card"));

        Engine.answer(web, "\"1\"");                      // page dikh raha hai
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, an empty answer leaves about:blank in place and shows no toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        Engine.answer(web, "\"0\"");                      // khaali, par offline
        assertEquals("about:blank", engine.getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());

        // Once the network is back, the same empty answer loads SITE from the website with a
        // toast, and the main-frame request for SITE is then not intercepted (null), so it goes to
        // the network.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Engine.answer(web, "\"0\"");
        assertEquals(SITE, engine.getLastLoadedUrl());
        assertEquals("App shell se load nahi hua - website se khol rahe hain", ShadowToast.getTextOfLatestToast());
        assertNull(engine.getWebViewClient().shouldInterceptRequest(web, Engine.request(SITE, true, null)));

        // retry() brings back local serving: SITE loads again and its main-frame request is
        // answered locally with status 200.
        web.loadUrl("about:blank");
        hl.retry();
        idle();
        assertEquals(SITE, engine.getLastLoadedUrl());
        assertEquals(200, engine.getWebViewClient().shouldInterceptRequest(web, Engine.request(SITE, true, null)).getStatusCode());
    }

    @Test
    public void finishedPageGetsBridgeScript() {
        // The script injected when a page finishes must contain each of these hooks: catalog save
        // and load, hlOff, the blob download calls, and the sign-in host.
        engine.getWebViewClient().onPageFinished(web, SITE);
        String js = engine.getLastEvaluatedJavascript();
        for (String hook : new String[] { "HL.saveBooks", "HL.cachedBooks", "hlOff", "HL.begin(", "HL.chunk(",
                "accounts.google.com" }) {
            assertTrue(hook, js.contains(hook));
        }
    }

    @Test
    public void catalogBridgeSavesAndGivesBack() {
        File saved = new File(app.getFilesDir(), "books.json");
        // The catalog lives in files/books.json and is given back through cachedBooks.
        hl.saveBooks("a".repeat(499));                    // chhota catalog nahi
        assertFalse(hl.cachedBooks().startsWith("a"));
        // The accept rule traced: 499 characters is refused, 1000 is kept, 899 is under 90% of
        // 1000 and refused, and 900 is exactly 90% and replaces it.
        hl.saveBooks("b".repeat(1000));
        hl.saveBooks("c".repeat(899));                    // saved ke 90% se kam
        assertEquals("b".repeat(1000), hl.cachedBooks());
        hl.saveBooks("d".repeat(900));
        assertEquals("d".repeat(900), hl.cachedBooks());
        // 120 repeats of a five-character word give 600 characters, and the save that is three
        // characters longer replaces it.
        String urdu = "کتاب ".repeat(120);                // Urdu: har harf 2 bytes
        hl.saveBooks(urdu);
        hl.saveBooks(urdu + "نئی");
        assertEquals(urdu + "نئی", hl.cachedBooks());

        // cachedAt formats the file's modification time as the day and the short month name.
        saved.setLastModified(1772712000000L);            // 5 Mar 2026, dopahar
        assertEquals("5 Mar", hl.cachedAt());
        // A saved file that is 31 days old counts as expired, so cachedBooks returns an empty
        // string.
        saved.setLastModified(System.currentTimeMillis() - 31 * 86400000L);
        assertEquals("", hl.cachedBooks());

        // The toast is posted to the main thread, so it shows only after idling.
        hl.toast("Salaam");
        idle();
        assertEquals("Salaam", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadWritesDownloadsEntry() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted Downloads rows from 1, so the row with id 1 is
        // mapped to a byte buffer that captures the first file, and the second begin gets id 2.
        Uri entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        resolver.registerOutputStream(entry, file);

        // A blob download arrives as begin(name, mime), then base64 chunks appended in order, then
        // end; the colon in the name becomes an underscore, and the file goes to Download/Husaini
        // Library.
        hl.begin("Dua: 1.pdf", "application/pdf");
        hl.chunk(Base64.encodeToString("Bismillah ".getBytes(), Base64.DEFAULT));
        hl.chunk(Base64.encodeToString("hir".getBytes(), Base64.DEFAULT));
        hl.end();
        idle();
        assertEquals("Bismillah hir", file.toString());
        assertEquals("Dua_ 1.pdf", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/Husaini Library", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Download ho gaya: Downloads/Husaini Library/Dua_ 1.pdf", ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getDeletedUris().isEmpty());

        // fail after begin deletes that half-written row (id 2) and shows the network toast
        // instead of the done toast.
        hl.begin("adha.pdf", "application/pdf");
        hl.fail("net");
        idle();
        assertEquals(List.of(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2)),
                resolver.getDeletedUris());
        assertEquals("Download fail hua - internet check karo", ShadowToast.getTextOfLatestToast());

        engine.getWebViewClient().onPageStarted(web, "https://lh3.googleusercontent.com/u/1", null);   // bahar ka page
        // With a page from another host current, begin inserts no row (the count stays at 2) and
        // saveBooks keeps nothing.
        hl.begin("x.pdf", "application/pdf");
        hl.saveBooks("e".repeat(1000));
        assertEquals(2, resolver.getInsertStatements().size());
        assertFalse(hl.cachedBooks().startsWith("e"));
    }

    @Test
    public void linkDownloadIsQueuedButBlobIsNot() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager queue = shadowOf(dm);
        // Blob and data URLs are not queued with DownloadManager, because they reach the app
        // through the bridge calls instead.
        engine.getDownloadListener().onDownloadStart("blob:https://app-main.example/1", "UA", null, "application/pdf", 10);
        engine.getDownloadListener().onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 2);
        assertEquals(0, queue.getRequestCount());

        // The filename from Content-Disposition names both the destination in the public Downloads
        // subfolder and the start toast.
        engine.getDownloadListener().onDownloadStart(SITE + "files/Tafseer.pdf", "UA",
                "attachment; filename=\"Tafseer.pdf\"", "application/pdf", 1000);
        assertEquals(1, queue.getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(queue.getRequest(0));
        assertEquals(SITE + "files/Tafseer.pdf", queued.getUri().toString());
        assertTrue(queued.getDestination().getPath().endsWith("/Download/Husaini Library/Tafseer.pdf"));
        assertEquals("Download shuru: Tafseer.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedFilesReachThePage() {
        final List<Uri[]> got = new ArrayList<>();
        // got collects each value the page callback receives, in order.
        ValueCallback<Uri[]> page = got::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");
        // Three picker results: a multiple selection of a and b carried in ClipData, a single Uri
        // in the intent data, and a cancel with no intent.
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("", a));
        several.getClipData().addItem(new ClipData.Item(b));
        Intent[] picks = { several, new Intent().setData(a), null };
        int[] codes = { Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED };

        // Each round opens the chooser, takes the started GET_CONTENT activity and returns its
        // result; the callback must receive [a, b], then [a], then null for the cancel.
        for (int i = 0; i < picks.length; i++) {
            assertTrue(engine.getWebChromeClient().onShowFileChooser(web, page, params));
            ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(app).receiveResult(picker.intent, codes[i], picks[i]);
        }
        assertEquals(3, got.size());
        assertEquals(List.of(a, b), List.of(got.get(0)));
        assertEquals(List.of(a), List.of(got.get(1)));
        assertNull(got.get(2));
    }

    @Test
    public void backClosesDialogThenGoesBackThenAsksTwice() throws Exception {
        // Back first evaluates a script that checks open dialogs such as 'reader' and 'authM'; an
        // answer of "1" means one was closed, so goBack is not called.
        app.onBackPressed();
        assertTrue(engine.getLastEvaluatedJavascript().contains("'reader','authM'"));
        engine.setCanGoBack(true);
        Engine.answer(web, "\"1\"");                      // dialog band hua
        assertEquals(0, engine.getGoBackInvocations());
        // An answer of "0" with history available goes back exactly once.
        Engine.answer(web, "\"0\"");
        assertEquals(1, engine.getGoBackInvocations());

        // With no history, the first "0" shows the press-again toast; after the wait, the next "0"
        // only toasts again (two toasts so far), and a second "0" inside the window finishes the
        // activity.
        engine.setCanGoBack(false);
        Engine.answer(web, "\"0\"");
        assertEquals("Band karne ke liye dobara Back dabao", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2300);                               // 2.2 sec se zyada
        Engine.answer(web, "\"0\"");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(app.isFinishing());
        Engine.answer(web, "\"0\"");
        assertTrue(app.isFinishing());
    }
}
