package renmevan.util;

/**
 * Base64 decoding, handed on to java.util.Base64.
 */
public final class Base64 {
    
    private Base64() {
    }
    
    public static byte[] decode(String s) {
        // The basic decoder rejects line breaks and any character outside the alphabet with
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(s);
    }
}
