// Stands for: the site family mangakakalot.com / manganelo.com / readmanganato.com, as
// com/apps/library/manga_parser/mangakakalot/* reads it: home (popular and latest blocks, top
// menu, genre table), lists /manga_list?type=&category=&state=&page= with a page_select/page_last
// pager, search /search/story/<words>?page=, story detail (kakalot layout at
// mangakakalot.com/manga/<slug>, nelo layout at <nelo host>/manga-<slug>), chapter lists, chapter
// readers, the image-server endpoints change_content_<server> / content_server_<server> (answering
// for the chapter named by the Referer header) and the images.
package standin;

import static standin.Http.esc;
import static standin.Http.f;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.Http.Req;
import standin.Http.Res;
import standin.Library.Story;

final class Kakalot implements Http.Site {
    static final String KAKALOT = "mangakakalot.com";
    private static final Pattern SEARCH = Pattern.compile("/search/story/([^/]*)");
    private static final Pattern KK_STORY = Pattern.compile("/manga/([a-z0-9-]+)");
    private static final Pattern KK_CHAPTER = Pattern.compile("/chapter/([a-z0-9-]+)/chapter_(\\d+)");
    private static final Pattern NELO_STORY = Pattern.compile("/manga-([a-z0-9-]+)");
    private static final Pattern NELO_CHAPTER = Pattern.compile("/manga-([a-z0-9-]+)/chapter-(\\d+)");
    private static final Pattern CONTENT = Pattern.compile("/(change_content|content_server)_(\\w*)");
    /** Name, type and state of the list filters: the top menu shows the first four, the genre table opens with all six. */
    private static final List<String[]> FILTERS = Arrays.asList(new String[]{"LATEST MANGA", "latest", "all"}, new String[]{"HOT MANGA", "topview", "all"},
            new String[]{"NEW MANGA", "newest", "all"}, new String[]{"COMPLETED MANGA", "latest", "completed"},
            new String[]{"ONGOING MANGA", "latest", "ongoing"}, new String[]{"ALL", "latest", "all"});

    /** Each story lives on one host, as on the real family: even ids on readmanganato.com. */
    static String storyUrl(Story s) {
        return s.id % 2 == 0 ? "https://readmanganato.com/manga-" + s.slug : "https://" + KAKALOT + "/manga/" + s.slug;
    }

    static String chapterUrl(Story s, int n) {
        return s.id % 2 == 0 ? storyUrl(s) + "/chapter-" + n : "https://" + KAKALOT + "/chapter/" + s.slug + "/chapter_" + n;
    }

    private static boolean nelo(String host) {
        return !host.equals(KAKALOT);
    }

    @Override
    public Res serve(Req r) {
        String p = r.path;
        Matcher m;
        if (p.equals("/")) return home(r);
        if (p.equals("/manga_list")) return list(r);
        if ((m = SEARCH.matcher(p)).matches()) return search(r, m.group(1));
        if ((m = CONTENT.matcher(p)).matches()) return content(r, m.group(1), m.group(2));
        if ((m = (nelo(r.host) ? NELO_STORY : KK_STORY).matcher(p)).matches()) return story(r, Library.bySlug(m.group(1)));
        if ((m = (nelo(r.host) ? NELO_CHAPTER : KK_CHAPTER).matcher(p)).matches()) {
            Story s = Library.bySlug(m.group(1));
            int n = Integer.parseInt(m.group(2));
            return s == null || !s.hasChapter(n) ? null : Res.html(s.title, f("<h1>%s Chapter %d</h1>", esc(s.title), n) + images(r.host, s, n, "s1"));
        }
        return Library.image(p);
    }

    private static String listUrl(String host, String type, String category, String state) {
        return esc(f("https://%s/manga_list?type=%s&category=%s&state=%s&page=1", host, type, category, state));
    }

    private static String link(String href, Object text) {
        return f("<a href='%s'>%s</a>", href, text);
    }

