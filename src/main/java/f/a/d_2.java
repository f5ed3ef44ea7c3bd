package f.a;

/**
 * Extends b with a second overload of a and an isCancelled query.
 */
public interface d_2<T> extends b<T> {

    void a(f.a.i.a cancellable);

    boolean isCancelled();
}
