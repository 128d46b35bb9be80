package tonga.util.testlist;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A DTonga campaign run in a child JVM: how TestList orders, numbers, expands, filters and sorts tests. */
class TestListRunTest {

    @TempDir
    Path dir;

    private void write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve("W/" + name));
    }

    @Test
    void campaign() throws Exception {
        write("base/sa/sa.cfg", "tlinfo current_suite\necho \"SUITE=$?\"\npost_run:\necho POST\n");
        write("base/sa/t1/t1.cfg", "TEST_STATUS=0\n");
        write("base/sa/t2/t2.cfg", "TEST_STATUS=1\n");
        write("base/sb/t1/t1.cfg", "TEST_STATUS=0\n");
        write("base/ext/sc/t3/t3.cfg", "TEST_STATUS=0\n");
        write("base/suite.map", "# component=offset/suite\ncc=ext/sc\n");
        write("base/jt/a/X.java", "/* @test */ class X {}\n");
        write("base/jt/b/Y.java", "/* @test */ class Y {}\n");
        write("base/jt/b/Z.java", "class Z {}\n");
        write("ini.cfg", "TESTBASE=" + dir.resolve("base") + "\nexport TESTBASE\n");
        write("tl", "sa/t1 dtonga\nsb/t1 dtonga\nsa/t2 dtonga\nsc/t3 dtonga\njt jtreg\nno/t9 dtonga\n");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "DTonga", "-workdir", dir.resolve("W").toString(),
                "-inifile", dir.resolve("ini.cfg").toString(), "-testlist", dir.resolve("tl").toString(),
                "-rundir", "r", "-port", "" + port, "-filter", "!regexp_tn(^Y)")
                .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "run did not end");

        String sum = read("tonga.output/Summary.report");
        // suites gathered in order of first appearance, numbers from 1, the mapped suite found
        for (String s : new String[] {"t1 1/2 1/5 PASS", "t2 2/2 2/5 FAIL", "t1_copy_1 1/1 3/5 PASS",
                "t3 1/1 4/5 PASS", "X.java 1/1 5/5", "TOTAL TESTS IN RUN: 5", "TOTAL TEST IN TESTLIST: 6"})
            assertTrue(sum.contains(s), s + " in\n" + sum);
        // suite number from 0, post-run part run once its last test ended
        assertEquals("SUITE=0\nPOST\n", read("r/sa/sa.out"));
        assertEquals("sa/t1\tdtonga\nsb/t1\tdtonga\nsc/t3\tdtonga\n", read("tonga.output/testlist.pass"));
        assertEquals("sa/t2\tdtonga\n", read("tonga.output/testlist.fail"));
        assertEquals("jt/a/X.java\tjtreg\n", read("tonga.output/testlist.work"));
        assertTrue(read("tonga.output/testlist.error").contains("no/t9\tdtonga"));
        assertFalse(new File(dir.toFile(), "W/r/Y.java").exists());
    }
}
