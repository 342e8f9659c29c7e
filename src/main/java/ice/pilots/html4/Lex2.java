/*
 * Tokenizes HTML with regular expressions and feeds start tags, end tags and decoded text to a
 * DOMBuilder. parse() reads the whole stream, chooses the encoding and parses to the end. Script
 * and style content passes as raw text up to its end tag. Script output enters through
 * appendGeneratedContent and is consumed by the running parse.
 */
package ice.pilots.html4;

import java.io.*;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.*;

public class Lex2 {
    private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)"),
        TAG = Pattern.compile("<(/?)([a-zA-Z][^\\s/>]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>|<!--.*?-->|<[!?][^>]*>", Pattern.DOTALL),
        ATTR = Pattern.compile("([^\\s=/]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*))?"),
        ENTITY = Pattern.compile("&(#[xX]?)?(\\w+);");
    /**
     * Each entity name is followed by the one character it stands for.
     */
    private static final String ENTITIES = " amp& lt< gt> quot\" nbsp\u00a0";

    private DOMBuilder builder;
    private StringBuffer buf = new StringBuffer();
    private int pos;
    private int insertPos = -1; // where a running script's writes go; -1: at the end
    private InputStream in;
    private String encoding;
    private String rawEnd; // "</script" while in a script element
    private boolean busy;

    public Lex2(DOMBuilder builder) {
        this.builder = builder;
    }

    public void setInputStream(InputStream in, String encoding) {
        this.in = in;
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(b)) > 0; ) bytes.write(b, 0, n);
        return bytes.toByteArray();
    }

    public void parse() throws IOException {
        byte[] b = readAll(in);
        boolean usable = encoding != null && Charset.isSupported(encoding);
        // The reference comparison treats only the pilot's own encoding string as its default.
        if (!usable || encoding == builder.pilot.getEncoding()) { // still the pilot's default
            Matcher m = META_CHARSET.matcher(new String(b, 0, Math.min(b.length, 4096), "ISO-8859-1").toLowerCase());
            // A supported meta charset in the first 4096 bytes wins; otherwise the given encoding
            // is kept if usable, else ISO-8859-1 is used.
            encoding = m.find() && Charset.isSupported(m.group(1)) ? m.group(1) : usable ? encoding : "ISO-8859-1";
        }
        buf.append(new String(b, encoding));
        parse(true, true);
    }

    public void appendGeneratedContent(String s) {
        if (insertPos < 0) {
            buf.append(s);
        } else {
            buf.insert(insertPos, s);
            insertPos += s.length();
        }
    }

    /**
     * Parses what is buffered; an unfinished tag waits for more text unless finish closes all.
     * A call from a script that this parse runs returns at once: the parse goes on with the new text.
     */
    public void parse(boolean isNew, boolean finish) throws IOException {
        // A nested call from script output returns here, and the outer loop then reads the text
        // appended to the buffer.
        if (busy) return;
        busy = true;
        try {
            if (isNew) pos = 0;
            while (pos < buf.length() && next(finish)) ;
            if (finish) builder.finish();
        } finally {
            busy = false;
        }
    }

    private boolean next(boolean finish) {
        int len = buf.length();
        if (rawEnd != null) {
            // Lowercasing a copy makes the search for the end tag case-insensitive; gt is the >
            // that closes it.
            int end = buf.toString().toLowerCase().indexOf(rawEnd, pos), gt = end < 0 ? -1 : buf.indexOf(">", end);
            if (gt < 0 && !finish) return false;
            String text = buf.substring(pos, end < 0 ? len : end), name = rawEnd.substring(2);
            // While endTag runs, insertPos points just past the end tag, so a script run then
            // writes its output there; it is reset afterwards.
            pos = insertPos = gt < 0 ? len : gt + 1;
            rawEnd = null;
            if (text.length() > 0) builder.text(text);
            builder.endTag(name);
            insertPos = -1;
            return true;
        }
        Matcher m = TAG.matcher(buf).region(pos, len);
        if (m.lookingAt()) {
            pos = m.end();
            // Comments and declarations are skipped.
            if (m.group(2) == null) return true;
            if (m.group(1).length() > 0) {
                builder.endTag(m.group(2));
                return true;
            }
            Vector attrs = new Vector();
            for (Matcher a = ATTR.matcher(m.group(3)); a.find(); ) {
                // An attribute with no value takes its name as its value, so checked gives
                // checked.
                String v = a.group(2) == null ? a.group(1) : a.group(2);
                attrs.addElement(a.group(1));
                attrs.addElement(decode(v.matches("([\"']).*\\1") ? v.substring(1, v.length() - 1) : v));
            }
            boolean empty = m.group(3).endsWith("/");
            builder.startTag(m.group(2), attrs, empty);
            String lc = m.group(2).toLowerCase();
            // A self-closed script or style element never enters raw mode.
            if (!empty && builder.isHtml() && (lc.equals("script") || lc.equals("style"))) rawEnd = "</" + lc;
            return true;
        }
        // A < with no later > may be a cut-off tag, so it waits unless finishing; when finishing
        // it is read as text.
        if (!finish && buf.charAt(pos) == '<' && buf.indexOf(">", pos) < 0) return false;
        // Searching from pos + 1 consumes a stray < as text.
        int lt = buf.indexOf("<", pos + 1);
        builder.text(decode(buf.substring(pos, lt < 0 ? len : lt)));
        pos = lt < 0 ? len : lt;
        return true;
    }

    static String decode(String s) {
        StringBuffer sb = new StringBuffer();
        Matcher m = ENTITY.matcher(s);
        while (m.find()) {
            String r = m.group();
            // i points just past the name in the table and must land on a non-letter, so "am" is
            // rejected at the p of amp. A missing name leaves i equal to the name's length, which
            // fails the first test.
            int i = ENTITIES.indexOf(" " + m.group(2)) + m.group(2).length() + 1;
            try {
                // #n is decimal and #x or #X hexadecimal; digits that don't parse leave the entity
                // unchanged.
                if (m.group(1) != null) r = String.valueOf((char) Integer.parseInt(m.group(2), m.group(1).length() == 2 ? 16 : 10));
                else if (i > m.group(2).length() && !Character.isLetter(ENTITIES.charAt(i))) r = ENTITIES.substring(i, i + 1);
            } catch (NumberFormatException e) {
            }
            // quoteReplacement keeps $ and \ in the replacement literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }
}
