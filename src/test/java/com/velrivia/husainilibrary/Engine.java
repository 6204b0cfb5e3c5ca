package com.velrivia.husainilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Test mein web engine aur host ka hissa: requests, script ke jawab, background kaam ka intezaar. */
final class Engine {
    private Engine() { }

    /** App ke background kaam (shell update, cache safai) khatam hone do, phir main looper chalao. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) t.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WebView ki request; range null ho to Range header nahi. */
    static WebResourceRequest request(final String url, final boolean mainFrame, String range) {
        final Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** root/path mein file likho (folder bhi bana do). */
    static File write(File root, String path, byte[] content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    static String text(InputStream in) throws Exception {
        try (InputStream s = in) { return new String(s.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** Page mein chali aakhri script ka jawab do. */
    static void answer(WebView web, String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }
}
