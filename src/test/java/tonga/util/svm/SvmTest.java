package tonga.util.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** The svm statement: a method run in a separate VM, started by DTonga on an ini script. */
class SvmTest {
    @TempDir
    Path dir;

    /** Runs DTonga on the script; returns the init level's output. */
    private String tonga(String script) throws Exception {
        write(dir, "tl", "");
        write(dir, "run.ini", "TESTLIST=" + dir.resolve("tl") + "\n" + script);
        Run r = Run.java(dir.toFile(), "DTonga", "-workdir", dir.resolve("w").toString(),
                "-inifile", dir.resolve("run.ini").toString(), "-port", "0");
        assertEquals(0, r.status, r.out + r.err);
        return read(dir, "w/tonga.output/Tonga.log.out");
    }

    @Test
    void twoCallsThenSvmclose() throws Exception {
        String out = tonga("svm static tonga.lib.echo echo hello world\n"
                + "echo \"echo status $?\"\n"
                + "svm x tonga.util.svm.SvmProbe sum 2 5 > " + dir.resolve("s.out") + " 2> " + dir.resolve("s.err") + "\n"
                + "echo \"sum status $?\"\n"
                + "svmclose\n"
                + "svm static tonga.lib.echo echo again\n");
        has(out, "hello world\necho status 0\nsum 7\nsum status 7\nagain\n");
        assertEquals("sum 7\n", read(dir, "s.out"));
        assertEquals("sum done\n", read(dir, "s.err"));
        assertEquals("sum done\n", read(dir, "w/tonga.output/Tonga.log.err"));
    }

    @Test
    void relaunchAfterTheVmEnds() throws Exception {
        String out = tonga("svm static tonga.util.svm.SvmProbe quit\n/bin/sleep 3\n"
                + "svm x tonga.util.svm.SvmProbe sum 2 5\necho \"sum status $?\"\nsvmclose\n");
        has(out, "sum 7\nsum status 7\n");
        assertTrue(out.split("EXCEPTION").length < 10, out); // one report of the lost link, no spin
    }

    @Test
    void portAndClassPath() throws Exception {
        File cls = dir.resolve("cls").toFile();
        cls.mkdir();
        File src = write(dir, "Greet.java", "public class Greet { public static Integer hi(java.io.PrintWriter o,"
                + " java.io.PrintWriter e, String[] a) { o.println(\"hi \" + a[0]); return 4; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", cls.getPath(), src.getPath()));
        int port = Run.freePort();
        ServerSocket busy = null; // the default port taken: only SVM_VM_PORT can work
        try { busy = new ServerSocket(31801); } catch (Exception taken) { }
        try {
            String out = tonga("SVM_VM_PORT=" + port + "\nSVM_VM_CLASSPATH="
                    + System.getProperty("java.class.path") + File.pathSeparator + cls + "\n"
                    + "svm static Greet hi you\necho \"status $?\"\n");
            has(out, "hi you\nstatus 4\n");
        } finally {
            if (busy != null) busy.close();
        }
    }

    @Test
    void failures() throws Exception {
        String out = tonga("svm static tonga.util.svm.SvmProbe fail me\n"
                + "echo \"fail status $? ${svm.res.obj}\"\n"
                + "svm static tonga.util.svm.Nope run\n"
                + "echo \"missing status $?\"\n");
        has(out, "fail status 6 java.lang.IllegalStateException: no me\nmissing status 7\n");
    }

    @Test
    void interactiveLoopRunsAComponentAndExits() throws Exception {
        Iterator<String> lines = List.of("new", "tonga.lib.echo", "echo", "true", "hello", "nopar", "exit").iterator();
        InputStream stdin = System.in; // one line a read, as typed at a console
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SameVMConnector.initConnector(new File(System.getProperty("java.home"), "bin/java").getPath(),
                System.getProperty("java.class.path"), Run.freePort());
        Thread loop = new Thread(SameVMConnector::constructRequestAndSubmit);
        try {
            System.setIn(new InputStream() {
                public int read() { return -1; }
                public int read(byte[] b, int off, int len) {
                    if (!lines.hasNext()) return -1;
                    byte[] l = (lines.next() + "\n").getBytes();
                    System.arraycopy(l, 0, b, off, l.length);
                    return l.length;
                }
            });
            System.setOut(new PrintStream(out, true));
            loop.start();
            loop.join(60000);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertFalse(loop.isAlive(), out.toString());
        SameVMConnector.getConnector().writeObject(new SVMCtlObject(2));
        has(out.toString(), " is ready\nhello\n", "Cmd: \"exit\"");
    }
}
