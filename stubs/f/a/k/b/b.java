// Stand-in: RxJava 2's ObjectHelper.requireNonNull under the shortened name that f/a/g_2.java uses.
package f.a.k.b;

public final class b {
    public static <T> T a(T object, String message) {
        return java.util.Objects.requireNonNull(object, message);
    }
}
