// Stand-in: RxJava 2's Cancellable under the shortened name that f/a/d_2.java uses.
package f.a.i;

public interface a {
    void cancel() throws Exception;
}
