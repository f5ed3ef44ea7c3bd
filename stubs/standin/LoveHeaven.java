// Stands for: loveheaven.net, as com/apps/library/manga_parser/loveheaven/* and
// StoryRepository.getListStoryFromSearchLoveHeaven read it: home (the "moicapnhat" title and the
// "doreamon" update list), /manga-list.html (genre and sort panel, row-list items, pagination;
// ?sort=views, ?m_status=1|2, ?page=N), /manga-list-genre-<genre>.html, the search POST
// /app/manga/controllers/search.single.php?q=<words> (JSON), story detail /manga-<slug>.html with
// its chapter table, chapter readers /read-<slug>-chapter-<n>.html and the images.
package standin;

import static standin.Http.esc;
import static standin.Http.f;
import static standin.Http.q;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.Http.Req;
import standin.Http.Res;
import standin.Library.Story;

final class LoveHeaven implements Http.Site {
    private static final String HOST = "loveheaven.net";
    private static final Pattern GENRE = Pattern.compile("/manga-list-genre-([a-z0-9-]+)\\.html");
    private static final Pattern STORY = Pattern.compile("/manga-([a-z0-9-]+)\\.html");
    private static final Pattern CHAPTER = Pattern.compile("/read-([a-z0-9-]+)-chapter-(\\d+)\\.html");

    @Override
    public Res serve(Req r) {
        Matcher m;
        if (r.path.equals("/")) return home();
        if (r.path.equals("/manga-list.html")) return list(r, null);
        if (r.path.equals("/app/manga/controllers/search.single.php")) return search(r);
        if ((m = GENRE.matcher(r.path)).matches()) {
            String genre = Library.genreBySlug(m.group(1));
            return genre == null ? null : list(r, genre);
        }
        if ((m = STORY.matcher(r.path)).matches()) return story(Library.bySlug(m.group(1)));
        if ((m = CHAPTER.matcher(r.path)).matches()) return reader(Library.bySlug(m.group(1)), Integer.parseInt(m.group(2)));
        return Library.image(r.path);
    }

    // Story, chapter and pager links are relative ("manga-x.html"); panel and "more" links start with '/'.
    private static String cover(Story s) {
        return f("<img onmouseenter='show(%d)' alt='%s' data-src='%s'>", s.id, esc(s.title), Library.coverUrl(HOST, s));
    }

    private Res home() {
        StringBuilder b = new StringBuilder("<div class='moicapnhat'><h2 class='centertext'>Latest update<a href='/manga-list.html?page=1'> more</a></h2></div><div class='doreamon'>");
        for (Story s : Library.select(x -> true, Library.BY_UPDATE)) {
            b.append(f("<div class='itemupdate'><a href='manga-%s.html'>%s</a><ul><li><a href='manga-%s.html'>%s</a></li>"
                            + "<li class='chapter'><a href='read-%s-chapter-%d.html'>Chapter %d</a></li><li class='view'>%d</li></ul></div>",
                    s.slug, cover(s), s.slug, esc(s.title), s.slug, s.chapters(), s.chapters(), s.views));
        }
        return Res.html("LoveHeaven", b.append("</div>").toString());
    }

