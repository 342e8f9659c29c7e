// Stand-in for the host framework: opens a document's URL or file for a pilot.
package ice.storm;

import java.io.File;
import java.io.InputStream;
import java.net.*;

public class ContentLoader {
    final String location, postData;
    URL url;
    URLConnection conn;
    boolean opened;

    public ContentLoader(String location, String postData) {
        this.location = location;
        this.postData = postData;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            try { url = new File(location).toURI().toURL(); } catch (MalformedURLException e2) { }
        }
    }

    public URL getURL() { return conn != null ? conn.getURL() : url; }
    public String getLocation() { return location; }

    public synchronized URLConnection getURLConnection() {
        if (!opened) {
            opened = true;
            try {
                URLConnection c = url.openConnection();
                if (postData != null) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(postData.getBytes()); // buffered, sent on connect
                }
                c.connect();
                conn = c;
            } catch (Exception e) { }
        }
        return conn;
    }

    public InputStream getInputStream() {
        try { return getURLConnection().getInputStream(); } catch (Exception e) { return null; }
    }

    public String getServerRoot() {
        URL u = getURL();
        return u.getProtocol() + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort()) + "/";
    }

    // this host keeps no history
    public boolean isFromHistory() { return false; }
}
