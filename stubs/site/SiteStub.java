/*
 * Stand-in (stubs/) for the app's outside servers, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 that answers for app-main.example, app-mirror.example, your-project-ref.supabase.co
 * and huggingface.co from a folder, one subfolder per host name. `/` gives that host's index.html;
 * `Range: bytes=a-b` or `bytes=a-` gives 206 with Content-Range, a plain request 200 with the whole
 * file, a missing file 404. stubs/hosts points the names at this machine and the build's key
 * (javax.net.ssl.* in pom.xml) serves and is trusted; MainActivity's addresses stay as they are.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class SiteStub {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private SiteStub() { }

    /** Serves root/HOST/PATH until stop(0) is called on the returned server. */
    public static HttpsServer start(final File root) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ex -> {
            try { serve(root, ex); } finally { ex.close(); }
        });
        server.start();
        return server;
    }

    private static void serve(File root, HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/")) path += "index.html";
        File f = new File(new File(root, host), path);
        if (!f.isFile()) { ex.sendResponseHeaders(404, -1); return; }

        byte[] all = Files.readAllBytes(f.toPath());
        String type = Files.probeContentType(f.toPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int a = 0, b = all.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (m.matches()) {
            a = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) b = Math.min(b, Integer.parseInt(m.group(2)));
            if (a > b) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + all.length);
        }
        ex.sendResponseHeaders(code, b - a + 1);
        ex.getResponseBody().write(all, a, b - a + 1);
    }
}
