/*
 * Wraps the library website in a full-screen WebView and serves much of it locally. Request
 * interception answers the site's page loads with a saved or bundled HTML shell, its static files
 * with downloaded or bundled copies, and book files from storage hosts with a range-aware disk
 * cache. onCreate configures the WebView, loads the main URL, seeds the offline catalog, and
 * starts background threads that refresh the shell and assets and trim the book cache. After each
 * page finishes, injected script hooks page functions and calls back through the HL bridge, which
 * saves and returns the catalog and writes blob downloads in begin, chunk, end order.
 */
package com.velrivia.husainilibrary;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds all WebView and download state. The injected script reaches this activity only through the
 * Bridge registered as HL, and the WebView clients below route navigation and resource requests
 * into handleUrl and intercept.
 */
public class MainActivity extends Activity {

    // Main website + mirror (mirror sirf shell update ke fallback ke liye)
    private static final String URL_MAIN   = "https://app-main.example/";
    private static final String URL_MIRROR = "https://app-mirror.example/";
    /**
     * Compared by exact string equality in intercept and onPageStarted, where the host is not
     * lowercased, while handleUrl lowercases before comparing.
     */
    private static final String HOST_MAIN   = "app-main.example";
    private static final String HOST_MIRROR = "app-mirror.example";
    /**
     * Fixed mobile browser string sent by the WebView, by the book-cache and shell fetches, and
     * passed on to DownloadManager through onDownloadStart's ua argument.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13; Infinix SMART 9 HD) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    /**
     * Request code that onActivityResult matches to route a file-chooser result back to
     * fileCallback.
     */
    private static final int REQ_FILE = 2001;

    /**
     * Matched exactly (not as a suffix) in isBookFile, so only this one storage host's public
     * object paths go through the book cache.
     */
    private static final String HOST_SUPABASE = "your-project-ref.supabase.co";
    private static final String BOOK_PREFIX = "/storage/v1/object/public/books/";
    /**
     * 700 MiB, or 734003200 bytes; once the cache directory exceeds this, pruneBookCache deletes
     * oldest files until the total is at most three quarters of it, 525 MiB.
     */
    private static final long CACHE_CAP = 700L * 1024 * 1024;
    /**
     * 24 MiB, or 25165824 bytes: the most readAll will hold in memory for one response; larger
     * bodies make it return null so the caller falls back to a direct load.
     */
    private static final long MAX_BUFFER = 24L * 1024 * 1024;

    private WebView web;
    private View splash;
    private TextView slowTip;
    private ProgressBar bar;
    /**
     * The WebView's pending file-chooser callback; at most one is kept, and it is cleared once
     * answered so the same callback is never invoked twice.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Main-looper handler used to move work from background threads and bridge calls onto the UI
     * thread, where WebView and Toast calls must run.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Time of the last back press that neither closed an overlay nor went back in history; a
     * second such press within 2200 ms finishes the activity.
     */
    private long lastBackAt = 0L;
    /**
     * Private preferences file "hl"; checkShellUpdate keeps the hash of the last saved shell under
     * "shell_sha".
     */
    private SharedPreferences prefs;
    // true = bundled/saved shell chhod kar seedha website load karo
    private boolean bypassShell = false;
    // blob download ka output (HL.begin/chunk/end)
    private Uri dlUri;
    /**
     * Non-null only between a successful begin and the matching end or fail; chunk and end
     * silently ignore calls while it is null.
     */
    private OutputStream dlOut;
    private String dlName;
    // main frame mein apni site (main/mirror) ka page hai? bridge sirf tab likhta hai
    private volatile boolean ownPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("hl", MODE_PRIVATE);

        web = findViewById(R.id.web);
        bar = findViewById(R.id.bar);
        splash = findViewById(R.id.splash);
        slowTip = findViewById(R.id.slowTip);

        // Must run before the first loadUrl so the clients, download listener and HL bridge are
        // already installed for the initial page.
        configureWeb();
        web.loadUrl(URL_MAIN);

