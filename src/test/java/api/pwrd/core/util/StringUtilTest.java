/*
 * Checks that StringUtil.Join writes every element of int, long, byte, String and Object arrays,
 * with null written as "null", followed by the separator, including after the last element, and
 * gives "" for an empty array.
 */
package api.pwrd.core.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilTest {
    @Test
    public void joinLeavesTheSeparatorAfterEachElement() {
        assertEquals("1,2,", StringUtil.Join(",", new int[]{1, 2}));
        assertEquals("3;4;", StringUtil.Join(";", new long[]{3L, 4L}));
        assertEquals("-1|7|", StringUtil.Join("|", new byte[]{-1, 7}));
        assertEquals("a,null,", StringUtil.Join(",", new String[]{"a", null}));
        assertEquals("1.5 x ", StringUtil.Join(" ", new Object[]{1.5, "x"}));
        assertEquals("", StringUtil.Join(",", new String[0]));
    }
}