    private Res home(Req r) {
        StringBuilder b = new StringBuilder("<ul id='menu-menu-top'><li>" + link("https://" + r.host + "/", "HOME") + "</li>");
        for (String[] e : FILTERS.subList(0, 4)) b.append("<li>").append(link(listUrl(r.host, e[1], "all", e[2]), e[0])).append("</li>");
        b.append("</ul><div class='slide'><h3>POPULAR MANGA</h3><div id='owl-demo'>");
        for (Story s : Library.select(x -> true, Library.BY_VIEWS).subList(0, 5)) {
            b.append(f("<div class='item'><img src='%s' alt='%s'><div class='slide-caption'><h3>%s</h3>%s</div></div>", Library.coverUrl(r.host, s),
                    esc(s.title), link(storyUrl(s), esc(s.title)), link(chapterUrl(s, s.chapters()), "Chapter " + s.chapters())));
        }
        b.append("</div></div><div class='daily-update'><h2>LATEST MANGA RELEASES</h2><div class='doreamon'>");
        for (Story s : Library.select(x -> true, Library.BY_UPDATE)) {
            b.append(f("<div class='itemupdate'><a href='%s'><img src='%s'></a><ul><li><h3>%s</h3></li>", storyUrl(s),
                    Library.coverUrl(r.host, s), link(storyUrl(s), esc(s.title))));
            for (int n = s.chapters(); n > Math.max(0, s.chapters() - 2); n--) {
                b.append(f("<li><span>%s</span><i>%s</i></li>", link(chapterUrl(s, n), "Chapter " + n), Library.date(s.chapterTime(n), "MMM-dd-yyyy HH:mm")));
            }
            b.append("</ul></div>");
        }
        b.append("</div><div id='loadpage'>").append(link(listUrl(r.host, "latest", "all", "all"), "More.&gt;&gt;")).append("</div></div>");
        b.append("<div class='panel-category'><h3>GENRES</h3><table><tr><td>");
        for (String[] t : FILTERS) b.append(link(listUrl(r.host, t[1], "all", t[2]), t[0]));
        b.append("</td></tr><tr><td>").append(link(listUrl(r.host, "latest", "all", "all"), "ALL"));
        for (int i = 0; i < Library.GENRES.size(); i++) b.append(link(listUrl(r.host, "latest", "" + (i + 1), "all"), Library.GENRES.get(i)));
        return Res.html("Manga Online", b.append("</td></tr></table></div>").toString());
    }

    /** /manga_list?type=latest|newest|topview&category=all|<genre number>&state=all|ongoing|completed&page=N */
    private Res list(Req r) {
        String type = r.param("type", "latest"), state = r.param("state", "all");
        Predicate<Story> filter = s -> true;
        if (!r.param("category", "all").equals("all")) {
            int g = r.intParam("category", -1);
            if (g < 1 || g > Library.GENRES.size()) return null;
            filter = s -> s.hasGenre(Library.GENRES.get(g - 1));
        }
        if (state.equals("completed")) filter = filter.and(Story::completed);
        if (state.equals("ongoing")) filter = filter.and(s -> !s.completed());
        List<Story> all = Library.select(filter, type.equals("topview") ? Library.BY_VIEWS : type.equals("newest") ? Library.BY_NEWEST : Library.BY_UPDATE);
        List<Story> shown = Library.page(all, r.intParam("page", 1));
        if (shown == null) return null;
        StringBuilder b = new StringBuilder("<div class='truyen-list'>");
        for (Story s : shown) {
            b.append(f("<div class='list-truyen-item-wrap'><a href='%s' title='%s'><img src='%s'></a><h3>%s</h3>%s<span>%d</span></div>",
                    storyUrl(s), esc(s.title), Library.coverUrl(r.host, s), link(storyUrl(s), esc(s.title)),
                    link(chapterUrl(s, s.chapters()), "Chapter " + s.chapters()), s.views));
        }
        return Res.html("Manga list", b.append("</div>").append(pager(r, all.size())).toString());
    }

    /** /search/story/<words joined by '_'>?page=N: stories whose title or author holds every word. */
    private Res search(Req r, String query) {
        List<String> words = Library.words(Http.decode(query));
        List<Story> all = Library.select(s -> s.matches(words), Library.BY_UPDATE);
        List<Story> shown = Library.page(all, r.intParam("page", 1));
        if (shown == null) return null;
        StringBuilder b = new StringBuilder("<div class='panel_story_list'>");
        for (Story s : shown) {
            b.append(f("<div class='story_item'><a href='%s'><img src='%s'></a><div class='story_item_right'><h3 class='story_name'>%s</h3>"
                            + "<em class='story_chapter'>%s</em><span>Author(s) : %s</span><span>Updated : %s</span><span>View : %d</span></div></div>",
                    storyUrl(s), Library.coverUrl(r.host, s), link(storyUrl(s), esc(s.title)), link(chapterUrl(s, s.chapters()), "Chapter " + s.chapters()),
                    esc(s.author), Library.date(s.updated(), "MMM-dd-yyyy HH:mm"), s.views));
        }
        return Res.html("Search", b.append("</div>").append(pager(r, all.size())).toString());
    }

