/*
 * Checks Args on one array: "-d" before "-p" is a flag, "-p 8080" parses as an int, and both a
 * non-numeric value and a trailing flag give null numbers.
 */
package args;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArgsTest {
    @Test
    public void valuesFlagsAndNumbers() {
        Args args = new Args(new String[]{"-d", "-p", "8080", "-config", "cfg", "-t", "x", "-nt"});
        assertTrue(args.has("d"));
        assertEquals(Integer.valueOf(8080), args.getInt("p"));
        assertEquals("cfg", args.get("config"));
        assertFalse(args.has("v"));
        assertNull(args.getLong("t"));
        assertNull(args.getInt("nt"));
    }
}
