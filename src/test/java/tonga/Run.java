package tonga;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a class's main in a child JVM, as a user runs it, and keeps its exit status and output;
 * and the few file and text helpers the tests share.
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
        File outFile = File.createTempFile("run", ".out");
        File errFile = File.createTempFile("run", ".err");
        ProcessBuilder pb = new ProcessBuilder(command(args)).directory(dir)
                .redirectOutput(outFile).redirectError(errFile);
        Process p = (in == null ? pb : pb.redirectInput(in)).start();
        if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Run(p.waitFor(), take(outFile), take(errFile));
    }

    /** Starts {@code java -cp <test class path> args...} in dir and returns at once; stdout and stderr go to log. */
    public static Process start(File dir, File log, String... args) throws Exception {
        return new ProcessBuilder(command(args)).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
    }

    private static List<String> command(String... args) {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private static String take(File f) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        f.delete();
        return s;
    }

    /** A loopback port that was free a moment ago. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Writes text to the file name under dir, making its parent directories; returns the file. */
    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    public static File write(Path dir, String name, String text) throws IOException {
        return write(dir.toFile(), name, text);
    }

    /** The text of the file name under dir. */
    public static String read(File dir, String name) throws IOException {
        return Files.readString(new File(dir, name).toPath());
    }

    public static String read(Path dir, String name) throws IOException {
        return read(dir.toFile(), name);
    }

    /** Asserts that text contains each of the parts. */
    public static void has(String text, String... parts) {
        for (String s : parts) assertTrue(text.contains(s), "missing <" + s + "> in\n" + text);
    }
}
