package tonga.ctl.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/**
 * A server run and a DTonga -client agent, two JVMs on a loopback port.
 */
class AgentRunTest {

    @TempDir File dir;

    private void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    private Process start(String log, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "DTonga";
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, log)).start();
    }

    @Test
    void agentRunsDeployedApplications() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        write("srv.ini", "TESTBASE=" + dir + "/tb\nTESTLIST=" + dir + "/tl\n");
        write("cln.ini", "AGENT_KIND=fast\n");
        write("tl", "s1/t1 dtonga\n");
        write("tb/s1/t1/t1.cfg", "deploy a1 app1\nwait completion a1\nv=`getenv a1 MYVAR`\necho \"got $v\"\n"
                + "deploy k1 appk\n/bin/sleep 2\nkillprs k1\nwait completion k1\n"
                + "deploy n1 appn\necho \"deploy status $?\"\n");
        write("tb/s1/t1/app1.cfg", "app_properties_provider.type = remote\n/bin/echo hello from app\n"
                + "MYVAR=value1\n/bin/sh -c \"exit 3\"\necho \"status $?\"\n");
        write("tb/s1/t1/appk.cfg", "app_properties_AGENT_KIND = fast\n/bin/sleep 30\necho \"sleep status $?\"\n");
        write("tb/s1/t1/appn.cfg", "app_properties_os.name = NoSuchOS\n/bin/echo never\n");

        Process srv = start("srv.out", "-workdir", dir + "/w", "-inifile", dir + "/srv.ini", "-rundir", "r",
                "-port", "" + port, "-waitclient", "1|60|exit", "-console");
        for (int i = 0; i < 300 && !read("srv.out").contains("Expecting"); i++)
            Thread.sleep(100);
        Process cln = start("cln.out", "-client", "-host", "localhost", "-port", "" + port,
                "-workdir", dir + "/cw", "-inifile", dir + "/cln.ini");
        assertTrue(srv.waitFor(120, TimeUnit.SECONDS) && cln.waitFor(30, TimeUnit.SECONDS));
        srv.destroyForcibly();
        cln.destroyForcibly();

        String out = read("srv.out");
        assertEquals(0, srv.exitValue(), out);
        assertTrue(out.contains("Client 1 connected.") && out.contains("TEST PASS: 1;"), out);
        assertTrue(read("cln.out").contains("Server closed the connection"), read("cln.out"));
        assertEquals(0, cln.exitValue());

        String res = "w/r/t1/";
        assertEquals("hello from app\nstatus 3\n", read(res + "a1/app1.out"));
        String appk = read(res + "k1/appk.out");
        assertTrue(appk.contains("sleep status ") && !appk.contains("sleep status 0"), appk);
        String t1 = read(res + "t1.out");
        assertTrue(t1.contains("got value1") && t1.contains("deploy status 110"), t1);
        assertTrue(read(res + "t1.err").contains("Can not find resource provider to deploy application \"appn\""));
    }

    @Test
    void noAgentWithinWaitClientTimeout() throws Exception {
        write("srv.ini", "A=1\n");
        Run r = Run.java(dir, "DTonga", "-workdir", dir + "/w", "-inifile", dir + "/srv.ini",
                "-port", "0", "-waitclient", "1|2|exit", "-console");
        assertEquals(1, r.status);
        assertTrue(r.err.contains("Client connection expectation timeout."), r.out + r.err);
    }
}
