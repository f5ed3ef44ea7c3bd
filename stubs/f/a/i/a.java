// Stand-in: RxJava 2's Disposable under the shortened name that f/a/d_2.java and RxJava2DisposableLifecycleAware use.
package f.a.i;

public interface a {
    void dispose();

    boolean isDisposed();
}
