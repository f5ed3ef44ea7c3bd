// Stand-in: Reactive Streams' Subscription under the shortened name that i/a/b.java uses.
package i.a;

public interface c {
    void a(long n);

    void cancel();
}
