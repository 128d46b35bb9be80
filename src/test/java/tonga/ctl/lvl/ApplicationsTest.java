package tonga.ctl.lvl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;

/** deploy, wait, post, sync, interactive, killprs and getenv in a run, also on an agent; the ApplicationSync demo. */
class ApplicationsTest {
    @TempDir
    File dir;

    /** The command line of SampleApp, less its argument. */
    static final String SAMPLE_APP = new File(System.getProperty("java.home"), "bin/java") + " -cp "
            + System.getProperty("java.class.path") + " tonga.ctl.lvl.SampleApp ";

    @Test
    void applicationSyncDemo() throws Exception {
        File in = write(dir, "in", "hello @SYNC_DATA:ev1@ world and @SYNC_DATA:ev2@ the end of the text\n");
        Run r = Run.java(dir, in, "tonga.external.appsync.ApplicationSync");
        assertEquals(0, r.status);
        has(r.out, "Recieve event: ev1\n", "Recieve event: ev2\n");
        assertEquals("hello  world and  the end of the text\n",
                r.out.replaceAll("Recieve event: \\w+\n", "").replaceAll("Output: \\d+ : \"([^\"]*)\"\n", "$1"));
    }

    @Test
    void applications() throws Exception {
        write(dir, "ini.cfg", "TESTBASE=" + dir + "/base\nexport TESTBASE\n");
        write(dir, "tl", "s/t1 dtonga\ns/t2 dtonga\ns/t3 dtonga\n");
        write(dir, "base/s/t1/app1.cfg", "sync " + SAMPLE_APP + "sync\n");
        write(dir, "base/s/t1/t1.cfg", "deploy a1 app1\nwait a1 registration 10\nwait a1 ready 10\n"
                + "echo \" ready=$?\"\npost a1 go\nwait a1 done-.* 10\necho \" done=$?\"\nwait a1 finish_session\nwait completion a1\n");
        write(dir, "base/s/t2/app2.cfg", "interactive " + SAMPLE_APP + "inter\n");
        write(dir, "base/s/t2/t2.cfg", "deploy a2 app2\nwait a2 registration 10\nwait a2 name. 10\npost a2 bob\n"
                + "wait a2 \"hello [a-z]*\" 10\necho \" hello=$?\"\nwait a2 never 1\necho \"timeout=$?\"\n"
                + "post -e a2 ab\npost a2 cd\nwait a2 \"got [a-z]*\" 10\necho \" got=$?\"\n"
                + "post a2\necho \"post=$?\"\nwait nosuch x 1\necho \"nosuch=$?\"\npost a2 end\nwait a2 finish_session\nwait completion a2\n");
        write(dir, "base/s/t3/app3.cfg", "MYVAR=fromapp\nsync " + SAMPLE_APP + "sleep\n");
        write(dir, "base/s/t3/t3.cfg", "deploy a3 app3\nwait a3 registration 10\nwait a3 up 10\n"
                + "X=`getenv a3 MYVAR`\necho \"getenv=$? X=$X\"\nkillprs a3\necho \"kill=$?\"\nwait completion a3\n");
        Run r = Run.java(dir, "DTonga", "-workdir", dir + "/W", "-inifile", "ini.cfg", "-testlist", "tl",
                "-rundir", "r", "-port", "0");
        has(r.out, "TEST t1 t1 1/3 1/3 PASS", "TEST t2 t2 2/3 2/3 PASS", "TEST t3 t3 3/3 3/3 FAIL");
        has(read(dir, "W/r/t1/t1.out"), "ready ready=0", "done-go done=0");
        assertEquals("app got go", read(dir, "W/r/t1/a1/app1.out").trim());
        has(read(dir, "W/r/t2/t2.out"), "name?Event", "\nhello bob hello=0",
                "timeout=102", "got abcd got=0", "post=0", "nosuch=104");
        has(read(dir, "W/r/t3/t3.out"), "getenv=0 X=fromapp", "kill=0");
        has(read(dir, "W/r/t3/t3.log"), "# Application: a3; exit status: 143");
        // finish_session sends no pattern: no NullPointerException
        assertTrue(!read(dir, "W/tonga.output/Tonga.log.err").contains("NullPointer"), read(dir, "W/tonga.output/Tonga.log.err"));
    }

    @Test
    void syncEventCutByARead() throws Exception {
        write(dir, "ini.cfg", "TESTBASE=" + dir + "/base\nexport TESTBASE\n");
        write(dir, "tl", "s/t4 dtonga\n");
        write(dir, "base/s/t4/app4.cfg", "sync " + SAMPLE_APP + "split\n");
        write(dir, "base/s/t4/t4.cfg", "deploy a4 app4\nwait a4 registration 10\nwait a4 b 5\necho \" b=$?\"\n"
                + "post a4 end\nwait completion a4\n");
        Run.java(dir, "DTonga", "-workdir", dir + "/W", "-inifile", "ini.cfg", "-testlist", "tl", "-rundir", "r", "-port", "0");
        has(read(dir, "W/r/t4/t4.out"), "b b=0");
    }

    @Test
    void syncAndInteractiveOnAnAgent() throws Exception {
        String app = "app_properties_provider.type = remote\n%s " + SAMPLE_APP + "%s\n";
        write(dir, "srv.ini", "TESTBASE=" + dir + "/base\n");
        write(dir, "cln.ini", "A=1\n");
        write(dir, "tl", "s/t1 dtonga\n");
        write(dir, "base/s/t1/app1.cfg", String.format(app, "sync", "sync"));
        write(dir, "base/s/t1/app2.cfg", String.format(app, "interactive", "inter"));
        write(dir, "base/s/t1/t1.cfg", "deploy a1 app1\nwait a1 registration 20\nwait a1 ready 10\npost a1 go\n"
                + "wait a1 done-.* 10\necho \" done=$?\"\nwait a1 finish_session\necho \"fin=$?\"\n"
                + "deploy a2 app2\nwait a2 registration 20\nwait a2 name. 10\npost a2 bob\nwait a2 \"hello [a-z]*\" 10\n"
                + "echo \" hello=$?\"\npost -e a2 ab\npost a2 cd\nwait a2 \"got [a-z]*\" 10\necho \" got=$?\"\n"
                + "post a2 end\nwait completion all\n");
        int port = Run.freePort();
        Process srv = Run.start(dir, new File(dir, "srv.out"), "DTonga", "-workdir", dir + "/W", "-inifile", "srv.ini",
                "-testlist", "tl", "-rundir", "r", "-port", "" + port, "-waitclient", "1|60|exit");
        Thread.sleep(2000);
        Run cln = Run.java(dir, "DTonga", "-client", "-host", "localhost", "-port", "" + port,
                "-workdir", dir + "/cw", "-inifile", "cln.ini");
        assertTrue(srv.waitFor(60, TimeUnit.SECONDS), read(dir, "srv.out"));
        assertTrue(read(dir, "srv.out").contains("TEST PASS: 1;"), read(dir, "srv.out") + cln.out + cln.err);
        has(read(dir, "W/r/t1/t1.out"), "done-go done=0", "fin=0", "\nhello bob hello=0", "got abcd got=0");
    }
}
