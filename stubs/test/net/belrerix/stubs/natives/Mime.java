// Stand-in part: a MIME entity as the native S/MIME code holds it (headers with parameters, body, multipart parts), with its encoding, decoding, Quoted-Printable and RFC 2047 encoded words.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Smime;

/**
 * type 0 basic, 1 multipart, 2 message. A basic body is held decoded and written with its
 * Content-Transfer-Encoding (base64, quoted-printable, else as is). An entity read from text keeps
 * its bytes and writes them unchanged until it is changed (so a signed part verifies).
 */
final class Mime {
    static final class Header {
        final String name;
        final String value;
        final List<String> params = new ArrayList<String>();

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        String text() {
            StringBuilder b = new StringBuilder(name).append(": ").append(value);
            for (String p : params) {
                b.append("; ").append(p);
            }
            return b.toString();
        }

        String param(String key) {
            for (String p : params) {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    String v = p.substring(eq + 1).trim();
                    return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }
    }

    int type;
    final List<Header> headers = new ArrayList<Header>();
    byte[] body;
    String boundary;
    final List<Mime> parts = new ArrayList<Mime>();
    /** the bytes it was read from, while unchanged */
    byte[] raw;

    Mime(int type) {
        this.type = type;
    }

    void changed() {
        raw = null;
    }

    /** "Name: value; a=b; c=d" */
    static Header parseHeader(String line) throws PkiException {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            throw NativeState.fail(-1, "bad mime header: " + line);
        }
        List<String> items = split(line.substring(colon + 1));
        Header h = new Header(line.substring(0, colon).trim(), items.isEmpty() ? "" : items.get(0));
        h.params.addAll(items.subList(Math.min(1, items.size()), items.size()));
        return h;
    }