    /** /manga-list.html or a genre list; ?sort=views orders by views, ?m_status=1 ongoing, 2 completed. */
    private Res list(Req r, String genre) {
        int status = r.intParam("m_status", 0);
        Predicate<Story> filter = s -> (genre == null || s.hasGenre(genre)) && (status != 1 || !s.completed()) && (status != 2 || s.completed());
        List<Story> all = Library.select(filter, r.param("sort", "").equals("views") ? Library.BY_VIEWS : Library.BY_UPDATE);
        int page = r.intParam("page", 1), last = Library.lastPage(all.size());
        List<Story> shown = Library.page(all, page);
        if (shown == null) return null;
        StringBuilder b = new StringBuilder("<div class='panel-body'><div class='pull-left'>");
        for (String g : Library.GENRES) b.append(f("<a href='/manga-list-genre-%s.html'>%s</a> ", Library.slugOf(g), g));
        b.append("</div><div class='pull-right'><a href='/manga-list.html?sort=views'>Most viewed</a> <a href='/manga-list.html?m_status=1'>On going</a> "
                + "<a href='/manga-list.html?m_status=2'>Completed</a></div></div>");
        for (Story s : shown) {
            b.append(f("<div class='row'><div class='row-list'><a href='manga-%s.html'>%s</a><h3><a href='manga-%s.html'>%s</a></h3>"
                            + "<span>Total views: %d</span><div>Last chapter: <a href='read-%s-chapter-%d.html'>%d</a></div></div></div>",
                    s.slug, cover(s), s.slug, esc(s.title), s.views, s.slug, s.chapters(), s.chapters()));
        }
        String self = r.path.substring(1);
        b.append("<ul class='pagination'>");
        for (int i = 1; i <= last; i++) b.append(i == page ? "<li class='active'><a>" + i + "</a></li>" : f("<li><a href='%s'>%d</a></li>", self + pageQuery(r, i), i));
        // The last item is the "next" arrow; on the last page it has no link.
        b.append(page < last ? f("<li><a href='%s'>»</a></li>", self + pageQuery(r, page + 1)) : "<li class='disabled'><a>»</a></li>");
        return Res.html("Manga list", b.append("</ul>").toString());
    }

    private static String pageQuery(Req r, int page) {
        String url = r.withParam("page", page);
        return esc(url.substring(url.indexOf('?')));
    }

    /** The site's live search: POST only; answers [{"data":[{primary, secondary, image, onclick}]}]. */
    private Res search(Req r) {
        if (!r.method.equals("POST")) return Res.text(405, "text/plain", "POST only");
        List<String> words = Library.words(r.param("q", ""));
        return Res.json(200, "[{\"data\":[" + Library.select(s -> !words.isEmpty() && s.matches(words), Library.BY_UPDATE).stream()
                .map(s -> f("{\"primary\":%s,\"secondary\":%s,\"image\":%s,\"onclick\":\"/manga-%s.html\"}", q(s.title), q(s.author),
                        q(Library.coverUrl(HOST, s)), s.slug))
                .collect(Collectors.joining(",")) + "]}]");
    }

    private Res story(Story s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(f("<div class='row'><div class='info-cover'><img class='thumbnail' src='%s'><div class='text-center'>%s</div></div>"
                        + "<ul class='manga-info'><li><h1>%s</h1></li><li>Author(s): <a class='btn btn-info'>%s</a></li><li>Genre(s): %s</li>"
                        + "<li>Status: <a class='btn btn-success'>%s</a></li></ul></div><div class='row'><h3>Description</h3><p>%s</p></div><div id='tab-chapper'><table>",
                Library.coverUrl(HOST, s), s.rate, esc(s.title), esc(s.author),
                s.genres.stream().map(g -> f("<a class='btn btn-danger' href='/manga-list-genre-%s.html'>%s</a>", Library.slugOf(g), g)).collect(Collectors.joining(" ")),
                s.completed() ? "Completed" : "On going", esc(s.summary)));
        for (int n = s.chapters(); n >= 1; n--) {
            b.append(f("<tr><td><a href='read-%s-chapter-%d.html' title='%s - Raw Chapter %d'><b>Chapter %d</b></a></td><td><time>%s</time></td></tr>",
                    s.slug, n, esc(s.title), n, n, Library.date(s.chapterTime(n), "yyyy-MM-dd")));
        }
        return Res.html(s.title, b.append("</table></div>").toString());
    }

    private Res reader(Story s, int n) {
        if (s == null || !s.hasChapter(n)) return null;
        StringBuilder b = new StringBuilder(f("<h1>%s - Chapter %d</h1><div class='chapter-content'>", esc(s.title), n));
        for (int p = 1; p <= s.pages(n); p++) b.append(f("<img class='chapter-img' data-src='%s' alt='Page %d'>", Library.pageUrl(HOST, s, n, p, "s1"), p));
        return Res.html(s.title + " Chapter " + n, b.append("</div>").toString());
    }
}
