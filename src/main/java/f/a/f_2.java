/*
 * Subtype of i.a.b<T> that adds no members of its own.
 */
package f.a;

public interface f_2<T> extends i.a.b<T> {

}
