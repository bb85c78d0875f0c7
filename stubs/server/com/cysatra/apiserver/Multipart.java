/*
 * Stands in for the multipart/form-data decoding that the real API server's web framework does:
 * it splits a request body into its parts, each with a field name, an optional file name and bytes.
 */
package com.cysatra.apiserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    final String name;
    /** Null for a plain field, the sent file name for a file part. */
    final String filename;
    final byte[] data;

    Multipart(String name, String filename, byte[] data) {
        this.name = name;
        this.filename = filename;
        this.data = data;
    }

    /** Parts of a body whose Content-Type carries the boundary; no boundary gives no parts. */
    static List<Multipart> parse(byte[] body, String contentType) {
        List<Multipart> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        // A leading CRLF lets the first delimiter be found like every other one.
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = find(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int next = find(b, delim, start), head = find(b, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            parts.add(new Multipart(attr(headers, "name"), attr(headers, "filename"),
                    Arrays.copyOfRange(b, head + 4, next)));
            at = next;
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int find(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
