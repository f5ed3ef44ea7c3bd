/*
 * Extends b with an a overload taking a Disposable, plus isCancelled.
 */
package f.a;

public interface d_2<T> extends b<T> {

    void a(io.reactivex.disposables.Disposable disposable);

    boolean isCancelled();
}
