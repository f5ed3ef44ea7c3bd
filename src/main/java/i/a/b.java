package i.a;

/**
 * Callbacks taking a Subscription, items of type T, a completion signal, or a Throwable.
 */
public interface b<T> {
    void a(org.reactivestreams.Subscription subscription);

    void a(T item);

    void onComplete();

    void onError(Throwable throwable);
}
