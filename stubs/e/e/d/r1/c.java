// Stand-in: ironSource's logger.IronSourceError (not served) under the shortened name the ads code calls.
package e.e.d.r1;

public class c {
    private final int code;
    private final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** getErrorCode */
    public int a() {
        return code;
    }

    /** getErrorMessage */
    public String b() {
        return message;
    }
}
