// Stands for: www.nettruyen.com and its sister hosts nhattruyen.com / truyenchon.com, as
// com/apps/library/manga_parser/nettruyen/* reads them: home (main menu with Hot / Thể loại /
// Xếp hạng / Con gái / Con trai, the nominated slider, the latest-update module and its pager;
// /?page=N pages it), /hot, /truyen-con-gai, /truyen-con-trai, /tim-truyen[/<genre>] with
// keyword, status and sort filters, story detail /truyen-tranh/<slug>, chapter readers
// /truyen-tranh/<slug>/chap-<n> and the images (protocol-relative, as the parsers' formatUrl expects).
package standin;

import static standin.Http.esc;
import static standin.Http.f;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.Http.Req;
import standin.Http.Res;
import standin.Library.Story;

final class NetTruyen implements Http.Site {
    private static final Pattern GENRE = Pattern.compile("/tim-truyen/([a-z0-9-]+)");
    private static final Pattern STORY = Pattern.compile("/truyen-tranh/([a-z0-9-]+)");
    private static final Pattern CHAPTER = Pattern.compile("/truyen-tranh/([a-z0-9-]+)/chap-(\\d+)");

    @Override
    public Res serve(Req r) {
        String p = r.path;
        Matcher m;
        // The home, hot and girls'/boys' pages carry pager control 0, the search pages control 1.
        if (p.equals("/")) return list(r, "Truyện tranh mới cập nhật", s -> true, Library.BY_UPDATE, 0);
        if (p.equals("/hot")) return list(r, "Truyện tranh hot", s -> true, Library.BY_VIEWS, 0);
        if (p.equals("/truyen-con-gai")) return list(r, "Truyện con gái", s -> s.hasGenre("Shoujo"), Library.BY_UPDATE, 0);
        if (p.equals("/truyen-con-trai")) return list(r, "Truyện con trai", s -> s.hasGenre("Shounen"), Library.BY_UPDATE, 0);
        if (p.equals("/tim-truyen")) return search(r, null);
        if ((m = GENRE.matcher(p)).matches()) {
            String genre = Library.genreBySlug(m.group(1));
            return genre == null ? null : search(r, genre);
        }
        if ((m = STORY.matcher(p)).matches()) return story(r, Library.bySlug(m.group(1)));
        if ((m = CHAPTER.matcher(p)).matches()) return reader(r, Library.bySlug(m.group(1)), Integer.parseInt(m.group(2)));
        return Library.image(p);
    }

    private static String storyUrl(Req r, Story s) {
        return "https://" + r.host + "/truyen-tranh/" + s.slug;
    }

    private static String chapter(Req r, Story s, int n) {
        return f("<a href='%s/chap-%d'>Chapter %d</a>", storyUrl(r, s), n, n);
    }

    private static String cover(Req r, Story s) {
        return "//" + r.host + "/cover/" + s.slug + ".png";
    }

    private static String ago(long time) {
        long h = (Library.NOW - time) / 3600_000;
        return h < 24 ? h + " giờ trước" : Library.date(time, "dd/MM/yy");
    }

    /** /tim-truyen[/<genre>]?keyword=&status=-1|1|2&sort=0|10|15|30 */
    private Res search(Req r, String genre) {
        List<String> words = Library.words(r.param("keyword", ""));
        int status = r.intParam("status", -1), sort = r.intParam("sort", 0);
        Predicate<Story> filter = s -> s.matches(words) && (genre == null || s.hasGenre(genre))
                && (status != 1 || !s.completed()) && (status != 2 || s.completed());
        Comparator<Story> order = sort == 10 ? Library.BY_VIEWS : sort == 15 ? Library.BY_NEWEST : sort == 30 ? Library.BY_CHAPTERS : Library.BY_UPDATE;
        return list(r, genre != null ? "Truyện " + genre : words.isEmpty() ? "Tìm truyện tranh" : "Kết quả tìm kiếm", filter, order, 1);
    }

    private Res list(Req r, String title, Predicate<Story> filter, Comparator<Story> order, int pager) {
        List<Story> all = Library.select(filter, order);
        int page = r.intParam("page", 1), last = Library.lastPage(all.size());
        List<Story> shown = Library.page(all, page);
        if (shown == null) return null;
        StringBuilder b = new StringBuilder(menu(r));
        if (r.path.equals("/")) b.append(nominated(r));
        b.append(f("<div class='row'><div class='ModuleContent'><div class='items'><h1 class='page-title'>%s</h1><div class='row'>", esc(title)));
        for (Story s : shown) {
            b.append(f("<div class='item'><figure><div class='image'><a href='%s'><img data-original='%s'></a><div class='view clearfix'><span>%d lượt xem</span></div></div>"
                    + "<figcaption><h3><a href='%s'>%s</a></h3><ul>", storyUrl(r, s), cover(r, s), s.views, storyUrl(r, s), esc(s.title)));
            for (int n = s.chapters(); n > Math.max(0, s.chapters() - 3); n--) {
                b.append(f("<li>%s<i>%s</i></li>", chapter(r, s, n), ago(s.chapterTime(n))));
            }
            b.append(f("</ul></figcaption></figure><div class='box_tootip' id='truyen-tranh-%s'>%s</div></div>", s.slug, esc(s.summary)));
        }
        b.append(f("</div></div><div id='ctl00_mainContent_ctl0%d_divPager'><ul>", pager));
        for (int i = 1; i <= last; i++) b.append(i == page ? "<li class='active'><a>" + i + "</a></li>" : f("<li><a href='%s'>%d</a></li>", esc(r.withParam("page", i)), i));
        if (page < last) b.append(f("<li><a class='next-page' href='%s'>›</a></li>", esc(r.withParam("page", page + 1))));
        return Res.html(title, b.append("</ul></div></div></div>").toString());
    }

