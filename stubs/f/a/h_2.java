// Stand-in: RxJava 2's FlowableOnSubscribe under the shortened name that f/a/g_2.java uses.
package f.a;

public interface h_2<T> {
    void a(d_2<T> emitter) throws Exception;
}
