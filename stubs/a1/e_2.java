/* Stand-in for the obfuscated consent SDK (not served, not rebuilt): an error, a() its code, b() its message. */
package a1;

public class e_2 {

    private final int code;
    private final String message;

    e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
