package tonga.util.misc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.write;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test filter expression and the text copy of a test's work files. */
class FileOpsAndFilterTest {
    @TempDir
    Path dir;

    @Test
    void filterWithAnUnclosedGroupMatchesNothing() throws Exception {
        String[] smoke = {"smoke", "slow"};
        assertTrue(new LogicalOps("slow & (smoke | io)").check(smoke, null));
        assertFalse(new LogicalOps("(smoke").check(smoke, null));
        assertFalse(new LogicalOps("slow & (smoke").check(smoke, null));
    }

    @Test
    void textCopyReportsAWriteError() throws Exception {
        File src = write(dir, "a.txt", "line\n".repeat(5000));
        assertThrows(IOException.class, () -> FileOps.copy_writer(src.getPath(), "/dev/full", null, true));
        File small = write(dir, "b.txt", "line\n");
        assertThrows(IOException.class, () -> FileOps.copy_writer(small.getPath(), "/dev/full", null, true));
    }
}
