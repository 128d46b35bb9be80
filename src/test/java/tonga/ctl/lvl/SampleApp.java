package tonga.ctl.lvl;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tonga.external.appsync.ApplicationSync;

/** The application ApplicationsTest deploys: "sync", "inter", "split" or "sleep". */
public class SampleApp {
    static String got;

    public static void main(String[] a) throws Exception {
        if (a[0].equals("sync")) {
            ApplicationSync as = ApplicationSync.initApplicationSync(e -> {
                synchronized (SampleApp.class) { got = e; SampleApp.class.notifyAll(); }
            });
            as.start();
            as.postEvent("ready");
            synchronized (SampleApp.class) { while (got == null) SampleApp.class.wait(); }
            System.out.println("app got " + got);
            as.postEvent("done-" + got);
        } else if (a[0].equals("inter")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("name?");
            System.out.println("hello " + in.readLine());
            System.out.println("line?");
            System.out.println("got " + in.readLine());
            in.readLine(); // ends on one more line: a session end right after the output may win over the wait
        } else if (a[0].equals("split")) {
            System.out.print("@SYNC_DATA:a@@SYNC_DA"); // the second marker is cut between two reads
            System.out.flush();
            Thread.sleep(1000);
            System.out.println("TA:b@");
            System.in.read(); // "post a4 end" writes its marker with no newline
        } else {
            System.out.println("@SYNC_DATA:up@");
            Thread.sleep(20000);
        }
        System.exit(0);
    }
}
