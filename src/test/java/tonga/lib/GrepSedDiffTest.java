package tonga.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static tonga.Run.write;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** grep, sed and diff as the harness calls built-ins: (out, err, args), output and status. */
class GrepSedDiffTest {
    @TempDir Path dir;
    StringWriter out;

    int run(String cmd, String... args) {
        out = new StringWriter();
        PrintWriter o = new PrintWriter(out), e = new PrintWriter(new StringWriter());
        Integer rc = cmd.equals("grep") ? grep.grep(o, e, args)
                : cmd.equals("sed") ? sed.sed(o, e, args) : diff.diff(o, e, args);
        o.flush();
        return rc.intValue();
    }

    @Test
    void grepSelectsLines() throws Exception {
        String a = write(dir, "a", "apple pie\nBanana split\npineapple\n").getPath();
        String b = write(dir, "b", "one Apple\ntwo\n").getPath();
        assertEquals(0, run("grep", "-in", "APPLE", a, b));
        assertEquals(a + ":1 apple pie\n" + a + ":3 pineapple\n" + b + ":1 one Apple\n", out.toString());
        assertEquals(0, run("grep", "-w", "apple", a));
        assertEquals("apple pie\n", out.toString());
        assertEquals(1, run("grep", "-x", "pine", a));
        assertEquals(0, run("grep", "-c", "-v", "^[[:lower:]]\\{2\\}", a));
        assertEquals("1\n", out.toString());
        assertEquals(2, run("grep", "two", b, dir.resolve("missing").toString()));
        assertEquals(b + ":two\n", out.toString());
    }

    @Test
    void sedEditsLines() throws Exception {
        String in = write(dir, "in", "ab\ncd\n").getPath(), script = write(dir, "s", "1h\n2x\n").getPath();
        // the hold space outlives a cycle; an empty match moves on instead of looping
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertEquals(0, run("sed", "-f", script, "-e", "s/x*/-/g", in)));
        assertEquals("-a-b-\n-a-b-\n", out.toString());
        assertEquals(0, run("sed", "/c/s/\\(d\\)$/[/g", in));
        assertEquals("ab\nc[\n", out.toString());
        assertEquals(1, run("sed", "p", dir.resolve("missing").toString()));
    }

    @Test
    void sedEndsCyclesAndRangesRight() throws Exception {
        String in = write(dir, "in", "a\nb\nc\n").getPath();
        // D on a single line reads the next one instead of printing blank lines forever
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertEquals(0, run("sed", "D", in)));
        assertEquals("", out.toString());
        assertEquals(0, run("sed", "-e", "$c\\", "-e", "new", in));
        assertEquals("a\nb\nnew\n", out.toString());
        assertEquals(0, run("sed", "-e", "/b/{", "-e", "d", "-e", "}", in));
        assertEquals("a\nc\n", out.toString());
        assertEquals(0, run("sed", "1,2!d", in));
        assertEquals("a\nb\n", out.toString());
    }

    @Test
    void diffComparesFiles() throws Exception {
        String g = write(dir, "g", "a\nb\nc\nd\ne\n").getPath(), o = write(dir, "o", "x\na\nB\nc\ne\nf\n").getPath();
        assertEquals(0, run("diff", g, g));
        assertEquals("", out.toString());
        assertEquals(1, run("diff", g, o));
        assertEquals("======< Gold file=  " + g + "\n======> Output file=" + o + "\n"
                + "0a1\n> x\n2c3\n< b\n---\n> B\n4d4\n< d\n5a6\n> f\n", out.toString());
        assertEquals(2, run("diff", g));
        assertEquals(3, run("diff", g, dir.resolve("missing").toString()));
    }
}
