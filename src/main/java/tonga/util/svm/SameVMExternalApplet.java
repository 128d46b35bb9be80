/*
 * Hosts the three-thread SameVMExternal service inside an applet: init connects to localhost port
 * 31801 and starts the worker thread, start launches the receiver and sender, and a connection
 * failure only prints a trace.
 */
package tonga.util.svm;

import java.applet.Applet;

public class SameVMExternalApplet extends Applet
{
  public void init()
  {
    SameVMExternal svm = null;
    try {
      svm = SameVMExternal.initSameVM(31801);
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }
    Thread svmThread = new Thread(svm, "SameVM main thread.");
    svmThread.start();
    resize(0, 0);
  }

  public void start() {
    Thread rth = new Thread() {
      public void run() {
        SameVMExternal.runReceiver();
      }
    };
    Thread sth = new Thread() {
      public void run() {
        SameVMExternal.runSender();
      }
    };
    rth.start();
    sth.start();
  }
}
