// Stands for: manga1001.com (a WordPress manga site), as com/apps/library/manga_parser/mangajp/*
// reads it: the primary menu (one home block per entry) and the genre <select id="menu">,
// article lists under #main with WordPress paging (/page/N/, "next page-numbers" link) for the
// home, /ranking/, /completed/, /genre/<genre>/ and search /?s=<words>, story detail /<slug>/
// with its chapter table, chapter readers /<slug>-chapter-<n>/ (lazy images in data-src) and the images.
package standin;

import static standin.Http.esc;
import static standin.Http.f;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.Http.Req;
import standin.Http.Res;
import standin.Library.Story;

final class Manga1001 implements Http.Site {
    private static final String BASE = "https://manga1001.com";
    private static final Pattern LIST = Pattern.compile("(/|/ranking/|/completed/|/genre/([a-z0-9-]+)/)(page/(\\d+)/)?");
    private static final Pattern CHAPTER = Pattern.compile("/([a-z0-9-]+)-chapter-(\\d+)/");
    private static final Pattern STORY = Pattern.compile("/([a-z0-9-]+)/");

    @Override
    public Res serve(Req r) {
        Matcher m;
        if ((m = LIST.matcher(r.path)).matches()) return list(r, m.group(1), m.group(2), m.group(4) == null ? 1 : Integer.parseInt(m.group(4)));
        if ((m = CHAPTER.matcher(r.path)).matches()) return reader(Library.bySlug(m.group(1)), Integer.parseInt(m.group(2)));
        if ((m = STORY.matcher(r.path)).matches()) return story(Library.bySlug(m.group(1)));
        return Library.image(r.path);
    }

    private static String header() {
        StringBuilder b = new StringBuilder(f("<ul id='primary-menu'><li><a href='%s/'>最新更新</a></li><li><a href='%s/ranking/'>人気ランキング</a></li>"
                + "<li><a href='%s/completed/'>完結</a></li></ul><select id='menu'><option value=''>ジャンル</option>", BASE, BASE, BASE));
        for (String g : Library.GENRES) b.append(f("<option value='%s/genre/%s/'>%s</option>", BASE, Library.slugOf(g), g));
        return b.append("</select>").toString();
    }

    /** section is "/", "/ranking/", "/completed/" or "/genre/<g>/"; ?s= filters by words. */
    private Res list(Req r, String section, String genreSlug, int page) {
        String genre = genreSlug == null ? null : Library.genreBySlug(genreSlug);
        if (genreSlug != null && genre == null) return null;
        List<String> words = Library.words(r.param("s", ""));
        Predicate<Story> filter = s -> s.matches(words) && (genre == null || s.hasGenre(genre)) && (!section.equals("/completed/") || s.completed());
        List<Story> all = Library.select(filter, section.equals("/ranking/") ? Library.BY_VIEWS : Library.BY_UPDATE);
        List<Story> shown = Library.page(all, page);
        if (shown == null) return null;
        int last = Library.lastPage(all.size());
        String query = r.rawQuery.isEmpty() ? "" : esc("?" + r.rawQuery);
        StringBuilder b = new StringBuilder(header()).append("<main id='main'>");
        for (Story s : shown) {
            b.append(f("<article id='post-%d'><a href='%s/%s/'><img src='%s'></a><h2 class='entry-title'><a href='%s/%s/'>%s</a></h2></article>",
                    s.id, BASE, s.slug, Library.coverUrl(r.host, s), BASE, s.slug, esc(s.title)));
        }
        b.append("<nav class='pagination'>");
        for (int i = 1; i <= last; i++) {
            b.append(i == page ? f("<span class='page-numbers current'>%d</span>", i)
                    : f("<a class='page-numbers' href='%s%s%s%s'>%d</a>", BASE, section, i == 1 ? "" : "page/" + i + "/", query, i));
        }
        if (page < last) b.append(f("<a class='next page-numbers' href='%s%spage/%d/%s'>次へ</a>", BASE, section, page + 1, query));
        return Res.html("manga1001", b.append("</nav></main>").toString());
    }

    private Res story(Story s) {
        if (s == null) return null;
        // The first paragraph is "<author>: <genre links>", the second the summary.
        String genres = s.genres.stream().map(g -> f("<a href='%s/genre/%s/'>%s</a>", BASE, Library.slugOf(g), g)).collect(Collectors.joining(", "));
        StringBuilder b = new StringBuilder(header()).append(f("<main id='main'><article><h1 class='entry-title'>%s</h1><div class='entry-content'>"
                        + "<figure class='wp-block-image'><img src='%s'></figure><p class='has-text-color'>%s: %s</p><p class='has-text-color'>%s</p>"
                        + "<table class='chaplist'><tbody>", esc(s.title), Library.coverUrl("manga1001.com", s), esc(s.author), genres, esc(s.summary)));
        for (int n = s.chapters(); n >= 1; n--) {
            b.append(f("<tr><td><a href='%s/%s-chapter-%d/'>第%d話</a></td><td>%s</td></tr>", BASE, s.slug, n, n, Library.date(s.chapterTime(n), "yyyy.MM.dd")));
        }
        return Res.html(s.title, b.append("</tbody></table></div></article></main>").toString());
    }

    private Res reader(Story s, int n) {
        if (s == null || !s.hasChapter(n)) return null;
        StringBuilder b = new StringBuilder(header()).append(f("<main id='main'><article><h1 class='entry-title'>%s 第%d話</h1><div class='entry-content'>", esc(s.title), n));
        for (int p = 1; p <= s.pages(n); p++) {
            b.append(f("<figure class='wp-block-image'><img class='lazyload' data-src='%s' alt='%d'></figure>", Library.pageUrl("manga1001.com", s, n, p, "s1"), p));
        }
        return Res.html(s.title, b.append("</div></article></main>").toString());
    }
}
