/*
 * Runs MainActivity against SiteStub, an HTTPS server that answers for each host from a subfolder
 * of the temporary folder, to check shell saving, shell updates, book range caching and the book
 * cache size limit. Each test writes host/path files with put; start then builds the activity, and
 * Engine.settle waits for its background threads and idles the main looper, so the assertions see
 * finished work. The server is started before and stopped after every test, which frees its port
 * for the next one.
 */
package com.velrivia.husainilibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStub;

/** stubs/ ki stand-in site ke saath book cache, cache budget aur shell update. */
@RunWith(RobolectricTestRunner.class)
public class StandInSiteTest {
    private static final String SITE = "https://app-main.example/";
    /**
     * A storage URL whose bytes the app caches; SiteStub serves it from the folder with the same
     * host and path.
     */
    private static final String BOOK = "https://your-project-ref.supabase.co/storage/v1/object/public/books/tafseer.pdf";
    /**
     * 1300 repeats of a 16-character phrase plus the tags give 20826 characters, well above the
     * 20000 that StartTest shows is refused as a shell.
     */
    private static final String PAGE = "<html><body>" + "Husaini Library ".repeat(1300) + "</body></html>";

    /**
     * The server's root folder; each first-level subfolder is named after a host.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpsServer server;
    private MainActivity app;
    private WebView web;

    @Before
    public void up() throws Exception {
        server = SiteStub.start(site.getRoot());
    }

    @After
    public void down() {
        server.stop(0);
    }

    /**
     * hostAndPath starts with the host name, because SiteStub looks up root/HOST/PATH.
     */
    private File put(String hostAndPath, byte[] content) throws Exception {
        return Engine.write(site.getRoot(), hostAndPath, content);
    }

