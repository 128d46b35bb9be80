package tonga.ctl.flow;

import static org.junit.jupiter.api.Assertions.*;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** Starts DTonga and Tonga in a child JVM, as a user does, on a small campaign written here. */
class StartRunTest {

    @TempDir
    Path dir;

    private int rc;

    /** Runs main with args (and a free -port when there are more than one); returns its stdout and stderr. */
    private String run(String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(main));
        cmd.addAll(List.of(args));
        if (args.length > 1) cmd.addAll(List.of("-port", "" + Run.freePort()));
        Run r = Run.java(dir.toFile(), cmd.toArray(new String[0]));
        rc = r.status;
        return r.out + r.err;
    }

    @Test
    void versionAndFailingIni() throws Exception {
        has(run("DTonga", "-version"), "DTonga Subrelease:", "\nBuilt: 20");
        assertEquals(0, rc);
        write(dir, "bad.ini", "if [ 1 = 1 ]; then echo x\n");
        has(run("DTonga", "-workdir", "w", "-inifile", "bad.ini"), "ERROR: ", "ParserException");
        assertNotEquals(0, rc);
        assertFalse(Files.exists(dir.resolve("w/tonga.output/Summary.report")));
    }

    @Test
    void failedShiftSetsStatus() throws Exception {
        write(dir, "sh.ini", "f() {\n  shift 3\n  echo s=$? $1\n  shift x\n  echo x=$?\n}\nf a b\n");
        run("DTonga", "-workdir", "w", "-inifile", "sh.ini");
        has(read(dir, "w/tonga.output/Tonga.log.out"), "s=1 a\n", "x=1\n");
    }

    @Test
    void campaign() throws Exception {
        write(dir, "run.ini", "TESTBASE=${init.ini.dir}/tb\nexport GREETING\n"
              + "N=`expr $N + 2`\nsq() {\n  while [ $N -gt 0 ]; do\n    echo n$N\n    N=`expr $N - 1`\n  done\n}\nsq\n"
              + "for f in a b; do echo item $f; done\nif [ -f ${init.ini.dir} ]; then echo yes; else echo no; fi\n"
              + "mkdir ${init.work.dir}/d\necho x > ${init.work.dir}/d/f\ncat ${init.work.dir}/d/f ${init.work.dir}/none\n"
              + "echo st=$?\nexpr 5 / 0\necho st=$?\neval \"echo ev $GREETING\"\nls ${init.ini.dir}/run.ini\n");
        write(dir, "tl", "s/ok dtonga smoke\ns/ko dtonga smoke\ns/other dtonga slow\nnosuite/t dtonga\n");
        write(dir, "tb/s/s.cfg", "echo suite s ${suite.rel.dir}\npre_test:\necho pre ${test.name}\npost_run:\necho end s\n");
        write(dir, "tb/s/ok/ok.cfg", "echo $GREETING > ${test.work.dir}/o\n[ -s ${test.work.dir}/o ]\n");
        write(dir, "tb/s/ko/ko.cfg", "[ -s ${test.work.dir}/none ]\n");
        String out = run("DTonga", "-workdir", "w", "-inifile", "run.ini", "-testlist", "tl", "-filter", "smoke",
                         "-rundir", "r", "-env", "N=1", "-env", "GREETING=hi");
        assertEquals(0, rc, out);
        has(out, "TEST ok ok 1/2 1/2 PASS", "TEST ko ko 2/2 2/2 FAIL");
        has(read(dir, "w/tonga.output/Tonga.log.out"), "3\nn3\n2\nn2\n1\nn1\n0\nitem a\nitem b\nno\nx\nx\nst=1\nst=2\nev hi\n./run.ini");
        has(read(dir, "w/tonga.output/Tonga.log.err"), "FileNotFoundException");
        has(read(dir, "w/tonga.output/Summary.report"), "TEST PASS: 1; 50% rate", "TOTAL TEST IN TESTLIST: 3");
        has(read(dir, "w/tonga.output/testlist.pass"), "s/ok");
        has(read(dir, "w/tonga.output/testlist.fail") + read(dir, "w/tonga.output/testlist.unexpected"), "s/ko", "s/ko");
        has(read(dir, "w/tonga.output/testlist.error"), "nosuite/t");
        has(read(dir, "w/tonga.output/testlist.filtered"), "s/other");
        has(read(dir, "w/r/ok/ok.out"), "pre ok");
        has(read(dir, "w/r/s/s.out"), "suite s r/s\nend s");
        assertEquals("hi\n", read(dir, "w/r/ok/o"));

        write(dir, "t.ini", "TESTBASE=${init.ini.dir}/tb\n");
        has(run("Tonga", "-workdir", "wt", "-inifile", "t.ini", "-testlist", "tl"),
            "TEST 1/3 1/3 s/ok", "TEST 3/3 3/3 s/other");
        assertEquals(0, rc);
    }
}
