/*
 * a rejects a null source, then returns it wrapped by f.a.k.c.b.a and f.a.l.a.a.
 */
package f.a;

public abstract class g_2<T> {

    public static <T> g_2<T> a(h_2<T> source) {
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(source, "source is null");
        return f.a.l.a.a(new f.a.k.c.b.a(source));
    }
}
