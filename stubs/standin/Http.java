// Stands for: nothing outside; the plumbing the stand-in server's sites share (a parsed request, a
// response, a site, HTML and JSON text helpers), plain JDK only.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {}

    /** One site family or service; answers null for a path it does not have (404). */
    interface Site {
        Res serve(Req r) throws Exception;
    }

    /** A request: host without port, method, path, query and form parameters, lower-cased headers. */
    static final class Req {
        final String host, method, path, rawQuery, body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> headers;

        Req(String host, String method, String path, String rawQuery, String body, Map<String, String> headers) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery == null ? "" : rawQuery;
            this.body = body;
            this.headers = headers;
            parseForm(this.rawQuery);
            if (String.valueOf(headers.get("content-type")).startsWith("application/x-www-form-urlencoded")) parseForm(body);
        }

        private void parseForm(String s) {
            for (String part : s.split("&")) {
                int eq = part.indexOf('=');
                if (part.isEmpty()) continue;
                params.computeIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), k -> new ArrayList<>())
                        .add(eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }

        String param(String name, String def) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? def : v.get(0);
        }

        /** An integer parameter; -1 when it is not a number (so that no page matches). */
        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name, "" + def).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** This URL with parameter name set to value (appended when absent). */
        String withParam(String name, Object value) {
            StringBuilder q = new StringBuilder();
            boolean seen = false;
            for (String part : rawQuery.split("&")) {
                if (part.isEmpty()) continue;
                if (part.startsWith(name + "=")) {
                    part = name + "=" + value;
                    seen = true;
                }
                q.append(q.length() == 0 ? "?" : "&").append(part);
            }
            if (!seen) q.append(q.length() == 0 ? "?" : "&").append(name).append('=').append(value);
            return "https://" + host + path + q;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A response: status, content type and bytes. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res html(String title, String body) {
            return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>"
                    + esc(title) + "</title></head><body>" + body + "</body></html>");
        }

        static Res json(int status, String json) {
            return text(status, "application/json; charset=utf-8", json);
        }

        static Res text(int status, String type, String s) {
            return new Res(status, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** String.format without locale surprises; the HTML templates quote attributes with ' to stay short. */
    static String f(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(f("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** The value of a plain string field ("name":"value", no escapes in it) of a JSON object, or null. */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
