package com.velrivia.husainilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Start screen, seed catalog, app shell aur static files. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String SITE = "https://app-main.example/";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup runs the full create, start and resume sequence, so the returned activity has already
     * begun loading.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String asset(String path) throws Exception {
        return Engine.text(context.getAssets().open(path));
    }

    private File file(String path, String content) throws Exception {
        return Engine.write(context.getFilesDir(), path, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startScreenLoadsSiteAndOffersRetry() {
        MainActivity app = start();
        WebView web = app.findViewById(R.id.web);
        ShadowWebView engine = shadowOf(web);
        View splash = app.findViewById(R.id.splash);
        View slowTip = app.findViewById(R.id.slowTip);
        // Right after start the splash and the bar show, the tip stays hidden, the HL bridge and
        // the chrome client are registered, and SITE is loading.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.bar).getVisibility());
        assertEquals(View.GONE, slowTip.getVisibility());
        assertNotNull(engine.getJavascriptInterface("HL"));
        assertNotNull(engine.getWebChromeClient());
        assertEquals(SITE, engine.getLastLoadedUrl());

        // After six seconds with no progress the tip appears; clicking it hides the tip and
        // reloads SITE, which shows because about:blank was loaded just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, slowTip.getVisibility());
        web.loadUrl("about:blank");
        slowTip.performClick();
        assertEquals(View.GONE, slowTip.getVisibility());
        assertEquals(SITE, engine.getLastLoadedUrl());

        // A finished page hides both the splash and the bar.
        engine.getWebViewClient().onPageFinished(web, SITE);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.bar).getVisibility());
    }

    @Test
    public void progressPast15HidesSplashAndNoSlowTip() {
        MainActivity app = start();
        WebView web = app.findViewById(R.id.web);
        View splash = app.findViewById(R.id.splash);
        // Progress 15 keeps the splash and 16 hides it while the bar stays; once past that point,
        // the tip does not appear even after six seconds.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 15);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 16);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, app.findViewById(R.id.slowTip).getVisibility());
    }

    @Test
    public void seedCatalogOnlyWhenNoRealOne() throws Exception {
        // The first start with no books.json copies the bundled seed, without any toast.
        start();
        File books = new File(context.getFilesDir(), "books.json");
        assertEquals(asset("www/seed-books.json"), Files.readString(books.toPath()));
        assertEquals(0, ShadowToast.shownToastCount());

        // A real catalog of 41 entries is not replaced by the seed, and an offline start shows the
        // saved-library toast.
        String real = "[" + "{\"title\":\"Kitab\"},".repeat(40) + "{}]";
        file("books.json", real);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(real, Files.readString(books.toPath()));
        assertEquals("Offline - saved library dikh rahi hai", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteNavigationGetsShellAndPathsGetStaticFiles() throws Exception {
        MainActivity app = start();
        WebView web = app.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String bundled = asset("www/index.html");
        // The root, the mirror root and index.html are all answered from the bundled
        // www/index.html as HTML with Cache-Control no-store; the frame flag is true only for the
        // URLs that end in a slash.
        for (String url : new String[] { SITE, "https://app-mirror.example/", SITE + "index.html" }) {
            WebResourceResponse page = client.shouldInterceptRequest(web, Engine.request(url, url.endsWith("/"), null));
            assertEquals("text/html", page.getMimeType());
            assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
            assertEquals(bundled, Engine.text(page.getData()));
        }
        // A shell of exactly 20000 characters is still passed over for the bundled page, while the
        // 20013-character version wrapped in html tags is served for a main-frame path such as
        // /about.
        file("shell.html", "s".repeat(20000));            // 20000 se bada hona chahiye
        assertEquals(bundled, Engine.text(client.shouldInterceptRequest(web, Engine.request(SITE + "about", true, null)).getData()));
        String shell = "<html>" + "s".repeat(20000) + "</html>";
        file("shell.html", shell);
        assertEquals(shell, Engine.text(client.shouldInterceptRequest(web, Engine.request(SITE + "about", true, null)).getData()));

        // Site paths map to www/: seed-books.json comes from the assets as JSON until a copy
        // exists in files/www, which then takes precedence, and pdf.min.js gets a JavaScript MIME
        // type.
        WebResourceResponse seed = client.shouldInterceptRequest(web, Engine.request(SITE + "seed-books.json", false, null));
        assertEquals("application/json", seed.getMimeType());
        assertEquals(asset("www/seed-books.json"), Engine.text(seed.getData()));
        file("www/seed-books.json", "[]");                // runtime copy pehle
        assertEquals("[]", Engine.text(client.shouldInterceptRequest(web, SITE + "seed-books.json").getData()));
        file("www/lib/pdf.min.js", "var pdfjs = 1;");
        assertEquals("application/javascript", client.shouldInterceptRequest(web, SITE + "lib/pdf.min.js").getMimeType());
        // A path with no file in either place, and any other host, returns null, so the WebView
        // loads it normally.
        assertNull(client.shouldInterceptRequest(web, Engine.request(SITE + "lib/kuch.css", false, null)));
        assertNull(client.shouldInterceptRequest(web, Engine.request("https://example.org/", true, null)));
    }
}
