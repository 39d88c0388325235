/*
 * Turns byte, int, long, object or string arrays into one string. Each element's text is appended
 * followed by the separator, so any non-empty result ends with the separator.
 */
package api.pwrd.core.util;

public class StringUtil {
    public StringUtil() {
    }

    public static final String Join(String split, byte[] list) {
        StringBuffer buf = new StringBuffer();

        // Bytes are appended as decimal numbers: separator "," with {1, 2} gives "1,2,", and an
        // empty array gives "".
        for(int i = 0; i < list.length; ++i) {
            buf.append(list[i]).append(split);
        }

        return new String(buf);
    }

    public static final String Join(String split, int[] list) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < list.length; ++i) {
            buf.append(list[i]).append(split);
        }

        return new String(buf);
    }

    public static final String Join(String split, long[] list) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < list.length; ++i) {
            buf.append(list[i]).append(split);
        }

        return new String(buf);
    }

    public static final String Join(String split, Object[] list) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < list.length; ++i) {
            // A null element is appended as the text "null", because StringBuffer.append(Object)
            // goes through String.valueOf.
            buf.append(list[i]).append(split);
        }

        return new String(buf);
    }

    public static final String Join(String split, String[] list) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < list.length; ++i) {
            buf.append(list[i]).append(split);
        }

        return new String(buf);
    }
}
