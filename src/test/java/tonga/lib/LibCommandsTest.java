package tonga.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** The standalone built-in commands, run as {@code java tonga.lib.<name> args}. */
class LibCommandsTest {
    @TempDir
    File dir;

    @Test
    void catPrintsEachFileAndFailsOnAMissingOne() throws Exception {
        write(dir, "a", "one\n");
        write(dir, "b", "two\n");
        Run r = Run.java(dir, "tonga.lib.cat", "a", "missing", "b");
        assertEquals("one\ntwo\n", r.out);
        has(r.err, "missing");
        assertEquals(1, r.status);
    }

    @Test
    void echoJoinsItsArguments() throws Exception {
        Run r = Run.java(dir, "tonga.lib.echo", "x", "y");
        assertEquals("x y" + System.lineSeparator(), r.out);
        assertEquals(0, r.status);
    }

    @Test
    void cpCopiesAndReportsAMissingSource() throws Exception {
        write(dir, "a", "data");
        assertEquals(0, Run.java(dir, "tonga.lib.cp", "a", "b").status);
        assertEquals("data", read(dir, "b"));
        Run r = Run.java(dir, "tonga.lib.cp", "missing", "c");
        assertEquals(1, r.status);
        has(r.err, "missing");
        // a directory without -R is reported and skipped
        write(dir, "tree/f", "x");
        new File(dir, "dest").mkdir();
        assertEquals(1, Run.java(dir, "tonga.lib.cp", "tree", "a", "dest").status);
        assertFalse(new File(dir, "dest/tree").exists());
        assertEquals("data", read(dir, "dest/a"));
    }

    @Test
    void mkdirMvAndRm() throws Exception {
        write(dir, "a", "data");
        assertEquals(0, Run.java(dir, "tonga.lib.mkdir", "-p", "d/e", "f").status);
        assertTrue(new File(dir, "d/e").isDirectory() && new File(dir, "f").isDirectory());
        assertEquals(1, Run.java(dir, "tonga.lib.mkdir", "a/x").status);

        assertEquals(0, Run.java(dir, "tonga.lib.mv", "a", "d/e").status);
        assertTrue(new File(dir, "d/e/a").isFile() && !new File(dir, "a").exists());
        assertEquals(1, Run.java(dir, "tonga.lib.mv", "missing", "f").status);

        Run r = Run.java(dir, "tonga.lib.rm", "-r", "d", "f", "missing");
        assertEquals(1, r.status);
        has(r.err, "missing");
        assertFalse(new File(dir, "d").exists() || new File(dir, "f").exists());
    }

    @Test
    void mvAndCpOntoItselfKeepTheFile() throws Exception {
        write(dir, "a", "data");
        assertEquals(1, Run.java(dir, "tonga.lib.mv", "a", ".").status);
        assertEquals(1, Run.java(dir, "tonga.lib.cp", "a", "a").status);
        assertEquals("data", read(dir, "a"));
    }

    @Test
    void exprPrintsTheValueAndItsStatus() throws Exception {
        Run r = Run.java(dir, "tonga.lib.expr", "(", "1", "+", "2", ")", "*", "3");
        assertEquals("9", r.out.trim());
        assertEquals(0, r.status);
        assertEquals(1, Run.java(dir, "tonga.lib.expr", "3", "&", "0").status);
    }

    @Test
    void exprFailsOnABadRightOperandOrAZeroDivisor() {
        String[][] bad = {{"6", "/", "0"}, {"7", "%", "0"}, {"1", "+"}, {"1", "+", "x"}, {"5", "=", "x"}};
        for (String[] args : bad) {
            java.io.StringWriter sw = new java.io.StringWriter();
            assertEquals(2, new expr().expr(new java.io.PrintWriter(sw, true), args), String.join(" ", args));
            assertEquals("", sw.toString());
        }
    }

    @Test
    void testChecksFilesAndStrings() throws Exception {
        write(dir, "a", "x");
        new File(dir, "d").mkdir();
        assertEquals(0, Run.java(dir, "tonga.lib.test", "-f", "a", "-a", "-d", "d").status);
        assertEquals(1, Run.java(dir, "tonga.lib.test", "-f", "d").status);
        assertEquals(1, Run.java(dir, "tonga.lib.test", "-x", "a").status);
        assertEquals(0, Run.java(dir, "tonga.lib.test", "abc", "=", "abc").status);
        assertEquals(1, Run.java(dir, "tonga.lib.test", "-f", "missing").status);
        assertEquals(1, Run.java(dir, "tonga.lib.test", "x", "-o", "(", "a").status);
    }
}
