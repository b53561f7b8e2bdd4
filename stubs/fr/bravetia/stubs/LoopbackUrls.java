// Stand-in for the network to the app's HTTPS servers: see the class comment.
package fr.bravetia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for the network between the app and its HTTPS servers (routing, address search, Google
 * Drive): each https URL's path and query are opened on http://127.0.0.1 at the port that the
 * system property {@value #PORT} names, so the app's URLs stay as they are. Android's
 * HttpURLConnection knows PATCH and the JDK's does not: a PATCH goes out as a POST with the header
 * X-HTTP-Method-Override: PATCH, which StandInServer honours.
 */
public final class LoopbackUrls implements URLStreamHandlerFactory {
    public static final String PORT = "standin.port";
    private LoopbackUrls() {}

    /** Installs the factory, once per JVM (a system property remembers it across class loaders). */
    public static synchronized void install() {
        if (System.getProperty(PORT + ".installed") != null) return;
        URL.setURLStreamHandlerFactory(new LoopbackUrls());
        System.setProperty(PORT + ".installed", "true");
    }

    @Override public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                URL local = new URL("http", "127.0.0.1", Integer.getInteger(PORT, 0), url.getFile());
                return new Connection(url, (HttpURLConnection) local.openConnection());
            }
        };
    }

    /** Hands each call to the loopback connection, as the app makes them. */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection local;

        Connection(URL url, HttpURLConnection local) { super(url); this.local = local; }

        @Override public void setRequestMethod(String method) throws java.net.ProtocolException {
            if ("PATCH".equals(method)) { local.setRequestMethod("POST"); local.setRequestProperty("X-HTTP-Method-Override", "PATCH"); }
            else local.setRequestMethod(method);
            this.method = method;
        }
        @Override public void setRequestProperty(String key, String value) { local.setRequestProperty(key, value); }
        @Override public void setConnectTimeout(int timeout) { local.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { local.setReadTimeout(timeout); }
        @Override public void setDoOutput(boolean output) { local.setDoOutput(output); }
        @Override public void setFixedLengthStreamingMode(int length) { local.setFixedLengthStreamingMode(length); }
        @Override public void setUseCaches(boolean useCaches) { local.setUseCaches(useCaches); }
        @Override public void connect() throws IOException { local.connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return local.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return local.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return local.getInputStream(); }
        @Override public InputStream getErrorStream() { return local.getErrorStream(); }
        @Override public String getHeaderField(String name) { return local.getHeaderField(name); }
        @Override public void disconnect() { local.disconnect(); }
        @Override public boolean usingProxy() { return false; }
    }
}