    /**
     * settle is needed because the shell update and the cache trimming run on background threads,
     * and their results are read right after.
     */
    private void start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = app.findViewById(R.id.web);
        Engine.settle();
    }

    private File saved(String path) {
        return new File(context.getFilesDir(), path);
    }

    private String text(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private static byte[] body(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    @Test
    public void firstChangedPageIsSavedSilentlyWithItsAssets() throws Exception {
        put("app-main.example/index.html", PAGE.getBytes(StandardCharsets.UTF_8));
        put("app-main.example/lib/pdf.min.js", "// pdf.js ".repeat(20).getBytes(StandardCharsets.UTF_8));
        put("app-main.example/manifest.json", ("{\"name\":\"" + "H".repeat(120) + "\"}").getBytes(StandardCharsets.UTF_8));
        put("app-main.example/lib/pdf.worker.min.js", "//".getBytes(StandardCharsets.UTF_8));   // 100 se chhota
        // On the first start the fetched page becomes shell.html, the assets above the size cut
        // are copied under www/, and nothing is evaluated or toasted.
        start();
        assertEquals(PAGE, text(saved("shell.html")));
        assertEquals("// pdf.js ".repeat(20), text(saved("www/lib/pdf.min.js")));
        assertTrue(saved("www/manifest.json").exists());
        assertFalse(saved("www/lib/pdf.worker.min.js").exists());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(0, ShadowToast.shownToastCount());

        // The unchanged page is not written again even though the file is missing, so the check
        // does not depend on the file being present.
        saved("shell.html").delete();                     // wahi page dobara: kuch nahi badla
        start();
        assertFalse(saved("shell.html").exists());
    }

    @Test
    public void mirrorIsUsedAndShortPageIsNot() throws Exception {
        put("app-main.example/index.html", "<html>chhota</html>".getBytes(StandardCharsets.UTF_8));
        start();
        // A page this short is not saved; once the mirror host serves the full page, the mirror's
        // copy is the one stored.
        assertFalse(saved("shell.html").exists());

        put("app-mirror.example/index.html", PAGE.getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals(PAGE, text(saved("shell.html")));
    }

    @Test
    public void laterChangeReloadsUnlessReaderIsOpen() throws Exception {
        put("app-main.example/index.html", PAGE.getBytes(StandardCharsets.UTF_8));
        for (String reader : new String[] { "\"1\"", "\"0\"" }) {
            // A different stored shell_sha makes the fetched page count as a later change, so the
            // activity asks the page whether the reader is open.
            context.getSharedPreferences("hl", Context.MODE_PRIVATE).edit().putString("shell_sha", "purana").commit();
            start();
            ShadowWebView engine = shadowOf(web);
            assertTrue(engine.getLastEvaluatedJavascript().contains("'reader'"));
            web.loadUrl("about:blank");
            // Reader open ("1") keeps the current page and promises the update for next time;
            // closed ("0") reloads SITE with the update toast.
            Engine.answer(web, reader);
            if (reader.contains("1")) {
                assertEquals("Naya version aa gaya - agli baar lagega", ShadowToast.getTextOfLatestToast());
                assertEquals("about:blank", engine.getLastLoadedUrl());
            } else {
                assertEquals("Website se update ho gaya", ShadowToast.getTextOfLatestToast());
                assertEquals(SITE, engine.getLastLoadedUrl());
            }
        }
    }

    @Test
    public void bookRangeIsCachedAndServedFromDisk() throws Exception {
        byte[] pdf = new byte[3000];
        // The pattern i*7 makes neighbouring bytes differ, so any offset slip shows in the
        // compared slices.
        for (int i = 0; i < pdf.length; i++) pdf[i] = (byte) (i * 7);
        File origin = put("your-project-ref.supabase.co/storage/v1/object/public/books/tafseer.pdf", pdf);
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The first range request is fetched from the origin and answered 206 with Content-Range
        // and an open CORS header, and bytes 0-999 are kept on disk.
        WebResourceResponse first = client.shouldInterceptRequest(web, Engine.request(BOOK, false, "bytes=0-999"));
        assertEquals(206, first.getStatusCode());
        assertEquals("bytes 0-999/3000", first.getResponseHeaders().get("Content-Range"));
        assertEquals("*", first.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(Arrays.copyOfRange(pdf, 0, 1000), body(first));

        origin.delete();                                  // ab origin se kuch nahi milega
        // With the origin gone, 100-199 lies inside the cached 0-999 and is served from disk, with
        // Content-Length 199-100+1 = 100.
        WebResourceResponse cached = client.shouldInterceptRequest(web, Engine.request(BOOK, false, "bytes=100-199"));
        assertEquals(206, cached.getStatusCode());
        assertEquals("bytes 100-199/3000", cached.getResponseHeaders().get("Content-Range"));
        assertEquals("100", cached.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(pdf, 100, 200), body(cached));
        // bytes=1000- reaches past the cached part and a request with no Range asks for the whole
        // file; both return null, leaving the WebView to the network.
        assertNull(client.shouldInterceptRequest(web, Engine.request(BOOK, false, "bytes=1000-")));
        assertNull(client.shouldInterceptRequest(web, Engine.request(BOOK, false, null)));
    }

    @Test
    public void wholeBookIsServedFromDiskWithoutRange() throws Exception {
        String url = "https://huggingface.co/datasets/husaini/books/resolve/main/dua.pdf";
        byte[] pdf = "%PDF-1.4 dua".getBytes(StandardCharsets.UTF_8);
        File origin = put("huggingface.co/datasets/husaini/books/resolve/main/dua.pdf", pdf);
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A plain first request caches the whole 12-byte file, so later a plain request gets 200
        // and bytes=9- gets bytes 9-11 of 12.
        assertArrayEquals(pdf, body(client.shouldInterceptRequest(web, Engine.request(url, false, null))));
        origin.delete();
        WebResourceResponse whole = client.shouldInterceptRequest(web, Engine.request(url, false, null));
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(pdf, body(whole));
        WebResourceResponse tail = client.shouldInterceptRequest(web, Engine.request(url, false, "bytes=9-"));
        assertEquals("bytes 9-11/12", tail.getResponseHeaders().get("Content-Range"));
        assertArrayEquals("dua".getBytes(StandardCharsets.UTF_8), body(tail));
    }

    @Test
    public void cacheOverCapLosesOldestFiles() throws Exception {
        // Eight sparse 100 MB files, modified one minute apart in index order, so book0 is the
        // oldest.
        File dir = new File(context.getCacheDir(), "books");
        dir.mkdirs();
        File[] books = new File[8];
        for (int i = 0; i < books.length; i++) {
            books[i] = new File(dir, "book" + i + ".bin");
            try (RandomAccessFile f = new RandomAccessFile(books[i], "rw")) {
                f.setLength(100L * 1024 * 1024);              // sparse: disk par jagah nahi leti
            }
            books[i].setLastModified(1700000000000L + i * 60000L);
        }
        // The test expects books 0-2 removed and 3-7 kept; removing only two would leave 600 MB.
        start();
        for (int i = 0; i < books.length; i++) {
            assertEquals("book" + i, i >= 3, books[i].exists());   // 800 MB -> 500 MB (525 se kam)
        }
    }
}
