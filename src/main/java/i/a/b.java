package i.a;

/**
 * Callbacks taking a c, items of type T, a completion signal, or a Throwable.
 */
public interface b<T> {
    void a(c subscription);

    void a(T item);

    void onComplete();

    void onError(Throwable throwable);
}
