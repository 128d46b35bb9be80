package tonga.ctl.lvl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** deploy, wait, post, sync, interactive, killprs and getenv in a run, also on an agent; the ApplicationSync demo. */
class ApplicationsTest {
    @TempDir
    File dir;

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    @Test
    void applicationSyncDemo() throws Exception {
        File in = write("in", "hello @SYNC_DATA:ev1@ world and @SYNC_DATA:ev2@ the end of the text\n");
        Run r = Run.java(dir, in, "tonga.external.appsync.ApplicationSync");
        assertEquals(0, r.status);
        assertTrue(r.out.contains("Recieve event: ev1\n") && r.out.contains("Recieve event: ev2\n"), r.out);
        assertEquals("hello  world and  the end of the text\n",
                r.out.replaceAll("Recieve event: \\w+\n", "").replaceAll("Output: \\d+ : \"([^\"]*)\"\n", "$1"));
    }

    @Test
    void applications() throws Exception {
        String app = new File(System.getProperty("java.home"), "bin/java") + " -cp "
                + System.getProperty("java.class.path") + " tonga.ctl.lvl.SampleApp ";
        write("ini.cfg", "TESTBASE=" + dir + "/base\nexport TESTBASE\n");
        write("tl", "s/t1 dtonga\ns/t2 dtonga\ns/t3 dtonga\n");
        write("base/s/t1/app1.cfg", "sync " + app + "sync\n");
        write("base/s/t1/t1.cfg", "deploy a1 app1\nwait a1 registration 10\nwait a1 ready 10\n"
                + "echo \" ready=$?\"\npost a1 go\nwait a1 done-.* 10\necho \" done=$?\"\nwait completion a1\n");
        write("base/s/t2/app2.cfg", "interactive " + app + "inter\n");
        write("base/s/t2/t2.cfg", "deploy a2 app2\nwait a2 registration 10\nwait a2 name. 10\npost a2 bob\n"
                + "wait a2 \"hello [a-z]*\" 10\necho \" hello=$?\"\nwait a2 never 1\necho \"timeout=$?\"\n"
                + "post -e a2 ab\npost a2 cd\nwait a2 \"got [a-z]*\" 10\necho \" got=$?\"\n"
                + "post a2\necho \"post=$?\"\nwait nosuch x 1\necho \"nosuch=$?\"\npost a2 end\nwait completion a2\n");
        write("base/s/t3/app3.cfg", "MYVAR=fromapp\nsync " + app + "sleep\n");
        write("base/s/t3/t3.cfg", "deploy a3 app3\nwait a3 registration 10\nwait a3 up 10\n"
                + "X=`getenv a3 MYVAR`\necho \"getenv=$? X=$X\"\nkillprs a3\necho \"kill=$?\"\nwait completion a3\n");
        Run r = Run.java(dir, "DTonga", "-workdir", dir + "/W", "-inifile", "ini.cfg", "-testlist", "tl",
                "-rundir", "r", "-port", "0");
        assertTrue(r.out.contains("TEST t1 t1 1/3 1/3 PASS") && r.out.contains("TEST t2 t2 2/3 2/3 PASS")
                && r.out.contains("TEST t3 t3 3/3 3/3 FAIL"), r.out);
        String t1 = read("W/r/t1/t1.out");
        assertTrue(t1.contains("ready ready=0") && t1.contains("done-go done=0"), t1);
        assertEquals("app got go", read("W/r/t1/a1/app1.out").trim());
        String t2 = read("W/r/t2/t2.out");
        assertTrue(t2.contains("name?Event") && t2.contains("\nhello bob hello=0"), t2);
        assertTrue(t2.contains("timeout=102") && t2.contains("got abcd got=0") && t2.contains("post=0")
                && t2.contains("nosuch=104"), t2);
        String t3 = read("W/r/t3/t3.out");
        assertTrue(t3.contains("getenv=0 X=fromapp") && t3.contains("kill=0"), t3);
        assertTrue(read("W/r/t3/t3.log").contains("# Application: a3; exit status: 143"));
    }

    @Test
    void syncAndInteractiveOnAnAgent() throws Exception {
        String app = "app_properties_provider.type = remote\n%s " + new File(System.getProperty("java.home"), "bin/java")
                + " -cp " + System.getProperty("java.class.path") + " tonga.ctl.lvl.SampleApp %s\n";
        write("srv.ini", "TESTBASE=" + dir + "/base\n");
        write("cln.ini", "A=1\n");
        write("tl", "s/t1 dtonga\n");
        write("base/s/t1/app1.cfg", String.format(app, "sync", "sync"));
        write("base/s/t1/app2.cfg", String.format(app, "interactive", "inter"));
        write("base/s/t1/t1.cfg", "deploy a1 app1\nwait a1 registration 20\nwait a1 ready 10\npost a1 go\n"
                + "wait a1 done-.* 10\necho \" done=$?\"\nwait a1 finish_session\necho \"fin=$?\"\n"
                + "deploy a2 app2\nwait a2 registration 20\nwait a2 name. 10\npost a2 bob\nwait a2 \"hello [a-z]*\" 10\n"
                + "echo \" hello=$?\"\npost -e a2 ab\npost a2 cd\nwait a2 \"got [a-z]*\" 10\necho \" got=$?\"\n"
                + "post a2 end\nwait completion all\n");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath(), cp = System.getProperty("java.class.path");
        Process srv = new ProcessBuilder(java, "-cp", cp, "DTonga", "-workdir", dir + "/W", "-inifile", "srv.ini",
                "-testlist", "tl", "-rundir", "r", "-port", "" + port, "-waitclient", "1|60|exit")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "srv.out")).start();
        Thread.sleep(2000);
        Run cln = Run.java(dir, "DTonga", "-client", "-host", "localhost", "-port", "" + port,
                "-workdir", dir + "/cw", "-inifile", "cln.ini");
        assertTrue(srv.waitFor(60, TimeUnit.SECONDS), read("srv.out"));
        assertTrue(read("srv.out").contains("TEST PASS: 1;"), read("srv.out") + cln.out + cln.err);
        String t1 = read("W/r/t1/t1.out");
        assertTrue(t1.contains("done-go done=0") && t1.contains("fin=0") && t1.contains("\nhello bob hello=0")
                && t1.contains("got abcd got=0"), t1);
    }
}