    private static String pager(Req r, int count) {
        int page = r.intParam("page", 1), last = Library.lastPage(count);
        StringBuilder b = new StringBuilder("<div class='group_page'>").append(link(esc(r.withParam("page", 1)), "First(1)"));
        for (int i = 1; i <= last; i++) b.append(i == page ? "<a class='page_select'>" + i + "</a>" : link(esc(r.withParam("page", i)), i));
        return b.append(f("<a class='page_last' href='%s'>Last(%d)</a></div>", esc(r.withParam("page", last)), last)).toString();
    }

    private Res story(Req r, Story s) {
        if (s == null) return null;
        String genres = s.genres.stream().map(g -> link(listUrl(r.host, "latest", "" + (Library.GENRES.indexOf(g) + 1), "all"), g))
                .collect(Collectors.joining(nelo(r.host) ? " - " : ", "));
        String rate = s.rate + " / 5 - " + s.votes + " votes";
        StringBuilder b = new StringBuilder();
        if (nelo(r.host)) {
            String row = "<tr><td class='table-label'>%s : </td><td class='table-value'>%s</td></tr>";
            b.append(f("<div class='story-info-left'><img class='img-loading' src='%s'></div><div class='story-info-right'><h1>%s</h1><table><tbody>",
                            Library.coverUrl(r.host, s), esc(s.title)))
                    .append(f(row, "Author(s)", esc(s.author))).append(f(row, "Status", s.status)).append(f(row, "Genres", genres))
                    .append(f("</tbody></table><div class='story-info-right-extent'><em id='rate_row_cmd'>MangaNelo.com rate : %s</em></div></div>", rate))
                    .append(f("<div id='panel-story-info-description'><h3>Description :</h3> %s</div><div class='panel-story-chapter-list'><ul>", esc(s.summary)));
            for (int n = s.chapters(); n >= 1; n--) {
                b.append(f("<li>%s<span class='chapter-time'>%s</span></li>",
                        link(f("https://%s/manga-%s/chapter-%d", r.host, s.slug, n), "Chapter " + n), Library.date(s.chapterTime(n), "MMM dd,yy")));
            }
            b.append("</ul></div>");
        } else {
            b.append(f("<div class='manga-info-top'><div class='manga-info-pic'><img src='%s'></div><ul class='manga-info-text'><li><h1>%s</h1></li>"
                            + "<li>Author(s) : <a>%s</a></li><li>Status : %s</li><li>Genres : %s</li>"
                            + "<li>Mangakakalot.com rate : %s</li></ul></div>",
                    Library.coverUrl(r.host, s), esc(s.title), esc(s.author), s.status, genres, rate));
            // The summary is the text after the heading (the parser takes the second text node).
            b.append(f("<div id='noidungm'>\n<h2><p>%s summary:</p></h2>%s</div><div class='chapter-list'>", esc(s.title), esc(s.summary)));
            for (int n = s.chapters(); n >= 1; n--) {
                b.append(f("<div class='row'><span>%s</span><span>%d</span><span>%s</span></div>",
                        link(f("https://%s/chapter/%s/chapter_%d", KAKALOT, s.slug, n), "Chapter " + n), s.chapterViews(n), Library.date(s.chapterTime(n), "MMM-dd-yyyy")));
            }
            b.append("</div>");
        }
        return Res.html(s.title, b.toString());
    }

    /**
     * Page images are served from the same host as the reader page, whereas the real sites load
     * them from separate image hosts.
     */
    private static String images(String host, Story s, int n, String server) {
        StringBuilder b = new StringBuilder("<div class='container-chapter-reader'>");
        for (int p = 1; p <= s.pages(n); p++) {
            b.append(f("<img src='%s' alt='page %d'>", Library.pageUrl(host, s, n, p, server), p));
        }
        return b.append("</div>").toString();
    }

    /** change_content_<server> (kakalot) / content_server_<server> (nelo hosts): the Referer's chapter on that image server. */
    private Res content(Req r, String kind, String server) {
        if (kind.equals("change_content") == nelo(r.host) || !Library.SERVERS.contains(server)) return null;
        String path = String.valueOf(r.header("Referer")).replaceFirst("^https://[^/]+", "");
        Matcher m = KK_CHAPTER.matcher(path);
        if (!m.matches() && !(m = NELO_CHAPTER.matcher(path)).matches()) return null;
        Story s = Library.bySlug(m.group(1));
        int n = Integer.parseInt(m.group(2));
        return s == null || !s.hasChapter(n) ? null : Res.html(s.title, images(r.host, s, n, server));
    }
}
