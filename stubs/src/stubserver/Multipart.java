// Server stand-in for the Android app: request fields of a query string, a urlencoded form or
// a multipart/form-data body (hand-written parser, no library).
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    static final class Part {
        final String name, filename, contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, List<Part>> files = new LinkedHashMap<>();

    /** Trimmed first value of a field, or "" when absent. */
    String get(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    boolean has(String name) {
        return fields.containsKey(name);
    }

    List<String> all(String name) {
        List<String> v = fields.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    Part file(String name) {
        List<Part> v = files.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    List<Part> fileList(String name) {
        List<Part> v = files.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    /** Parses the query string first, then the body by its content type. */
    static Multipart parse(String rawQuery, String contentType, byte[] body) {
        Multipart m = new Multipart();
        m.addUrlEncoded(rawQuery);
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.startsWith("multipart/")) {
            Matcher b = BOUNDARY.matcher(contentType);
            if (b.find()) {
                m.addMultipart(body, b.group(1));
            }
        } else if (ct.startsWith("application/x-www-form-urlencoded") && body.length > 0) {
            m.addUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void addUrlEncoded(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void add(String k, String v) {
        fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    private void addMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int hEnd = indexOf(body, headerEnd, start);
            if (hEnd >= 0 && hEnd < end) {
                String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, end));
                String name = null, filename = null, type = "";
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        Matcher n = NAME.matcher(line.substring(line.indexOf(':') + 1));
                        if (n.find()) name = n.group(1);
                        Matcher f = FILENAME.matcher(line);
                        if (f.find()) filename = f.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                if (name != null) {
                    if (filename != null) {
                        files.computeIfAbsent(name, x -> new ArrayList<>()).add(new Part(name, filename, type, data));
                    } else {
                        add(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
