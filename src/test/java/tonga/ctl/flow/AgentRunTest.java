package tonga.ctl.flow;

import static org.junit.jupiter.api.Assertions.*;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/**
 * A server run and a DTonga -client agent, two JVMs on a loopback port.
 */
class AgentRunTest {

    @TempDir File dir;

    @Test
    void agentRunsDeployedApplications() throws Exception {
        int port = Run.freePort();
        write(dir, "srv.ini", "TESTBASE=" + dir + "/tb\nTESTLIST=" + dir + "/tl\n");
        write(dir, "cln.ini", "AGENT_KIND=fast\n");
        write(dir, "tl", "s1/t1 dtonga\n");
        write(dir, "tb/s1/t1/t1.cfg", "deploy a1 app1\nwait completion a1\nv=`getenv a1 MYVAR`\necho \"got $v\"\n"
                + "deploy k1 appk\n/bin/sleep 2\nkillprs k1\nwait completion k1\n"
                + "deploy n1 appn\necho \"deploy status $?\"\n");
        write(dir, "tb/s1/t1/app1.cfg", "app_properties_provider.type = remote\n/bin/echo hello from app\n"
                + "MYVAR=value1\n/bin/sh -c \"exit 3\"\necho \"status $?\"\n");
        write(dir, "tb/s1/t1/appk.cfg", "app_properties_AGENT_KIND = fast\n/bin/sleep 30\necho \"sleep status $?\"\n");
        write(dir, "tb/s1/t1/appn.cfg", "app_properties_os.name = NoSuchOS\n/bin/echo never\n");

        Process srv = Run.start(dir, new File(dir, "srv.out"), "DTonga", "-workdir", dir + "/w", "-inifile",
                dir + "/srv.ini", "-rundir", "r", "-port", "" + port, "-waitclient", "1|60|exit", "-console");
        for (int i = 0; i < 300 && !read(dir, "srv.out").contains("Expecting"); i++)
            Thread.sleep(100);
        Process cln = Run.start(dir, new File(dir, "cln.out"), "DTonga", "-client", "-host", "localhost",
                "-port", "" + port, "-workdir", dir + "/cw", "-inifile", dir + "/cln.ini");
        assertTrue(srv.waitFor(120, TimeUnit.SECONDS) && cln.waitFor(30, TimeUnit.SECONDS));
        srv.destroyForcibly();
        cln.destroyForcibly();

        String out = read(dir, "srv.out");
        assertEquals(0, srv.exitValue(), out);
        has(out, "Client 1 connected.", "TEST PASS: 1;");
        has(read(dir, "cln.out"), "Server closed the connection");
        assertEquals(0, cln.exitValue());

        String res = "w/r/t1/";
        assertEquals("hello from app\nstatus 3\n", read(dir, res + "a1/app1.out"));
        String appk = read(dir, res + "k1/appk.out");
        assertTrue(appk.contains("sleep status ") && !appk.contains("sleep status 0"), appk);
        has(read(dir, res + "t1.out"), "got value1", "deploy status 110");
        has(read(dir, res + "t1.err"), "Can not find resource provider to deploy application \"appn\"");
    }

    @Test
    void noAgentWithinWaitClientTimeout() throws Exception {
        write(dir, "srv.ini", "A=1\n");
        Run r = Run.java(dir, "DTonga", "-workdir", dir + "/w", "-inifile", dir + "/srv.ini",
                "-port", "0", "-waitclient", "1|2|exit", "-console");
        assertEquals(1, r.status);
        assertTrue(r.err.contains("Client connection expectation timeout."), r.out + r.err);
    }
}
