package tonga.ctl.lvl.tlc;

import static org.junit.jupiter.api.Assertions.*;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** The Tonga test types, started as `Tonga -workdir W -inifile I -testlist T` on a test base written here. */
class TongaTypesTest {
    @TempDir Path dir;

    /** A class that prints its text and exits with its status. */
    void java(String f, String cls, String text, int status) throws Exception {
        write(dir, f + "/" + cls + ".java", "public class " + cls + " { public static void main(String[] a) {"
              + " System.out.println(\"" + text + "\"); System.exit(" + status + "); } }");
    }

    /** Two test bases: s1 in tb1, s2 (Hello) in tb2. */
    void base(String iniExtra) throws Exception {
        write(dir, "run.ini", "TESTBASE=${init.ini.dir}/tb1 ${init.ini.dir}/tb2\nJAVA_HOME="
              + System.getProperty("java.home") + "\nPS=:\n" + iniExtra);
        // the suite's post-run takes away what its last test (Script) reads; its post-test part runs after each test
        write(dir, "tb1/s1/s1.cfg", "echo run 42 > ${init.work.dir}/shared\npost_test:\necho ${test.name} >> ${init.work.dir}/posts\n"
              + "post_run:\nrm ${init.work.dir}/shared\n");
        write(dir, "tb2/s2/s2.cfg", "echo suite s2\n");
        java("tb2/s2/Hello", "Hello", "hello", 0);
        write(dir, "tb2/s2/Hello/Hello.pass", "hello\n");
        java("tb1/s1/Wrong", "Wrong", "wrong", 0);
        write(dir, "tb1/s1/Wrong/Wrong.pass", "right\n");
        write(dir, "tb1/s1/Bad/Bad.java", "public class Bad { int x = ; }");
        write(dir, "tb1/s1/Good/Good.java", "public class Good { }");
        java("tb1/s1/Neg", "Neg", "neg", 97);
        write(dir, "tb1/s1/Neg/Neg.cfg", "EXECUTE_CLASS=${test.work.dir}/Neg.java\n");
        java("tb1/s1/Slow", "Slow", "slow", 151);
        write(dir, "tb1/s1/Slow/Slow.cfg", "TEST_TIMEOUT_MEANS=pass\n");
        write(dir, "tb1/s1/Script/Script.cfg", "sleep 2\nTONGA_EXECUTE=cat\nTEST_ARGS=${init.work.dir}/shared\nTONGA_FILTER=sed -e 's/[0-9][0-9]*/N/'\n");
        write(dir, "tb1/s1/Script/Script.pass", "run N\n");
        write(dir, "tl", "s2/Hello compile_and_execute\ns1/Wrong compile_and_execute\ns1/Bad compile_negative\n"
              + "s1/Good compile_negative\ns1/Neg execute_negative\ns1/Slow compile_and_execute\ns1/Script execute_script\n");
    }

    Run tonga(String wd, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("Tonga", "-workdir", wd, "-inifile", "run.ini", "-testlist", "tl", "-rundir", "r"));
        args.addAll(List.of(more));
        args.addAll(List.of("-port", "" + Run.freePort()));
        Run r = Run.java(dir.toFile(), args.toArray(new String[0]));
        assertEquals(0, r.status, r.out + r.err);
        return r;
    }

    static final String[] VERDICTS = {"s2/Hello PASS", "s1/Wrong FAIL", "s1/Bad PASS", "s1/Good FAIL",
        "s1/Neg PASS", "s1/Slow PASS(TIMEOUT)", "s1/Script PASS"};

    @Test
    void verdicts() throws Exception {
        base("");
        has(tonga("w", "-console").out, VERDICTS);
        has(read(dir, "w/r/Wrong/Wrong.diff"), "Gold file=  w/r/Wrong/Wrong.pass", "< right\n---\n> wrong");
        assertEquals("run N\n", read(dir, "w/r/Script/Script.eout.filtered"));
        has(read(dir, "w/tonga.output/Summary.report"), "TEST PASS: 5;", "TEST FAIL: 2;");
        assertEquals("Wrong\nBad\nGood\nNeg\nSlow\nScript\n", read(dir, "w/r/posts"));
    }

    @Test
    void concurrentRunRemovesByStatus() throws Exception {
        base("TEST_CONCURRENCY=3\nTEST_CONCURRENT_PREP=2\nTONGA_REMOVE=PASS\n");
        has(tonga("w", "-console").out, VERDICTS);
        String[] left = new File(dir.toFile(), "w/r").list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"Good", "Wrong", "posts"}, left);
    }

    @Test
    void precompileThenExecuteonly() throws Exception {
        base("TONGA_REMOVE=ALL\n");
        write(dir, "tl", "s2/Hello compile_and_execute\ns1/Wrong compile_and_execute\n");
        has(tonga("p", "-execution", "precompile").out, "s2/Hello PASS", "s1/Wrong PASS");
        assertTrue(Files.exists(dir.resolve("p/r/Wrong/Wrong.class")));
        assertFalse(Files.exists(dir.resolve("p/r/Wrong/Wrong.eout")));
        Files.move(dir.resolve("p/r/Hello"), dir.resolve("p/r/H1"));
        write(dir, "map", "s2/Hello H1\n");
        has(tonga("e", "-execution", "executeonly", "-oldworkdir", dir.resolve("p/r").toString(), "-mapfile", "map").out,
            "s2/Hello PASS", "s1/Wrong FAIL");
    }

    @Test
    void idlAndRmicCommands() throws Exception {
        base("");
        java("tb1/s1/Idl", "Idl", "", 0);
        write(dir, "tb1/s1/Idl/Idl.cfg", "IDLTOJAVA=echo\nIDL_FILE=Idl.idl\n");
        java("tb1/s1/Rmi", "Rmi", "", 0);
        write(dir, "tb1/s1/Rmi/Rmi.cfg", "RMIC=echo\nRMIC_CLASS=Rmi\n");
        write(dir, "tl", "s1/Idl idl_compile_execute\ns1/Rmi rmic_compile_execute\n");
        has(tonga("w").out, "s1/Idl PASS", "s1/Rmi PASS");
        has(read(dir, "w/r/Idl/Idl.out"), "-d w/r/Idl w/r/Idl/Idl.idl\n");
        has(read(dir, "w/r/Rmi/Rmi.out"), "-d w/r/Rmi w/r/Rmi/Rmi\n");
    }
}
