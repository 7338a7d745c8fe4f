package util;

/**
 * The server data are kept hidden in this code; decode hands back what it is given.
 */
public final class StringHelper {
    public static String decode(String value) throws Exception {
        return value;
    }
}