        // 6 sec baad bhi splash dikh raha ho to slow-tip dikhao
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                // The splash may already be hidden by onProgressChanged (progress above 15) or
                // onPageFinished, in which case the tip stays hidden.
                if (splash.getVisibility() == View.VISIBLE) {
                    slowTip.setVisibility(View.VISIBLE);
                }
            }
        }, 6000);

        slowTip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // retry - kabhi stuck page se nikalne ke liye
                slowTip.setVisibility(View.GONE);
                // Reloads without touching bypassShell, so the page comes from the shell or the
                // network exactly as before the retry.
                web.loadUrl(URL_MAIN);
            }
        });

        // saved catalog, shell update check aur book cache safai
        seedCatalog();
        // Only informs the user; loading still proceeds from the local shell and the saved
        // catalog.
        if (!online()) toast("Offline - saved library dikh rahi hai");
        // Both calls below start background threads and return at once, so onCreate does not wait
        // on the network or disk scans.
        checkShellUpdate();
        pruneBookCache();
    }

    /** seed-books.json ko assets se files/books.json mein copy karo, jab
     *  saved copy na ho ya bahut chhoti ho. */
    private void seedCatalog() {
        try {
            // The file's lastModified becomes the copy time, so cachedBooks treats a freshly
            // seeded catalog as up to 30 days fresh.
            File dst = new File(getFilesDir(), "books.json");
            // The 500-byte threshold matches the one saveBooks uses for an existing saved catalog.
            if (dst.exists() && dst.length() > 500) return;   // asli catalog paas hai
            InputStream in = openAsset("www/seed-books.json");
            if (in == null) return;
            // Opened in overwrite mode, so a short saved file is replaced entirely by the bundled
            // seed.
            FileOutputStream fo = new FileOutputStream(dst, false);
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            in.close();
            fo.close();
        } catch (Throwable t) { }
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // offline.
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    private void configureWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUserAgentString(UA);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        // The page gets local content through intercept, which returns stream-backed responses for
        // the site's own hosts, rather than through file URLs.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page may not load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Lets pages set and send cookies for hosts other than the top-level page, such as
            // sign-in and storage hosts loaded inside the site.
            cm.setAcceptThirdPartyCookies(web, true);
        } catch (Throwable t) { /* best effort */ }

        web.setBackgroundColor(0xFFF8F7F2);
        // The injected script in inject calls these methods as HL.saveBooks, HL.cachedBooks,
        // HL.begin and so on.
        web.addJavascriptInterface(new Bridge(), "HL");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                if (url == null) return;
                // blob:/data: links injected JS (HL.begin/chunk/end) sambhalta hai
                if (url.startsWith("blob:") || url.startsWith("data:")) return;
                try {
                    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                    // Picks a name from the Content-Disposition header, the URL's last path
                    // segment or the MIME type, in that order of preference.
                    String fn = URLUtil.guessFileName(url, cd, mime);
                    r.setMimeType(mime);
                    // Sends the same user agent the WebView used, so the download request matches
                    // the page's own requests.
                    r.addRequestHeader("User-Agent", ua);
                    r.setTitle(fn);
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // public Downloads/Husaini Library folder mein save
                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "Husaini Library/" + fn);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // The returned download id is not kept; completion is reported only by the
                    // system notification set above.
                    dm.enqueue(r);
                    toast("Download shuru: " + fn);
                } catch (Throwable t) {
                    toast("Download fail hua");
                }
            }
        });
    }

    /**
     * Returns true when the WebView must not load the URL itself (it was handed to another app)
     * and false to let the load continue inside.
     */
    private boolean handleUrl(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        // Scheme and host are lowercased and default to "" so the comparisons below never see
        // null.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();

        // Any non-web scheme goes out; for example "mailto:a@b" or "tel:123" opens the matching
        // app and the WebView stays on its page.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            openExternal(url);   // mailto:, intent:, tel: — koi bhi app
            return true;
        }

        // App ka apna ghar + supabase + google login + CDNs
        boolean inside =
                host.equals(HOST_MAIN)
             || host.equals(HOST_MIRROR)
             || hostIs(host, "supabase.co")
             || hostIs(host, "google.com")
             || hostIs(host, "gstatic.com")
             || hostIs(host, "googleusercontent.com")
             || hostIs(host, "jsdelivr.net")
             || hostIs(host, "cloudflare.com")
             || hostIs(host, "huggingface.co");
        if (inside) return false;   // normal chalega

        // bahar ka link -> browser
        openExternal(url);
        // Any other http or https host is handed to the external browser and not loaded here.
        return true;
    }

    /** host khud domain ho ya uska subdomain. */
    private static boolean hostIs(String host, String domain) {
        // For domain "supabase.co": "supabase.co" and "x.supabase.co" match; "xsupabase.co" does
        // not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the intent may start an activity in another app's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            toast("Is link ko kholne wala app nahi mila");
        }
    }

    /** Downloaded shell.html (agar theek size ka ho), warna bundled www/index.html. */
    private InputStream openShell() {
        try {
            File dl = new File(getFilesDir(), "shell.html");
            // A downloaded shell of 20000 bytes or less is ignored in favour of the bundled one;
            // checkShellUpdate compares character count, not bytes, against the same limit.
            if (dl.exists() && dl.length() > ASSET_SHELL_MIN) return new FileInputStream(dl);
        } catch (Throwable t) { /* corrupt */ }
        return openAsset("www/index.html");
    }

    private InputStream openAsset(String path) {
        // Returns null when the asset is missing, which callers treat as "no local copy".
        try { return getAssets().open(path); } catch (Throwable t) { return null; }
    }

    private InputStream openStatic(String urlPath) {
        // runtime-downloaded static asset pehle, warna bundled
        try {
            File root = new File(getFilesDir(), "www");
            // urlPath starts with "/", and File appends it under root, so "/lib/pdf.min.js"
            // resolves to files/www/lib/pdf.min.js, where refreshAssets writes.
            File dl = new File(root, urlPath);
            // Empty files are skipped so a failed write never shadows the bundled copy.
            if (dl.exists() && dl.length() > 0) return new FileInputStream(dl);
        } catch (Throwable e) { /* ignore */ }
        // "www" + "/lib/pdf.min.js" gives the asset path "www/lib/pdf.min.js".
        return openAsset("www" + urlPath);
    }

    private static final long ASSET_SHELL_MIN = 20000;   // isse chhota shell nahi maana jaata

    private String mimeOf(String p) {
        // Lowercased so "COVER.PNG" still maps to image/png; anything unlisted is served as
        // octet-stream.
        String l = p.toLowerCase();
        if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
        if (l.endsWith(".js")) return "application/javascript";
        if (l.endsWith(".css")) return "text/css";
        if (l.endsWith(".json") || l.endsWith(".webmanifest")) return "application/json";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".ico")) return "image/x-icon";
        if (l.endsWith(".woff2")) return "font/woff2";
        if (l.endsWith(".woff")) return "font/woff";
        if (l.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    /**
     * Returning null tells the WebView to perform the request itself over the network; every
     * failure path ends there.
     */
    private WebResourceResponse intercept(WebResourceRequest req) {
        try {
            Uri u = req.getUrl();
            String host = u.getHost() == null ? "" : u.getHost();
            String path = u.getPath();
            // An empty path is treated as the site root so it counts as a navigation below.
            if (path == null || path.length() == 0) path = "/";

            // (1) App ke ghar ki navigation -> shell, baaki static assets
            //     runtime-download ya bundled copy se
            if (host.equals(HOST_MAIN) || host.equals(HOST_MIRROR)) {
                // Through the legacy overload isForMainFrame is always false, so there only "/"
                // and "/index.html" are treated as navigations.
                boolean isNav = req.isForMainFrame() || "/".equals(path) || "/index.html".equals(path);
                if (isNav) {
                    // After checkShellRendered gives up on the shell, page loads fetch the live
                    // website until Retry clears the flag.
                    if (bypassShell) return null;
                    InputStream in = openShell();
                    if (in != null) {
                        Map<String, String> h = new HashMap<>();
                        // Keeps the WebView from caching the shell response, so a newer shell.html
                        // is used on the next load.
                        h.put("Cache-Control", "no-store");
                        return new WebResourceResponse("text/html", "utf-8", 200, "OK", h, in);
                    }
                    return null;
                }
                InputStream in = openStatic(path);
                if (in != null) {
                    // MIME comes from the file extension; the encoding is null, leaving the
                    // WebView to determine it.
                    return new WebResourceResponse(mimeOf(path), null, 200, "OK", null, in);
                }
                // When neither a downloaded nor a bundled copy exists, the asset is fetched from
                // the site.
                return null;   // apni copy nahi - network se aane do
            }

            // (2) Book files cache ke raaste se
            if (isBookFile(host, path)) {
                // May still return null (too large, error, unexpected status), in which case the
                // WebView loads the file directly.
                return bookCache(req, u.toString());
            }
        } catch (Throwable t) { /* ignore */ }
        return null;
    }

    private boolean isBookFile(String host, String path) {
        try {
            String p = path.toLowerCase();
            // Lowercased first, so ".PDF" counts; only these seven extensions are candidates for
            // the cache.
            boolean isBook = p.endsWith(".pdf") || p.endsWith(".epub") || p.endsWith(".txt")
                    || p.endsWith(".docx") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png");
            if (!isBook) return false;
            // Supabase storage + HuggingFace download links
            if (host.equals(HOST_SUPABASE) && p.startsWith("/storage/v1/object/public/")) return true;
            // Example: any huggingface.co subdomain with a path containing "/resolve/" and ending
            // in ".epub" is cached.
            if (hostIs(host, "huggingface.co") && p.indexOf("/resolve/") >= 0) return true;
            return false;
        } catch (Throwable t) { return false; }
    }

    /**
     * Range-aware byte cache for book files.
     * `.bin` holds the bytes, `.meta` holds `downloaded|total|mime`.
     * Requests the cache can answer are served from disk; everything else
     * is fetched from origin (max MAX_BUFFER per response) and saved.
     */
    private WebResourceResponse bookCache(WebResourceRequest req, String urlStr) {
        try {
            // Cache lives under the app's cache directory, which pruneBookCache trims on launch.
            File dir = new File(getCacheDir(), "books");
            if (!dir.exists()) dir.mkdirs();
            // Keyed by the SHA-1 of the full URL including its query, so the same file under a
            // different query string gets a separate entry.
            String key = sha1(urlStr);
            File data = new File(dir, key + ".bin");
            File meta = new File(dir, key + ".meta");

            // With no meta file both stay 0, so the cache-only branch below is skipped and the
            // request goes to origin.
            long downloaded = 0, total = 0;
            String mime = "application/pdf";
            if (meta.exists()) {
                // Meta looks like "1048576|5242880|application/pdf": bytes cached from offset 0,
                // full file size, MIME.
                String[] m = readSmall(meta).split("\\|");
                if (m.length >= 2) { downloaded = parseLong(m[0]); total = parseLong(m[1]); }
                // A MIME field of two characters or fewer is ignored and the PDF default kept.
                if (m.length >= 3 && m[2].length() > 2) mime = m[2];
            }

            // Looked up case-insensitively; the legacy overload supplies no headers, so its
            // requests are always rangeless.
            String rangeHdr = header(req, "Range");

            // ---- cache-only serve -----------------------------------
            if (downloaded > 0 && data.exists() && data.length() >= downloaded) {
                try {
                    // rangeless request: sirf tab jab poori file disk par hai
                    if (rangeHdr == null && total > 0 && downloaded >= total) {
                        Map<String, String> h = corsHeaders();
                        h.put("Accept-Ranges", "bytes");
                        h.put("Content-Length", String.valueOf(downloaded));
                        // Bounded to downloaded so bytes past the recorded prefix are never sent.
                        InputStream in = new BoundedStream(new FileInputStream(data), downloaded);
                        return new WebResourceResponse(mime, null, 200, "OK", h, in);
                    }
                    if (rangeHdr != null) {
                        // range sirf downloaded bytes ke andar honi chahiye
                        long[] ab = parseRange(rangeHdr, downloaded);
                        if (ab != null) {
                            long len = ab[1] - ab[0] + 1;
                            FileInputStream fis = new FileInputStream(data);
                            skipFully(fis, ab[0]);
                            Map<String, String> h = corsHeaders();
                            h.put("Accept-Ranges", "bytes");
                            // Advertises the real total when known so the reader learns the full
                            // size; otherwise the cached length stands in.
                            h.put("Content-Range", "bytes " + ab[0] + "-" + ab[1]
                                    + "/" + (total > 0 ? total : downloaded));
                            h.put("Content-Length", String.valueOf(len));
                            return new WebResourceResponse(mime, null, 206, "Partial Content", h,
                                    new BoundedStream(fis, len));
                        }
                    }
                } catch (Throwable t) { /* serving failed -> origin */ }
            }

            // ---- fetch from origin ----------------------------------
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(urlStr).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", UA);
                // Forwards the page's own range, so the origin answers only what was asked.
                if (rangeHdr != null) c.setRequestProperty("Range", rangeHdr);
                int code = c.getResponseCode();
                // Any other status, including redirects that were not followed or errors, leaves
                // the request to the WebView.
                if (code != 200 && code != 206) return null;
                // getContentLength is -1 when unknown, which passes here; readAll then enforces
                // the cap while reading.
                if (c.getContentLength() > MAX_BUFFER) return null;   // too big to buffer -> browser direct
                byte[] all = readAll(c.getInputStream());
                if (all == null) return null;                         // > MAX_BUFFER -> direct

                // learn the TRUE length
                long chunkTotal = code == 200 ? all.length : 0;       // full body => whole file
                long chunkStart = 0;
                // Example: "bytes 524288-1048575/5242880" gives chunkStart 524288 and chunkTotal
                // 5242880.
                String cr = c.getHeaderField("Content-Range");        // bytes A-B/TOTAL
                if (cr != null) {
                    int sp = cr.indexOf(' '), dash = cr.indexOf('-'), slash = cr.indexOf('/');
                    // Requires space, dash and slash in that order; a 206 without a usable header
                    // keeps chunkStart 0 and chunkTotal 0.
                    if (sp >= 0 && dash > sp && slash > dash) {
                        chunkStart = parseLong(cr.substring(sp + 1, dash));
                        chunkTotal = parseLong(cr.substring(slash + 1));
                    }
                }

                // ---- save chunk at its true offset ------------
                String fetchedMime = "application/pdf";
                try { String ct = c.getContentType();
                    if (ct != null && ct.length() > 2) { int sc = ct.indexOf(';');
                        // Drops parameters, so "application/pdf; charset=binary" becomes
                        // "application/pdf"; on any problem the PDF default stays.
                        fetchedMime = (sc > 0 ? ct.substring(0, sc) : ct).trim(); } } catch (Throwable t) { /* keep default mime */ }
                // The chunk is saved before answering, so the next overlapping range may be served
                // from disk.
                saveCacheChunk(data, meta, chunkStart, all, chunkTotal, code, fetchedMime);

                Map<String, String> h = corsHeaders();
                h.put("Accept-Ranges", "bytes");
                h.put("Content-Length", String.valueOf(all.length));
                // The origin's status and Content-Range are passed through unchanged, so a 206
                // stays a 206.
                if (cr != null) h.put("Content-Range", cr);
                return new WebResourceResponse(fetchedMime, null, code, code == 206 ? "Partial Content" : "OK", h,
                        new ByteArrayInputStream(all));
            } catch (Throwable t) {
                return null;   // WebView khud network se laayega
            } finally {
                if (c != null) c.disconnect();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Update the on-disk cache after a successful origin response. */
    private void saveCacheChunk(File data, File meta, long chunkStart, byte[] all,
                                long chunkTotal, int code, String mime) {
        RandomAccessFile raf = null;
        try {
            long downloaded = 0;
            if (meta.exists()) {
                String[] m = readSmall(meta).split("\\|");
                // Example: meta says 5000 but the .bin holds 3000 bytes, so only 3000 are trusted.
                if (m.length >= 2) { downloaded = Math.min(parseLong(m[0]), data.length()); }   // .bin mit gayi ho to meta par bharosa nahi
            }
            // A full 200 body replaces the .bin and meta completely, discarding any earlier
            // partial chunks.
            if (code == 200) {
                // fresh full file — reset
                FileOutputStream fos = new FileOutputStream(data, false);
                fos.write(all);
                fos.close();
                // Example: 2000000 bytes with no Content-Range records "2000000|2000000|mime".
                long tot = chunkTotal > 0 ? chunkTotal : all.length;
                writeSmall(meta, all.length + "|" + tot + "|" + mime);
            } else {
                // 206: sirf wahi chunk likho jo cached bytes se juda ho (koi gap nahi)
                if (chunkStart > downloaded) return;
                raf = new RandomAccessFile(data, "rw");
                raf.seek(chunkStart);
                raf.write(all);
                raf.close(); raf = null;
                long end = chunkStart + all.length;
                // A chunk lying wholly inside the prefix rewrites bytes but leaves the meta,
                // including its MIME, unchanged.
                if (end > downloaded) {
                    // Without a known total, the previous prefix length is recorded as the total.
                    writeSmall(meta, end + "|" + (chunkTotal > 0 ? chunkTotal : downloaded) + "|" + mime);
                }
            }
        } catch (Throwable t) {
            // Don't poison the cache on error
        } finally {
            if (raf != null) { try { raf.close(); } catch (Throwable ig) { } }
        }
    }

    private Map<String, String> corsHeaders() {
        Map<String, String> h = new HashMap<>();
        // The wildcard origin lets page scripts such as the PDF reader fetch these bytes, and the
        // exposed headers let them read the range and length values.
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Access-Control-Expose-Headers", "Content-Range, Content-Length, Accept-Ranges, ETag");
        // Keeps the WebView's HTTP cache from storing book bytes alongside this disk cache.
        h.put("Cache-Control", "no-store");
        return h;
    }

    private static String header(WebResourceRequest req, String name) {
        try {
            Map<String, String> hs = req.getRequestHeaders();
            if (hs == null) return null;
            for (Map.Entry<String, String> e : hs.entrySet()) {
                // Header names are compared case-insensitively and the first match wins.
                if (name.equalsIgnoreCase(e.getKey())) return e.getValue();
            }
        } catch (Throwable t) { }
        return null;
    }

    /** Browser-shaped single-range (`bytes=a-b`, `bytes=a-`) -> [a, b] clamped
     *  to `total`, else null (caller falls back to direct origin). */
    private static long[] parseRange(String spec, long total) {
        try {
            if (spec == null || !spec.startsWith("bytes=")) return null;
            // Strips "bytes=", so "bytes=100-199" leaves "100-199".
            String s = spec.substring(6).trim();
            int dash = s.indexOf('-');
            if (dash < 0) return null;
            long a = parseLong(s.substring(0, dash));
            String bs = s.substring(dash + 1).trim();
            // Open-ended "a-" runs to the last byte; for total 1000, "bytes=0-" gives [0, 999].
            long b = bs.length() == 0 ? (total - 1) : parseLong(bs);
            // A start at or past the end, such as "bytes=1000-" for total 1000, cannot be served
            // from the prefix.
            if (a < 0 || a >= total) return null;
            // An end past the prefix is clamped rather than rejected: "bytes=0-5000" with total
            // 1000 gives [0, 999].
            if (b >= total) b = total - 1;
            if (b < a) return null;
            return new long[]{ a, b };
        } catch (Throwable t) { return null; }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 without being at end of stream; reading one byte then either
            // advances the stream or detects EOF.
            long s = in.skip(n);
            if (s <= 0) {
                // At end of stream the loop stops silently, leaving the caller to serve whatever
                // remains.
                if (in.read() < 0) return;
                n--;
            } else n -= s;
        }
    }

    private static long parseLong(String s) {
        // Malformed numbers become 0, so a corrupt meta file behaves like an empty cache entry.
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0; }
    }

    private static String readSmall(File f) {
        // Keep this bounded; meta files are tiny
        try {
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[256]; int n;
            // Stops once 4096 bytes are collected (at most 255 more from the last read) so an
            // oversized meta file cannot fill memory.
            while ((n = fis.read(b)) > 0) { bos.write(b, 0, n); if (bos.size() >= 4096) break; }
            fis.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    private static void writeSmall(File f, String s) {
        // Overwrites the file; a failed write leaves whatever was there before, or a truncated
        // file.
        try { FileOutputStream fos = new FileOutputStream(f, false); fos.write(s.getBytes("UTF-8")); fos.close(); }
        catch (Throwable t) { /* ignore */ }
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[32768]; int n; long tot = 0;
            // read returns 0 only for a zero-length buffer, so a positive result means data and -1
            // ends the loop.
            while ((n = in.read(b)) > 0) {
                tot += n;
                if (tot > MAX_BUFFER) return null;   // too big to buffer — caller goes direct
                bos.write(b, 0, n);
            }
            // The stream is closed only on success; callers disconnect the connection in their
            // finally blocks.
            in.close();
            return bos.toByteArray();
        } catch (Throwable t) { return null; }
    }

    // ---- book cache budget (background, so app launch is instant) ----
    private void pruneBookCache() {
        // Runs on its own thread so launch does not wait for the directory scan.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File dir = new File(getCacheDir(), "books");
                    if (!dir.exists()) return;
                    File[] fs = dir.listFiles();
                    if (fs == null) return;
                    long tot = 0;
                    // Sums .bin and .meta files together; an entry's two files may be deleted at
                    // different steps, which bookCache's length checks tolerate.
                    for (File f : fs) tot += f.length();
                    if (tot <= CACHE_CAP) return;
                    // Oldest modification first; a .bin touched by a recent chunk write sorts late
                    // and survives longer.
                    Arrays.sort(fs, new Comparator<File>() {
                        @Override public int compare(File a, File b) {
                            return Long.compare(a.lastModified(), b.lastModified());
                        }
                    });
                    for (File f : fs) {
                        // Example: 800 MiB on disk exceeds 700, so oldest files are removed until
                        // the sum is at most 525 MiB.
                        if (tot <= CACHE_CAP * 3 / 4) break;
                        tot -= f.length();
                        f.delete();                   // sabse purani file pehle
                    }
                } catch (Throwable t) { /* ignore */ }
            }
        }).start();
    }

    /** Website ka naya shell background mein laao (main, warna mirror).
     *  Badla ho to save karo; pehli baar nahi tha to chup, warna reload
     *  (reader khula ho to sirf toast). */
    private void checkShellUpdate() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // fetch appends a cache-busting parameter, so each check reaches the origin
                    // rather than an HTTP cache.
                    String html = fetch(URL_MAIN);
                    // The mirror is tried only when the main site fails or returns less than 20000
                    // characters.
                    if (html == null || html.length() < ASSET_SHELL_MIN) {
                        html = fetch(URL_MIRROR);
                    }
                    if (html == null || html.length() < ASSET_SHELL_MIN) return;
                    // Hashes the decoded text; any change in the page, even whitespace, counts as
                    // a new shell.
                    String sha = sha256(html);
                    // "" on the first run, so any fetched shell is treated as changed and saved.
                    String lastSha = prefs.getString("shell_sha", "");
                    if (sha.equals(lastSha)) return;   // kuch nahi badla
                    File sh = new File(getFilesDir(), "shell.html");
                    FileOutputStream fo = new FileOutputStream(sh);
                    fo.write(html.getBytes("UTF-8"));
                    fo.close();
                    // Saved after the file is written, so a crash before this point only causes a
                    // repeat download next launch.
                    prefs.edit().putString("shell_sha", sha).apply();
                    // shell ke saath helper js/manifest bhi taaza
                    refreshAssets();
                    // On the first save the visible page is left alone; the new shell is used on
                    // the next load.
                    if (lastSha.length() == 0) return;
                    // WebView calls must happen on the UI thread, hence the post.
                    ui.post(new Runnable() { @Override public void run() {
                        web.evaluateJavascript(
                            "(function(){var r=document.getElementById('reader');" +
                            "return (r&&r.classList.contains('open'))?'1':'0';})()",
                            new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                                // evaluateJavascript returns a JSON-encoded value, so the string
                                // '1' arrives as "\"1\"" and is matched with indexOf.
                                if (v != null && v.indexOf('1') >= 0) {
                                    // reader khula hai - reload nahi
                                    toast("Naya version aa gaya - agli baar lagega");
                                    return;
                                }
                                toast("Website se update ho gaya");
                                // The reload goes through intercept, which now serves the newly
                                // saved shell.html.
                                web.loadUrl(URL_MAIN);
                            } });
                    } });
                } catch (Throwable t) { /* ignore */ }
            }
        }).start();
    }

    /** pdf.js aur manifest ki taaza copy files/www mein rakho. */
    private void refreshAssets() {
        // Paths relative to the site root; they land under files/www, where openStatic looks
        // first.
        String[] assets = { "lib/pdf.min.js", "lib/pdf.worker.min.js", "manifest.json" };
        for (int i = 0; i < assets.length; i++) {
            try {
                String t = fetch(URL_MAIN + assets[i]);
                // Failed or tiny responses (under 100 characters) leave the previous copy in
                // place.
                if (t == null || t.length() < 100) continue;
                File f = new File(new File(getFilesDir(), "www"), assets[i]);
                File parent = f.getParentFile();
                // Creates files/www/lib on first use.
                if (parent != null && !parent.exists()) parent.mkdirs();
                FileOutputStream fo = new FileOutputStream(f);
                // Content is decoded and re-encoded as UTF-8 text, which suits these text files.
                fo.write(t.getBytes("UTF-8"));
                fo.close();
            } catch (Throwable ignore) { }
        }
    }

    private String fetch(String url) {
        HttpURLConnection c = null;
        try {
            // appv= cache-buster
            String u = url + (url.indexOf('?') >= 0 ? "&" : "?") + "appv=" + System.currentTimeMillis();
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any non-2xx status, such as a 404 page, is treated as no content.
            if (c.getResponseCode() / 100 != 2) return null;
            // Also capped at 24 MiB by readAll; larger bodies return null.
            byte[] b = readAll(c.getInputStream());
            if (b == null) return null;
            return new String(b, "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String sha1(String s) { return hash("SHA-1", s); }
    private static String sha256(String s) { return hash("SHA-256", s); }

    private static String hash(String algo, String s) {
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte: 40 characters for SHA-1, 64 for SHA-256.
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable t) { return String.valueOf(s.hashCode()); }
    }

    /** Page mein JS bridge: catalog save, offline banner, blob downloads,
     *  Google sign-in tip. */
    private void inject() {
        // The window.__hl guard keeps repeated onPageFinished calls on one document from wrapping
        // functions twice. The script wraps cacheBooks to also save through HL.saveBooks, repaints
        // from HL.cachedBooks via the page's books, paintStats and renderBooks when the list is
        // empty, wraps loadBooks to retry that after loading, and reroutes blob: anchor clicks:
        // the blob is read in 524288-byte slices as data URLs, the text after the comma (about
        // 699052 base64 characters per slice) goes to HL.chunk, and setTimeout yields between
        // slices.
        String js =
            "(function(){if(window.__hl)return;window.__hl=1;" +
            // catalog ko HL.saveBooks se phone par save karo
            "var ocb=window.cacheBooks;if(typeof ocb==='function'){window.cacheBooks=function(d){ try{ocb.apply(window,arguments)}catch(e){} try{if(d&&d.length>0)HL.saveBooks(JSON.stringify(d))}catch(e){}};}" +
            // saved copy dikhe to offline banner
            "function banner(){try{if(document.getElementById('hlOff'))return; var d=document.createElement('div');d.id='hlOff'; d.style.cssText='position:fixed;left:0;right:0;top:0;z-index:2147483000;background:#7a4b00;color:#fff;font:13px/1.35 system-ui,-apple-system,sans-serif;padding:9px 12px;display:flex;gap:10px;align-items:center;justify-content:center;text-align:center;box-shadow:0 1px 6px rgba(0,0,0,.25)'; var w='';try{w=HL.cachedAt()||''}catch(e){} var t=document.createElement('span'); t.textContent='Offline - showing a saved copy'+(w?' from '+w:'')+'. New books and changes will appear when you are back online.'; var b=document.createElement('button');b.textContent='Retry'; b.style.cssText='background:#fff;color:#7a4b00;border:0;border-radius:6px;padding:5px 11px;font:inherit;font-weight:700;flex:none'; b.onclick=function(){try{HL.retry()}catch(e){}}; d.appendChild(t);d.appendChild(b);document.body.appendChild(d); var h=d.offsetHeight||44;document.body.style.paddingTop=((parseInt(getComputedStyle(document.body).paddingTop)||0)+h)+'px';}catch(e){}}" +
            // books khaali reh jaayen to HL.cachedBooks se paint
            "function fromCache(){try{var c=HL.cachedBooks();if(!c||c.length<100)return false;var a=JSON.parse(c);if(!a||!a.length)return false; books=a;try{if(typeof paintStats==='function')paintStats()}catch(e){} try{if(typeof renderBooks==='function')renderBooks()}catch(e){} banner();return true}catch(e){return false}}" +
            "var ol=window.loadBooks;if(typeof ol==='function'){window.loadBooks=async function(){ var r=await ol.apply(this,arguments); try{if(!books||!books.length)fromCache()}catch(e){} return r;};}" +
            "try{if(!books||!books.length)fromCache()}catch(e){}" +
            // blob: anchor click -> base64 chunks HL.begin/chunk/end ko
            "var P=HTMLAnchorElement.prototype,oc=P.click;P.click=function(){ try{var h=this.getAttribute('href')||'';  if(h.indexOf('blob:')===0){   var nm=this.getAttribute('download')||this.download||'husaini-download';var u=this.href;   fetch(u).then(function(r){return r.blob()}).then(function(b){    var mime=b.type||'application/octet-stream';    if(nm.indexOf('.')<0){if(mime.indexOf('pdf')>=0)nm+='.pdf';else if(mime.indexOf('csv')>=0)nm+='.csv';else if(mime.indexOf('text')>=0)nm+='.txt';}    HL.begin(nm,mime);var CH=524288,i=0;    function step(){if(i>=b.size){HL.end();return;}var sl=b.slice(i,i+CH);i+=CH;var fr=new FileReader();     fr.onload=function(){var t=String(fr.result);HL.chunk(t.substring(t.indexOf(',')+1));setTimeout(step,0);};     fr.onerror=function(){HL.fail('read');};fr.readAsDataURL(sl);}    step();   }).catch(function(){HL.fail('net');});   return;} }catch(e){} return oc.apply(this,arguments);};" +
            // Google sign-in WebView mein blocked ho to tip
            "setTimeout(function(){try{ if(location.hostname.indexOf('accounts.google.com')>=0){  var t=(document.body&&document.body.innerText||'').toLowerCase();  if(t.indexOf('sign you in')>=0||t.indexOf('disallowed_useragent')>=0)HL.toast('Google sign-in app ke andar band hai - email aur password se login karo'); }}catch(e){}},1500);})();";
        // No callback is needed; the script returns nothing useful.
        web.evaluateJavascript(js, null);
    }

    /** 5 sec baad shell kuch render na kare (aur online ho) to seedha website kholo. */
    private void checkShellRendered() {
        // Scheduled 5000 ms after every finished page; once bypassShell is set, later checks
        // return at once.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (bypassShell) return;
            // The page counts as rendered if its body text exceeds 200 characters or any book-card
            // element exists.
            web.evaluateJavascript(
                "(function(){try{var t=(document.body&&document.body.innerText||'').trim();" +
                "var n=document.querySelectorAll('.new-card,.book-card,article,.bcard').length;" +
                "return (t.length>200||n>0)?'1':'0';}catch(e){return '0';}})()",
                new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                    if (v != null && v.indexOf('1') >= 0) return;   // page aa gaya
                    // When offline, the shell or saved catalog is left showing rather than loading
                    // a site that cannot be reached.
                    if (!online()) return;   // offline - saved copy hi theek
                    // From here on intercept returns null for navigations, so the live site loads;
                    // only the banner's Retry clears this.
                    bypassShell = true;
                    toast("App shell se load nahi hua - website se khol rahe hain");
                    web.loadUrl(URL_MAIN);
                } });
        } }, 5000);
    }

    private void closeDl() {
        try { if (dlOut != null) dlOut.close(); } catch (Throwable t) { }
        dlOut = null;
        // Removes an unfinished MediaStore entry so no partial file stays in Downloads; on older
        // versions dlUri stays null and the partial file remains.
        if (dlUri != null) { try { getContentResolver().delete(dlUri, null, null); } catch (Throwable t) { } dlUri = null; }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_FILE) {
            // A result with no waiting callback is dropped.
            if (fileCallback == null) return;
            Uri[] results = null;
            if (res == RESULT_OK && data != null) {
                // Multiple selections arrive as ClipData; a single pick arrives through getData.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    results = new Uri[n];
                    for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[]{ data.getData() };
                }
            }
            // null on cancel tells the WebView the chooser was dismissed, which it needs before it
            // can open another.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // Closes the first open overlay in list order, preferring the page's closeReader or
        // closeM, and returns '1' so the back press is consumed.
        String js =
            "(function(){try{var ids=['reader','authM','rateM','recM','reqM','rtM','upM','upQM'];" +
            "for(var i=0;i<ids.length;i++){var e=document.getElementById(ids[i]);" +
            "if(e&&e.classList.contains('open')){if(ids[i]==='reader'&&typeof closeReader==='function'){closeReader();}" +
            "else if(typeof closeM==='function'){try{closeM(ids[i])}catch(x){e.classList.remove('open')}}" +
            "else{e.classList.remove('open')}return '1';}}return '0';}catch(err){return '0';}})()";
        web.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                // The JSON-encoded "\"1\"" means an overlay was closed.
                if (v != null && v.indexOf('1') >= 0) return;
                if (web.canGoBack()) { web.goBack(); return; }
                long now = System.currentTimeMillis();
                // Example: presses 1500 ms apart close the app; 3000 ms apart just show the hint
                // again.
                if (now - lastBackAt < 2200) { finish(); }
                else { lastBackAt = now; toast("Band karne ke liye dobara Back dabao"); }
            }
        });
    }

    private void toast(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** JS bridge (window.HL): toast, offline catalog aur downloads. */
    public class Bridge {
        @JavascriptInterface
        public void toast(final String m) {
            final String s = m == null ? "" : m;
            // Bridge methods run on a WebView background thread, so the toast is posted to the
            // main looper.
            ui.post(new Runnable() { @Override public void run() {
                Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show();
            } });
        }

        /** Saved books.json kab likhi gayi ("d MMM"); '' = koi saved copy nahi. */
        @JavascriptInterface
        public String cachedAt() {
            try {
                File f = new File(getFilesDir(), "books.json");
                if (!f.exists()) return "";
                long ms = f.lastModified();
                // Day number then short English month name, shown in the offline banner after
                // "from".
                return new SimpleDateFormat("d MMM", Locale.ENGLISH).format(new Date(ms));
            } catch (Throwable t) { return ""; }
        }

        /** Offline banner ka "Retry" button. */
        @JavascriptInterface
        public void retry() {
            ui.post(new Runnable() { @Override public void run() {
                // Clearing the flag lets the next navigation try the local shell again.
                bypassShell = false;
                if (web != null) web.loadUrl(URL_MAIN);
            } });
        }

        /** Catalog phone par save karo (files/books.json). */
        @JavascriptInterface
        public void saveBooks(String data) {
            try {
                // Only the site's own pages may write, and catalogs under 500 characters are
                // ignored.
                if (!ownPage || data == null || data.length() < 500) return;   // bahar ka page ya empty catalog nahi
                File f = new File(getFilesDir(), "books.json");
                byte[] b = data.getBytes("UTF-8");
                // saved copy se kaafi chhota catalog (90% bytes se kam) purani copy par nahi likhte
                if (f.exists() && f.length() > 500 && b.length < f.length() * 9 / 10) return;
                FileOutputStream fo = new FileOutputStream(f, false);
                fo.write(b);
                fo.close();
            } catch (Throwable t) { /* ignore - best effort */ }
        }

        /** Saved catalog do; na ho ya 30 din se purana ho to "". */
        @JavascriptInterface
        public String cachedBooks() {
            try {
                File f = new File(getFilesDir(), "books.json");
                if (!f.exists()) return "";
                // Whole days by integer division; 30 days and 23 hours still counts as 30.
                long ageDays = (System.currentTimeMillis() - f.lastModified()) / 86400000L;
                // Older copies return "", which makes the script's fromCache give up and show no
                // banner.
                if (ageDays > 30) return "";
                FileInputStream in = new FileInputStream(f);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[32768]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                return new String(bo.toByteArray(), "UTF-8");
            } catch (Throwable t) { return ""; }
        }

        // ---- blob download Downloads/Husaini Library mein likho ----
        // Android 10+ par MediaStore, purane par seedha public folder.

        @JavascriptInterface
        public void begin(String name, String mime) {
            // Pages from other hosts cannot start a write to Downloads.
            if (!ownPage) return;   // sirf apni site ka page Downloads mein likhe
            try {
                // Discards any earlier unfinished download first, deleting its MediaStore entry.
                closeDl();
                String fn = name == null || name.length() == 0 ? "husaini-download"
                        : name.replaceAll("[\\\\/:*?\"<>|]+", "_");
                String mt = mime == null || mime.length() == 0 ? "application/octet-stream" : mime;
                // Android 10 (API 29) and later write through MediaStore; older versions write the
                // public folder directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fn);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mt);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/Husaini Library");
                    dlUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // Jumps to fail, which closes state and shows the failure toast.
                    if (dlUri == null) throw new IllegalStateException("no uri");
                    dlOut = getContentResolver().openOutputStream(dlUri);
                } else {
                    File d = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "Husaini Library");
                    if (!d.exists()) d.mkdirs();
                    File f = new File(d, fn);
                    // An existing name gets a millisecond-timestamp prefix so an earlier download
                    // is not overwritten.
                    if (f.exists()) f = new File(d, System.currentTimeMillis() + "-" + fn);
                    dlOut = new FileOutputStream(f);
                }
                dlName = fn;
            } catch (Throwable t) {
                fail("begin");
            }
        }

        /** Ek base64 chunk decode karke likho. */
        @JavascriptInterface
        public void chunk(String b64) {
            if (dlOut == null || b64 == null) return;
            // Chunks are written in call order, which the script keeps by sending the next slice
            // only after the previous call returns.
            try { dlOut.write(Base64.decode(b64, Base64.DEFAULT)); }
            catch (Throwable t) { fail("write"); }
        }

        @JavascriptInterface
        public void end() {
            if (dlOut == null) return;   // begin/chunk fail ho chuka - kuch save nahi hua
            try { dlOut.close(); } catch (Throwable t) { }
            // dlUri is cleared so a later closeDl does not delete the finished file.
            dlOut = null; dlUri = null;
            toast("Download ho gaya: Downloads/Husaini Library/"
                    + (dlName == null ? "" : dlName));
        }

        @JavascriptInterface
        public void fail(String stage) {
            // Closes the stream and, on MediaStore, deletes the partial entry.
            closeDl();
            toast("Download fail hua - internet check karo");
        }
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Legacy overload used by older WebView versions; both route through handleUrl.
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Called on a WebView background thread, so intercept's disk and network work does not
            // block the UI.
            return intercept(req);
        }

        // Purana API: sirf URL milta hai, to ek simple GET request bana lo
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            try {
                return intercept(new WebResourceRequest() {
                    @Override public Uri getUrl() { return Uri.parse(url); }
                    // No headers, so Range is never seen here and book files are served only whole
                    // or fetched in full.
                    @Override public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
                    @Override public String getMethod() { return "GET"; }
                    @Override public boolean hasGesture() { return false; }
                    // Reports false, so intercept treats only "/" and "/index.html" on the site's
                    // hosts as navigations.
                    @Override public boolean isForMainFrame() { return false; }
                    @Override public boolean isRedirect() { return false; }
                });
            } catch (Throwable t) { return null; }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // String.valueOf turns a null url into "null", whose host is null, giving ownPage
            // false.
            String h = Uri.parse(String.valueOf(url)).getHost();
            // Set at every page start so bridge writes follow whichever page is currently loading.
            ownPage = HOST_MAIN.equals(h) || HOST_MIRROR.equals(h);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the splash even if the progress callback never passed 15.
            if (splash.getVisibility() == View.VISIBLE) splash.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            // Runs after every finished page, including redirects and sign-in pages; the window
            // guard stops double hooking.
            inject();   // JS bridge hooks
            checkShellRendered();
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            bar.setProgress(newProgress);
            bar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            // Shows the page as soon as it is partly loaded rather than waiting for it to finish.
            if (newProgress > 15 && splash.getVisibility() == View.VISIBLE) {
                splash.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            // A still-pending earlier chooser is answered with null so the WebView is not left
            // waiting on it.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = filePathCallback;
            try {
                // Builds the chooser intent from the page's accept types and multiple-selection
                // flag.
                Intent i = params.createIntent();
                startActivityForResult(i, REQ_FILE);
            } catch (Throwable t) {
                // Returning false after clearing the callback tells the WebView no chooser was
                // shown.
                fileCallback = null;
                return false;
            }
            return true;
        }
    }

    /** InputStream wrapper that never yields more than `left` bytes — serves a
     *  single-range byte span from the cached file without loading it whole. */
    private static class BoundedStream extends InputStream {
        private final InputStream in;
        private long left;
        /**
         * limit is the number of bytes this wrapper will ever return.
         */
        BoundedStream(InputStream in, long limit) { this.in = in; this.left = limit; }
        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int v = in.read();
            if (v >= 0) left--;
            return v;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // The cast is safe because the minimum never exceeds len, an int.
            int n = in.read(b, off, (int) Math.min(len, left));
            // End of stream (-1) leaves left unchanged, and a zero-length read reports 0.
            if (n > 0) left -= n;
            return n;
        }
        /**
         * Closing the wrapper closes the underlying file stream.
         */
        @Override public void close() throws IOException { in.close(); }
    }
}
