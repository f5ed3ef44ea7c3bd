// Stands for: the app's own servers and the public services it asks:
//  - config-server.example   GET /json/app_config.json: the app's config (the checkout's
//                            src/main/assets/config.json, read on each request; 404 when absent)
//  - manga.backend.example   POST /stories/check (form urls=[...]): which favourite URLs have a
//                            chapter from the last 7 days, as {"resutls":[...]} (StoryRepository)
//  - worldtimeapi.org        GET /api/ip: the current time (MissionManager reads "unixtime")
//  - ip-api.com              GET /json: the caller's country ("countryCode"; -Dstandin.country, default US)
//  - iab-server.example      the licence/backup server behind the string base_uri (IAPClient):
//                            /user-licenses and /check-purchase always refuse, /user GET/POST
//                            store and return each e-mail's backup in memory, /payment is a page
//                            that can only be cancelled (it never reaches /payment/success)
package standin;

import static standin.Http.esc;
import static standin.Http.f;
import static standin.Http.q;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.Http.Req;
import standin.Http.Res;
import standin.Library.Story;

final class AppServices {
    private AppServices() {}

    static final Http.Site CONFIG = r -> {
        Path file = Paths.get("src/main/assets/config.json");
        if (!r.path.equals("/json/app_config.json") || !Files.isRegularFile(file)) return null;
        return new Res(200, "application/json; charset=utf-8", Files.readAllBytes(file));
    };

    static final Http.Site BACKEND = r -> {
        if (!r.path.equals("/stories/check")) return null;
        if (!r.method.equals("POST")) return Res.text(405, "text/plain", "POST only");
        List<String> found = new ArrayList<>();
        for (String url : postedUrls(r)) {
            Story s = Library.fromUrl(url);
            String host = url.replaceFirst("^https?://([^/]*).*", "$1");
            if (s == null || !StandInServer.isSiteHost(host) || Library.NOW - s.updated() > Library.NEW_WINDOW_MS) continue;
            found.add(f("{\"chapterCount\":%d,\"_id\":%s,\"title\":%s,\"url\":%s,\"newChapterAt\":%s,\"thumbnail\":%s}", s.chapters(),
                    q(s.slug), q(s.title), q(url), q(Library.iso(s.updated())), q(Library.coverUrl(host, s))));
        }
        return Res.json(200, "{\"resutls\":[" + String.join(",", found) + "]}");
    };

    /** The posted favourites: repeated urls or urls[] fields (Fuel's form of a list), each maybe "[a, b]". */
    private static List<String> postedUrls(Req r) {
        List<String> urls = new ArrayList<>();
        for (String key : new String[]{"urls", "urls[]"}) {
            for (String v : r.params.getOrDefault(key, new ArrayList<>())) {
                for (String u : v.replaceAll("^\\s*\\[|]\\s*$", "").split(",")) {
                    if (!u.trim().isEmpty()) urls.add(u.trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return urls;
    }

    /**
     * Unlike worldtimeapi.org, which gives the caller's own time zone, this always answers
     * Etc/UTC, offset +00:00, from 127.0.0.1.
     */
    static final Http.Site WORLD_TIME = r -> {
        long now = System.currentTimeMillis();
        return !r.path.equals("/api/ip") ? null : Res.json(200, f("{\"client_ip\":\"127.0.0.1\",\"datetime\":%s,\"timezone\":\"Etc/UTC\","
                + "\"unixtime\":%d,\"utc_datetime\":%s,\"utc_offset\":\"+00:00\"}", q(Library.iso(now)), now / 1000, q(Library.iso(now))));
    };

    /**
     * ip-api.com locates the caller's IP; here the country comes from standin.country and query is
     * always 127.0.0.1.
     */
    static final Http.Site IP_LOCATION = r -> !r.path.matches("/json/?") ? null
            : Res.json(200, f("{\"status\":\"success\",\"countryCode\":%s,\"query\":\"127.0.0.1\"}", q(System.getProperty("standin.country", "US"))));

    /** Backups per e-mail and source. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    static final Http.Site IAB = r -> {
        String email = r.param("email", "");
        switch (r.path) {
            case "/user-licenses":
                return Res.json(200, "{\"success\":false,\"licenses\":[]}");
            case "/check-purchase":
                return Res.json(200, "{\"success\":false,\"note\":" + q("no licence for " + email) + "}");
            case "/user":
                if (r.method.equals("POST")) {
                    // The posted User JSON is kept as it came and given back by GET.
                    email = Http.jsonField(r.body, "email");
                    if (email == null || email.isEmpty()) return Res.json(400, "{\"error\":\"a JSON object {email, source, data} is expected\"}");
                    String source = Http.jsonField(r.body, "source");
                    USERS.put(email + "\n" + (source == null ? "" : source), r.body);
                    return Res.json(200, r.body);
                }
                String stored = USERS.get(email + "\n" + r.param("source", ""));
                return stored == null ? Res.json(404, "{\"error\":\"no data for this e-mail\"}") : Res.json(200, stored);
            case "/payment":
                return Res.html("Payment", f("<h1>Payment</h1><p>%s for %s</p><p>Payments cannot be taken here.</p><a id='cancel' href='/payment/failed'>Cancel</a>",
                        esc(r.param("productName", "")), esc(email)));
            case "/payment/failed":
                return Res.html("Payment cancelled", "<p>The payment was cancelled.</p>");
            default:
                return null;
        }
    };
}