    private static String menu(Req r) {
        String base = "https://" + r.host;
        StringBuilder b = new StringBuilder(f("<ul class='nav navbar-nav main-menu'><li><a href='%s/'>Trang chủ</a></li><li><a href='%s/hot'>Hot</a></li>"
                + "<li class='dropdown'><a href='%s/tim-truyen'>Thể loại</a><ul><li><a href='%s/tim-truyen'>Tất cả</a></li>", base, base, base, base));
        for (String g : Library.GENRES) b.append(f("<li><a href='%s/tim-truyen/%s'>%s</a></li>", base, Library.slugOf(g), g));
        b.append("</ul></li><li class='dropdown'><a href='#'>Xếp hạng</a><ul><li><div>");
        for (String[] k : new String[][]{{"Top all", "status=-1&sort=10"}, {"Truyện mới", "status=-1&sort=15"},
                {"Truyện full", "status=2&sort=0"}, {"Số chapter", "status=-1&sort=30"}}) {
            b.append(f("<a href='/tim-truyen?%s'>%s</a>", esc(k[1]), k[0]));
        }
        return b.append(f("</div></li></ul></li><li><a href='%s/truyen-con-gai'>Con gái</a></li><li><a href='%s/truyen-con-trai'>Con trai</a></li></ul>",
                base, base)).toString();
    }

    /** The "Truyện đề cử" slider: the best-rated stories. */
    private static String nominated(Req r) {
        StringBuilder b = new StringBuilder("<div id='ctl00_divAlt1'><h2 class='page-title'>Truyện đề cử</h2><div class='items-slide'>");
        for (Story s : Library.select(x -> true, Library.BY_RATE).subList(0, 5)) {
            b.append(f("<div class='item'><a href='%s'><img data-src='%s'></a><div><h3><a href='%s'>%s</a></h3>%s</div></div>",
                    storyUrl(r, s), cover(r, s), storyUrl(r, s), esc(s.title), chapter(r, s, s.chapters())));
        }
        return b.append("</div></div>").toString();
    }

    private Res story(Req r, Story s) {
        if (s == null) return null;
        String row = "<li class='%s row'><p class='name col-xs-4'>%s</p><p class='col-xs-8'>%s</p></li>";
        String genres = s.genres.stream().map(g -> f("<a href='https://%s/tim-truyen/%s'>%s</a>", r.host, Library.slugOf(g), g)).collect(Collectors.joining(" - "));
        StringBuilder b = new StringBuilder(menu(r)).append(f("<h1 class='title-detail'>%s</h1><div class='col-xs-4 col-image'><img src='%s'></div>"
                        + "<div class='col-xs-8 col-info'><ul>", esc(s.title), cover(r, s)))
                .append(f(row, "author", "Tác giả", esc(s.author))).append(f(row, "status", "Tình trạng", s.completed() ? "Hoàn thành" : "Đang tiến hành"))
                .append(f(row, "kind", "Thể loại", genres))
                .append(f("</ul><div class='mrt5 mrb10'><span>Xếp hạng: %s/5 - %d lượt đánh giá.</span></div></div>", s.rate, s.votes))
                .append(f("<div class='detail-content'><h3>Nội dung</h3><p>%s</p></div><div class='list-chapter'><nav><ul>", esc(s.summary)));
        for (int n = s.chapters(); n >= 1; n--) {
            b.append(f("<li class='row'><div class='col-xs-5 chapter'>%s</div><div class='col-xs-4 text-center small'>%s</div></li>",
                    chapter(r, s, n), ago(s.chapterTime(n))));
        }
        // The list closes with its "show more" row, which is no chapter.
        return Res.html(s.title, b.append("<li class='row less'><a href='#'>+ Xem thêm</a></li></ul></nav></div>").toString());
    }

    private Res reader(Req r, Story s, int n) {
        if (s == null || !s.hasChapter(n)) return null;
        StringBuilder b = new StringBuilder(f("<h1>%s - Chapter %d</h1><div class='reading-detail'>", esc(s.title), n));
        for (int p = 1; p <= s.pages(n); p++) {
            b.append(f("<div id='page_%d' class='page-chapter'><img src='%s' alt='Trang %d'></div>", p,
                    Library.pageUrl(r.host, s, n, p, "s1").substring("https:".length()), p));
        }
        return Res.html(s.title + " Chapter " + n, b.append("</div>").toString());
    }
}
