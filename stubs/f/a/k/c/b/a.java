// Stand-in: RxJava 2's FlowableCreate under the shortened name that f/a/g_2.java uses.
package f.a.k.c.b;

public final class a<T> extends f.a.g_2<T> {
    final f.a.h_2<T> source;

    public a(f.a.h_2<T> source) {
        this.source = source;
    }
}
