package tonga.util.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** Arguments of script commands as a DTonga run resolves them: wildcards of native commands, built-ins with no arguments. */
class EnvTableTest {
    @TempDir
    File dir;

    @Test
    void wildcardsAndBuiltinWithoutArguments() throws Exception {
        write(dir, "d/a.txt", "");
        write(dir, "x.txt", "");
        write(dir, "tl", "");
        write(dir, "run.ini", "/bin/echo /tm*\n/bin/echo d/*.txt d/zz*/f.txt d/zz*/*.txt\nmkdir\necho st=$?\n");
        Run r = Run.java(dir, "DTonga", "-workdir", "W", "-inifile", "run.ini", "-testlist", "tl", "-port", "0");
        assertEquals(0, r.status, r.err);
        has(read(dir, "W/tonga.output/Tonga.log.out"), "/tmp\nd/a.txt d/zz*/f.txt d/zz*/*.txt\n", "st=1\n");
    }
}
