package tonga.util.testlist;

import static org.junit.jupiter.api.Assertions.*;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** A DTonga campaign run in a child JVM: how TestList orders, numbers, expands, filters and sorts tests. */
class TestListRunTest {

    @TempDir
    Path dir;

    @Test
    void campaign() throws Exception {
        write(dir, "base/sa/sa.cfg", "tlinfo current_suite\necho \"SUITE=$?\"\npost_run:\necho POST\n");
        write(dir, "base/sa/t1/t1.cfg", "TEST_STATUS=0\n");
        write(dir, "base/sa/t2/t2.cfg", "TEST_STATUS=1\n");
        write(dir, "base/sb/t1/t1.cfg", "TEST_STATUS=0\n");
        write(dir, "base/ext/sc/t3/t3.cfg", "TEST_STATUS=0\n");
        write(dir, "base/suite.map", "# component=offset/suite\ncc=ext/sc\n");
        write(dir, "base/jt/a/X.java", "/* @test */ class X {}\n");
        write(dir, "base/jt/b/Y.java", "/* @test */ class Y {}\n");
        write(dir, "base/jt/b/Z.java", "class Z {}\n");
        write(dir, "ini.cfg", "TESTBASE=" + dir.resolve("base") + "\nexport TESTBASE\n");
        write(dir, "tl", "sa/t1 dtonga\nsb/t1 dtonga\nsa/t2 dtonga\nsc/t3 dtonga\njt jtreg\nbad dtonga\nno/t9 dtonga\n");

        Process p = Run.start(dir.toFile(), dir.resolve("out").toFile(), "DTonga", "-workdir", dir.resolve("W").toString(),
                "-inifile", dir.resolve("ini.cfg").toString(), "-testlist", dir.resolve("tl").toString(), "-rundir", "r",
                "-port", "" + Run.freePort(), "-filter", "!regexp_tn(^Y)");
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "run did not end");

        // suites gathered in order of first appearance, numbers from 1, the mapped suite found
        has(read(dir, "W/tonga.output/Summary.report"), "t1 1/2 1/5 PASS", "t2 2/2 2/5 FAIL", "t1_copy_1 1/1 3/5 PASS",
                "t3 1/1 4/5 PASS", "X.java 1/1 5/5", "TOTAL TESTS IN RUN: 5", "TOTAL TEST IN TESTLIST: 6");
        // suite number from 0, post-run part run once its last test ended
        assertEquals("SUITE=0\nPOST\n", read(dir, "W/r/sa/sa.out"));
        assertEquals("sa/t1\tdtonga\nsb/t1\tdtonga\nsc/t3\tdtonga\n", read(dir, "W/tonga.output/testlist.pass"));
        assertEquals("sa/t2\tdtonga\n", read(dir, "W/tonga.output/testlist.fail"));
        assertEquals("jt/a/X.java\tjtreg\n", read(dir, "W/tonga.output/testlist.work"));
        has(read(dir, "W/tonga.output/testlist.error"), "Bad test name entry: bad", "no/t9\tdtonga");
        assertFalse(new File(dir.toFile(), "W/r/Y.java").exists());
    }
}
