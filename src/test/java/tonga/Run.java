package tonga;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a class's main in a child JVM, as a user runs it, and keeps its exit status and output.
 */
public class Run {
    public final int status;
    public final String out;
    public final String err;

    private Run(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /** Runs {@code java -cp <test class path> args...} in dir. */
    public static Run java(File dir, String... args) throws Exception {
        return java(dir, null, args);
    }

    /** The same, with stdin read from the file in (null: an empty pipe that stays open). */
    public static Run java(File dir, File in, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        File outFile = File.createTempFile("run", ".out");
        File errFile = File.createTempFile("run", ".err");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir)
                .redirectOutput(outFile).redirectError(errFile);
        Process p = (in == null ? pb : pb.redirectInput(in)).start();
        if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Run(p.waitFor(), take(outFile), take(errFile));
    }

    private static String take(File f) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        f.delete();
        return s;
    }
}
