// Stand-in: RxJava 2's RxJavaPlugins.onAssembly (no hooks) under the shortened name that f/a/g_2.java uses.
package f.a.l;

public final class a {
    public static <T> f.a.g_2<T> a(f.a.g_2<T> source) {
        return source;
    }
}
