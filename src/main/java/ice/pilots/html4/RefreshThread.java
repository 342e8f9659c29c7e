/*
 * Waits out a refresh delay on a daemon thread, then renders the target in the pilot's viewport,
 * but only while the pilot's waitForHttpRefresh still points at this thread.
 */
package ice.pilots.html4;

import java.net.URL;

class RefreshThread extends Thread {
    private ThePilot pilot;
    private String url;
    private long delay;

    RefreshThread(ThePilot pilot, String content) {
        this.pilot = pilot;
        // For "1; URL=next.html" the parts are "1" and " URL=next.html": the delay becomes 1000
        // ms, and next.html is resolved against the document.
        String[] parts = content.split(";", 2);
        delay = 1000L * Math.max(0, CSSUtil.parseInt(parts[0]));
        URL u = parts.length < 2 ? null : pilot.getDDocument().resolveURL(parts[1].trim().replaceFirst("(?i)^url\\s*=", ""));
        // Content that does not start with a digit gives a null url, so run() renders nothing; a
        // delay with no URL part reloads the current location.
        url = !parts[0].matches("\\s*\\d.*") ? null : u == null ? pilot.getCurrentLocation() : u.toExternalForm();
        setDaemon(true);
    }

    public void run() {
        try {
            sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        // not when the pilot was cleared, or a later refresh took over
        if (pilot.waitForHttpRefresh == this && url != null) pilot.getPilotContext().renderContent(url, null, pilot.getViewportId());
    }
}
