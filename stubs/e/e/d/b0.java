// Stand-in: ironSource's ISBannerSize (not served) under the shortened name the ads code calls.
package e.e.d;

public final class b0 {
    /** The one size constant the code uses. */
    public static final b0 d = new b0();

    private b0() {
    }
}