    /** Splits at ';' outside quotes. */
    private static List<String> split(String s) {
        List<String> r = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                r.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0 || r.isEmpty()) {
            r.add(cur.toString().trim());
        }
        return r;
    }

    Header header(String name) {
        for (Header h : headers) {
            if (h.name.equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    /** The media type in lower case, "text/plain" when there is no Content-Type. */
    String contentType() {
        Header h = header("Content-Type");
        return h == null ? "text/plain" : h.value.toLowerCase(Locale.ROOT);
    }

    String param(String header, String key) {
        Header h = header(header);
        return h == null ? null : h.param(key);
    }

    void setHeader(String name, String value, String... params) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).name.equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        Header h = new Header(name, value);
        for (String p : params) {
            h.params.add(p);
        }
        headers.add(h);
        changed();
    }

    // ---- writing

    byte[] encode() throws PkiException {
        if (raw != null) {
            return raw.clone();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == Smime.MIME_TYPE_MULTIPART) {
            if (boundary == null) {
                boundary = param("Content-Type", "boundary");
            }
            if (boundary == null) {
                boundary = "----=_Part_" + org.bouncycastle.util.encoders.Hex.toHexString(NativeState.random(8));
            }
            Header ct = header("Content-Type");
            if (ct == null) {
                ct = new Header("Content-Type", "multipart/mixed");
                headers.add(ct);
            }
            if (ct.param("boundary") == null) {
                ct.params.add("boundary=\"" + boundary + "\"");
            }
        }
        for (Header h : headers) {
            write(out, h.text() + "\r\n");
        }
        write(out, "\r\n");
        if (type == Smime.MIME_TYPE_MULTIPART) {
            for (Mime p : parts) {
                write(out, "--" + boundary + "\r\n");
                byte[] b = p.encode();
                out.write(b, 0, b.length);
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        } else if (type == Smime.MIME_TYPE_MESSAGE) {
            for (Mime p : parts) {
                byte[] b = p.encode();
                out.write(b, 0, b.length);
            }
        } else if (body != null) {
            Header h = header("Content-Transfer-Encoding");
            String cte = h == null ? "" : h.value.toLowerCase(Locale.ROOT);
            byte[] b = cte.equals("base64") ? base64(body) : cte.equals("quoted-printable") ? qpEncode(body) : body;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    static byte[] base64(byte[] b) {
        return (java.util.Base64.getMimeEncoder(76, new byte[] {'\r', '\n'}).encodeToString(b) + "\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    // ---- reading

    static Mime decode(byte[] data) throws PkiException {
        int split = -1;
        int skip = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n' && i + 1 < data.length && data[i + 1] == '\n') {
                split = i + 1;
                skip = 1;
                break;
            }
            if (data[i] == '\n' && i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                split = i + 1;
                skip = 2;
                break;
            }
        }
        if (split < 0) {
            throw NativeState.fail(-1, "bad mime: no end of headers");
        }
        Mime m = new Mime(Smime.MIME_TYPE_BASIC);
        String head = new String(data, 0, split, StandardCharsets.UTF_8);
        StringBuilder cur = null;
        for (String line : head.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && cur != null) {
                cur.append(' ').append(line.trim());
                continue;
            }
            if (cur != null) {
                m.headers.add(parseHeader(cur.toString()));
            }
            cur = new StringBuilder(line);
        }
        if (cur != null) {
            m.headers.add(parseHeader(cur.toString()));
        }
        byte[] body = java.util.Arrays.copyOfRange(data, split + skip, data.length);
        String ct = m.contentType();
        if (ct.startsWith("multipart/")) {
            m.type = Smime.MIME_TYPE_MULTIPART;
            m.boundary = m.param("Content-Type", "boundary");
            if (m.boundary == null) {
                throw NativeState.fail(-1, "bad mime: multipart without boundary");
            }
            for (byte[] p : splitParts(body, m.boundary)) {
                m.parts.add(decode(p));
            }
        } else if (ct.equals("message/rfc822")) {
            m.type = Smime.MIME_TYPE_MESSAGE;
            m.parts.add(decode(body));
        } else {
            Header cte = m.header("Content-Transfer-Encoding");
            String enc = cte == null ? "" : cte.value.toLowerCase(Locale.ROOT);
            m.body = enc.equals("base64") ? java.util.Base64.getMimeDecoder().decode(body)
                    : enc.equals("quoted-printable") ? qpDecode(new String(body, StandardCharsets.US_ASCII)) : body;
        }
        m.raw = data.clone();
        return m;
    }

    /** The parts between "--boundary" lines, without the line break before each delimiter. */
    private static List<byte[]> splitParts(byte[] body, String boundary) throws PkiException {
        List<byte[]> r = new ArrayList<byte[]>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = -1;
        for (int i = 0; i <= body.length - delim.length; i++) {
            boolean lineStart = i == 0 || body[i - 1] == '\n';
            if (!lineStart || !java.util.Arrays.equals(java.util.Arrays.copyOfRange(body, i, i + delim.length), delim)) {
                continue;
            }
            if (start >= 0) {
                int end = i - 1;
                if (end > start && body[end - 1] == '\r') {
                    end--;
                }
                r.add(java.util.Arrays.copyOfRange(body, start, Math.max(start, end)));
            }
            int j = i + delim.length;
            if (j + 1 < body.length && body[j] == '-' && body[j + 1] == '-') {
                return r;
            }
            while (j < body.length && body[j] != '\n') {
                j++;
            }
            start = j + 1;
            i = j;
        }
        throw NativeState.fail(-1, "bad mime: multipart not closed");
    }

    // ---- Quoted-Printable (RFC 2045): CRLF stays a line break, lines break softly at 76

    static byte[] qpEncode(byte[] in) {
        StringBuilder out = new StringBuilder();
        int col = 0;
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xff;
            if (c == '\r' && i + 1 < in.length && in[i + 1] == '\n') {
                out.append("\r\n");
                col = 0;
                i++;
                continue;
            }
            boolean lineEnd = i + 1 == in.length || in[i + 1] == '\r';
            String s = c >= 33 && c <= 126 && c != '=' || (c == ' ' || c == '\t') && !lineEnd ? String.valueOf((char) c)
                    : String.format("=%02X", c);
            if (col + s.length() > 75) {
                out.append("=\r\n");
                col = 0;
            }
            out.append(s);
            col += s.length();
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] qpDecode(String s) throws PkiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '=') {
                out.write(c);
                continue;
            }
            if (i + 1 < s.length() && (s.charAt(i + 1) == '\r' || s.charAt(i + 1) == '\n')) {
                i += s.charAt(i + 1) == '\r' && i + 2 < s.length() && s.charAt(i + 2) == '\n' ? 2 : 1;
                continue;
            }
            if (i + 2 >= s.length()) {
                throw NativeState.fail(-1, "bad quoted-printable");
            }
            try {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
            } catch (RuntimeException e) {
                throw NativeState.fail(-1, "bad quoted-printable");
            }
            i += 2;
        }
        return out.toByteArray();
    }

    // ---- encoded words (RFC 2047): =?charset?B|Q?text?=

    static String encodeWord(String charset, int encoding, byte[] data) throws PkiException {
        if (encoding == Smime.MIME_HEADER_EXTS_ENCODE_B) {
            return "=?" + charset + "?B?" + java.util.Base64.getEncoder().encodeToString(data) + "?=";
        }
        if (encoding != Smime.MIME_HEADER_EXTS_ENCODE_Q) {
            throw NativeState.fail(-1, "bad encoded-word encoding " + encoding);
        }
        StringBuilder b = new StringBuilder("=?" + charset + "?Q?");
        for (byte x : data) {
            int c = x & 0xff;
            b.append(c == ' ' ? "_" : c > 32 && c < 127 && c != '=' && c != '?' && c != '_' ? String.valueOf((char) c)
                    : String.format("=%02X", c));
        }
        return b.append("?=").toString();
    }

    /** {charset, encoding (1 Q, 2 B), text} of each encoded word. */
    static List<Object[]> words(String s) throws PkiException {
        List<Object[]> r = new ArrayList<Object[]>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=").matcher(s);
        while (m.find()) {
            boolean b64 = m.group(2).equalsIgnoreCase("B");
            byte[] text = b64 ? java.util.Base64.getDecoder().decode(m.group(3))
                    : qpDecode(m.group(3).replace('_', ' '));
            r.add(new Object[] {m.group(1), b64 ? Smime.MIME_HEADER_EXTS_ENCODE_B : Smime.MIME_HEADER_EXTS_ENCODE_Q, text});
        }
        return r;
    }
}
