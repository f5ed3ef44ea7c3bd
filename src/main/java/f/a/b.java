/*
 * Generic callback taking one value of type T through a.
 */
package f.a;

public interface b<T> {

    void a(T value);
}
