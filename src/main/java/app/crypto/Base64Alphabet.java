package app.crypto;

/**
 * The standard Base64 alphabet (RFC 4648): A-Z, a-z, 0-9, '+', '/'.
 */
public final class Base64Alphabet {

    public static final char[] CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64Alphabet() {
    }
}
