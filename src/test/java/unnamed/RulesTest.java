/*
 * Unit checks of the helpers under the game: decode splits a UTF-8 table into lines, replace swaps
 * placeholders, and InputQueue queues pressed and released phone keys as game codes in order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the game: reading the string tables and word lists, and turning phone keys
 * into the game's own codes.
 */
public class RulesTest {
    @Test
    public void decodeSplitsLinesKeepsBreaksAndStopsAtTheCount() throws Exception {
        // A CRLF ends a line like LF does, a backslash followed by n becomes a real line break,
        // the final LF adds no empty entry, and a count of 0 reads every line.
        byte[] data = "ÉTÉ\r\nONE\\nTWO\nLAST\n".getBytes("UTF-8");
        assertArrayEquals(new String[] {"ÉTÉ", "ONE\nTWO", "LAST"}, ResourceLoader.decode(data, 0));
        assertArrayEquals(new String[] {"ÉTÉ", "ONE\nTWO"}, ResourceLoader.decode(data, 2));
    }

    @Test
    public void replaceChangesEveryOccurrence() {
        assertEquals("v1.0 and v1.0", ResourceLoader.replace("v$V$ and v$V$", "$V$", "1.0"));
        assertEquals("none", ResourceLoader.replace("none", "$V$", "1.0"));
    }

    @Test
    public void phoneKeysBecomeGameCodesInOrder() {
        InputQueue input = new InputQueue();
        int[] phone = {-6, -7, -5, -3, -4, -1, -2, '7'};
        char[] game = {0, 1, 2, 3, 4, 5, 6, '7'};
        for (int code : phone)
            input.press(code);
        // This release comes out last, as game code 2 with kind 1; -50 and '*' map to nothing and
        // are dropped.
        input.release(-5);
        input.press(-50);
        input.press('*');
        for (char expected : game) {
            assertTrue(input.available);
            assertEquals(expected, input.next());
            assertEquals(0, input.kind);
        }
        assertEquals(2, input.next());
        assertEquals(1, input.kind);
        assertFalse("other keys are not queued", input.available);
        input.press('1');
        input.clear();
        assertFalse(input.available);
    }
}
