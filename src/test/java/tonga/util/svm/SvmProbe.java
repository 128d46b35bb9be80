package tonga.util.svm;

import java.io.PrintWriter;

/** Methods that SvmTest calls in the separate VM. */
public class SvmProbe {
    public Integer sum(PrintWriter out, PrintWriter err, String[] args) {
        int sum = Integer.parseInt(args[0]) + Integer.parseInt(args[1]);
        out.println("sum " + sum);
        err.println("sum done");
        return sum;
    }

    public static int fail(PrintWriter out, PrintWriter err, String[] args) {
        throw new IllegalStateException("no " + args[0]);
    }

    /** Returns, then ends this VM a moment later. */
    public static int quit(PrintWriter out, PrintWriter err, String[] args) {
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            Runtime.getRuntime().halt(0);
        }).start();
        return 0;
    }
}
