// Stands for: the catalogue behind the real manga sites: stories (author, genres, status, summary,
// views, rating), their chapters and dates, the pages of each chapter, cover and page images (a
// plain PNG made here). Every site family renders this one data set in its own HTML; lists,
// genres, search and paging are computed from it on each request.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class Library {
    private Library() {}

    /** Chapter dates count back from the moment this class loads. */
    static final long NOW = System.currentTimeMillis();
    static final int PAGE_SIZE = 3;
    /** The backend reports a favourite as updated when its last chapter is this recent. */
    static final long NEW_WINDOW_MS = 7L * 24 * 3600_000;
    static final List<String> GENRES = Arrays.asList("Action", "Adult", "Comedy", "Drama", "Fantasy", "Mystery", "Romance", "Shoujo", "Shounen");
    /** The image servers a reader may pick (the app's "server" setting). */
    static final List<String> SERVERS = Arrays.asList("s1", "s2");

    static final class Story {
        final int id, views, votes;
        final String slug, title, author, status, summary;
        final double rate;
        final int[] ageHours; // age of each chapter in hours, chapter 1 first
        final List<String> genres;

        Story(int id, String slug, String title, String author, String status, int views, double rate, int votes,
              int[] ageHours, String summary, String... genres) {
            this.id = id;
            this.slug = slug;
            this.title = title;
            this.author = author;
            this.status = status;
            this.views = views;
            this.rate = rate;
            this.votes = votes;
            this.ageHours = ageHours;
            this.summary = summary;
            this.genres = Arrays.asList(genres);
        }

        int chapters() { return ageHours.length; }
        boolean hasChapter(int n) { return n >= 1 && n <= chapters(); }
        long chapterTime(int n) { return NOW - ageHours[n - 1] * 3600_000L; }
        long updated() { return chapterTime(chapters()); }
        long created() { return chapterTime(1); }
        boolean completed() { return status.equals("Completed"); }
        int pages(int chapter) { return 2 + (id + chapter) % 3; }
        int chapterViews(int n) { return views * (chapters() - n + 2) / (3 * chapters() + 3); }
        boolean hasGenre(String g) { return genres.contains(g); }

        /** True when every word occurs in the title or the author's name. */
        boolean matches(List<String> words) {
            String hay = (title + " " + author).toLowerCase(Locale.ROOT);
            return words.stream().allMatch(hay::contains);
        }
    }

    static final List<Story> STORIES = Arrays.asList(
            new Story(1, "moon-garden", "Moon Garden", "Aiko Sato", "Ongoing", 48210, 4.6, 312, new int[]{2200, 1500, 800, 120, 3},
                    "A gardener who works only at night finds a gate in the hedge that opens onto a second moon.", "Fantasy", "Romance", "Shoujo"),
            new Story(2, "iron-fist-academy", "Iron Fist Academy", "Kenji Mori", "Ongoing", 91544, 4.3, 780, new int[]{3000, 2600, 2000, 1300, 700, 30},
                    "The weakest student of a martial arts school enters the tournament nobody survives twice.", "Action", "Comedy", "Shounen"),
            new Story(3, "the-last-lighthouse", "The Last Lighthouse", "Mara Lind", "Completed", 22870, 4.8, 150, new int[]{5000, 4400, 3900, 960},
                    "A keeper writes letters to the ships that stopped coming, until one of them answers.", "Drama", "Mystery"),
            new Story(4, "sky-pirates-of-vell", "Sky Pirates of Vell", "Tomas Reyes", "Ongoing", 35002, 4.1, 205, new int[]{1400, 600, 70},
                    "A stowaway cook steers a broken airship through the storm belt with a stolen map.", "Action", "Fantasy", "Shounen"),
            new Story(5, "cafe-at-summers-end", "Cafe at Summer's End", "Yuki Hana", "Completed", 15333, 4.5, 98, new int[]{6100, 5800, 5200, 4700},
                    "Two rivals inherit the same seaside cafe and agree to run it for one last summer.", "Comedy", "Romance", "Shoujo"),
            new Story(6, "shadow-ledger", "Shadow Ledger", "Ren Takeda", "Ongoing", 60120, 4.0, 402, new int[]{2500, 1900, 1200, 400, 240},
                    "An accountant notices that the city's books balance only if one citizen never existed.", "Action", "Mystery"),
            new Story(7, "night-market-tales", "Night Market Tales", "Lin Wei", "Ongoing", 8045, 3.9, 41, new int[]{900, 500, 260},
                    "Stories told after midnight between the stalls of a market that moves every night.", "Adult", "Drama"));

    static final Comparator<Story> BY_UPDATE = Comparator.comparingLong(Story::updated).reversed();
    static final Comparator<Story> BY_VIEWS = Comparator.comparingInt((Story s) -> s.views).reversed();
    static final Comparator<Story> BY_NEWEST = Comparator.comparingLong(Story::created).reversed();
    static final Comparator<Story> BY_RATE = Comparator.comparingDouble((Story s) -> s.rate).reversed();
    static final Comparator<Story> BY_CHAPTERS = Comparator.comparingInt(Story::chapters).reversed();

    static List<Story> select(Predicate<Story> filter, Comparator<Story> order) {
        return STORIES.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    static Story bySlug(String slug) {
        return STORIES.stream().filter(s -> s.slug.equals(slug)).findFirst().orElse(null);
    }

    /** The genre whose URL form (lower case, dashes) is given, or null. */
    static String genreBySlug(String slug) {
        return GENRES.stream().filter(g -> slugOf(g).equals(slug)).findFirst().orElse(null);
    }

    static String slugOf(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    /** Search words: split on spaces, '+', '_' and commas, lower-cased. */
    static List<String> words(String query) {
        return Arrays.stream(query.toLowerCase(Locale.ROOT).split("[\\s_+,]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    static int lastPage(int count) {
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** Page number page (1-based) of list, or null when there is no such page (an empty list has one empty page). */
    static <T> List<T> page(List<T> list, int page) {
        if (page < 1 || page > lastPage(list.size())) return null;
        return new ArrayList<>(list.subList((page - 1) * PAGE_SIZE, Math.min(list.size(), page * PAGE_SIZE)));
    }

    /** The story a site URL points at (any family's story or chapter address), or null. */
    static Story fromUrl(String url) {
        for (String token : url.replaceFirst("^https?://[^/]*", "").replaceFirst("[?#].*", "").split("[/.]")) {
            for (Story s : STORIES) {
                if (token.matches("(manga-|read-)?" + s.slug + "(-chapter-\\d+)?")) return s;
            }
        }
        return null;
    }

    static String date(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static String iso(long time) {
        return date(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    // ---- images, served on every site host: /cover/<slug>.png and /img/<server>/<slug>/<chapter>/<page>.png ----

    private static final Pattern IMAGE = Pattern.compile("/cover/([a-z0-9-]+)\\.png|/img/(s\\d+)/([a-z0-9-]+)/(\\d+)/(\\d+)\\.png");
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    static String coverUrl(String host, Story s) {
        return "https://" + host + "/cover/" + s.slug + ".png";
    }

    static String pageUrl(String host, Story s, int chapter, int page, String server) {
        return "https://" + host + "/img/" + server + "/" + s.slug + "/" + chapter + "/" + page + ".png";
    }

    /** The image at path, or null when there is none. A cover has one band; page p has p bars; server s2 is darker. */
    static Http.Res image(String path) {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) return null;
        if (m.group(1) != null) {
            Story s = bySlug(m.group(1));
            return s == null ? null : png("cover/" + s.slug, 160, 230, s.id * 7, 1, 0.55f);
        }
        Story s = bySlug(m.group(3));
        int chapter = Integer.parseInt(m.group(4)), page = Integer.parseInt(m.group(5));
        if (s == null || !SERVERS.contains(m.group(2)) || !s.hasChapter(chapter) || page < 1 || page > s.pages(chapter)) return null;
        return png(path, 240, 340, s.id * 7 + chapter, page, m.group(2).equals("s1") ? 0.9f : 0.75f);
    }

    private static Http.Res png(String key, int w, int h, int seed, int bars, float brightness) {
        return new Http.Res(200, "image/png", IMAGES.computeIfAbsent(key, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int bg = Color.HSBtoRGB(seed * 0.137f % 1f, 0.35f, brightness), fg = Color.HSBtoRGB(seed * 0.137f % 1f, 0.6f, brightness * 0.45f);
            int band = h / (2 * bars + 1);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) img.setRGB(x, y, (y / band) % 2 == 1 && y / band < 2 * bars && x > w / 8 && x < w - w / 8 ? fg : bg);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }));
    }
}
