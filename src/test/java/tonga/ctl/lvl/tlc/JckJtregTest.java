package tonga.ctl.lvl.tlc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** jck and jtreg tests run by the program (Tonga in a child JVM) on a small test base, and the readers' mains. */
class JckJtregTest {
    @TempDir
    File dir;

    private static final String JCK_TABLE = "<table class=\"TestDescription\"><tr><td>source</td><td>Pos.java</td></tr>"
        + "<tr><td>executeClass</td><td>Pos</td></tr><tr><td>keywords</td><td>runtime positive</td></tr>"
        + "<tr><td>executeArgs</td><td>%s</td></tr></table>\n";

    /** A suite part that runs after each test and must not change its verdict. */
    private static final String POST_TEST = "post_test:\necho ${test.name} >> ${init.work.dir}/posts\n";

    private void writeBase() throws Exception {
        write(dir, "base/jcks/jcks.cfg", POST_TEST);
        write(dir, "base/jcks/rt/Pos.html", "<html><body><a name=\"ok\">ok</a>\n" + String.format(JCK_TABLE, "one two")
             + "<a name=\"bad\">bad</a>\n" + String.format(JCK_TABLE, "one") + "</body></html>\n");
        // the runtime test's classes come precompiled, on CLASSPATH
        File pos = write(dir, "base/jcks/rt/Pos.java",
             "public class Pos { public static void main(String[] a) { System.exit(a.length == 2 ? 95 : 97); } }\n");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "/classes", pos.getPath());
        write(dir, "base/jcks/cn/Neg.html", "<html><body><table class=\"TestDescription\"><tr><td>source</td><td>Neg.java</td></tr>"
             + "<tr><td>keywords</td><td>compiler negative</td></tr></table></body></html>\n");
        write(dir, "base/jcks/cn/Neg.java", "public class Neg { int x = ; }\n");
        write(dir, "base/jcks/cn/Compiles.html", "<html><body><table class=\"TestDescription\"><tr><td>source</td><td>Compiles.java</td></tr>"
             + "<tr><td>keywords</td><td>compiler negative</td></tr></table></body></html>\n");
        write(dir, "base/jcks/cn/Compiles.java", "public class Compiles { }\n");
        write(dir, "base/jts/jts.cfg", POST_TEST);
        write(dir, "base/jts/g/Hello.java", "/* @test\n * @run main Hello a b\n */\n"
             + "public class Hello { public static void main(String[] a) { if (a.length != 2) System.exit(1); } }\n");
        write(dir, "base/jts/g/Throws.java", "/* @test\n * @run main Throws\n */\n"
             + "public class Throws { public static void main(String[] a) { throw new RuntimeException(); } }\n");
        write(dir, "base/jts/g/sub/run.sh", "#!/bin/sh\n# @test\n# @run shell run.sh x\n[ \"$1\" = x ]\n");
        write(dir, "base/jts/g/sub/NoTest.java", "class NoTest {}\n");
        write(dir, "base/jts/ap/Ap.java", "/* @test\n * @run applet Ap.html\n */\npublic class Ap { public void init() { } }\n");
        write(dir, "base/jts/ap/Ap.html", "<html><body><applet code=\"Ap.class\" width=10 height=10>\n"
             + "<param name=a value=1><param name=b value=2></applet></body></html>\n");
        write(dir, "run.ini", "TESTBASE=" + dir + "/base\nJAVA_HOME=" + System.getProperty("java.home")
             + "\nSHELL=/bin/sh\nCLASSPATH=" + System.getProperty("java.class.path") + ":" + dir + "/classes\n");
    }

    private String tonga(String testlist, String... opts) throws Exception {
        writeBase();
        write(dir, "tl", testlist);
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("Tonga", "-workdir", dir + "/w",
            "-inifile", dir + "/run.ini", "-testlist", dir + "/tl", "-console", "-port", "0", "-rundir", "r"));
        args.addAll(java.util.List.of(opts));
        return Run.java(dir, args.toArray(new String[0])).out;
    }

    @Test
    void jckTestsPassAndFail() throws Exception {
        String out = tonga("jcks/rt/Pos.html#ok jck\njcks/rt/Pos.html#bad jck\njcks/cn/Neg.html jck\njcks/cn/Compiles.html jck\n");
        has(out, "jcks/rt/Pos.html#ok PASS", "jcks/rt/Pos.html#bad FAIL", "jcks/cn/Neg.html PASS", "jcks/cn/Compiles.html FAIL");
        has(read(dir, "w/r/posts"), "Pos.html\nPos.html\nNeg.html\nCompiles.html\n");
    }

    @Test
    void jtregDirectoryEntryRunsMainShellAndAppletSteps() throws Exception {
        String out = tonga("jts/g jtreg\njts/ap/Ap.java jtreg\n");
        has(out, "jts/g/Hello.java PASS", "jts/g/Throws.java FAIL", "jts/g/sub/run.sh PASS", "jts/ap/Ap.java PASS",
            "TOTAL TEST IN TESTLIST: 4");
        has(read(dir, "w/r/posts"), "Hello.java\n", "Throws.java\n", "run.sh\n", "Ap.java\n");
        // executeonly runs the classes of the earlier run (kept as r.old): one test.classes, the old one
        assertTrue(new File(dir, "w/r").renameTo(new File(dir, "w/r.old")));
        out = tonga("jts/g/Hello.java jtreg\n", "-execution", "executeonly", "-oldworkdir", dir + "/w/r.old",
                    "-mapfile", dir + "/w/tonga.output/testlist.map");
        has(out, "jts/g/Hello.java PASS");
        has(read(dir, "w/r/Hello.java/Hello.java.log"), "-Dtest.classes=" + dir + "/w/r.old/Hello.java com.sun");
    }

    @Test
    void jtregContinuedRunLinesAndAnnotateWithoutValue() throws Exception {
        write(dir, "base/jts/c/Cont.java", "/* @test\n * @run main Cont a\n *      b\n */\n"
             + "public class Cont { public static void main(String[] a) { if (a.length != 2) System.exit(1); } }\n");
        write(dir, "base/jts/c/Cont.cfg", "echo annotate TEST\n");
        write(dir, "base/jts/c/run.sh", "#!/bin/sh\n# @test\n# @run shell run.sh\n#   x\n[ \"$1\" = x ]\n");
        has(tonga("jts/c jtreg\n"), "jts/c/Cont.java PASS", "jts/c/run.sh PASS", "TEST PASS: 2;");
    }

    @Test
    void globalsuiteDirectoryEntryRunsItsFilesAsSingleFileEntries() throws Exception {
        has(tonga("jts/g globalsuite\n"), "jts/g/Hello.java PASS", "jts/g/sub/run.sh PASS", "TEST INCOMPLETE: 0;");
        has(read(dir, "w/r/Hello.java/Hello.java.log"), "TEST_DEST_DIR=Hello.java");
    }

    @Test
    void readersPrintWhatTheyRead() throws Exception {
        writeBase();
        String out = Run.java(dir, "tonga.ctl.lvl.tlc.JckTestDescription", "base/jcks/rt/Pos.html#bad").out;
        has(out, "executeArgs = \" one\"", "keywords = \"66\"");
        out = Run.java(dir, "tonga.ctl.lvl.tlc.JtregTestDescription", "base/jts/g/sub/run.sh").out;
        has(out, "step = \"shell run.sh x\"");
        out = Run.java(dir, "tonga.util.testlist.TLIVerifier_jtreg", dir + "/base/jts", dir + "/base").out;
        assertTrue(out.contains("Selected test: jts/g/sub/run.sh") && !out.contains("NoTest"), out);
        out = Run.java(dir, "tonga.util.testlist.TLIVerifier_globalsuite", dir + "/base/jts/ap", dir + "/base").out;
        has(out, "Selected test: jts/ap/Ap.java");
    }
}
