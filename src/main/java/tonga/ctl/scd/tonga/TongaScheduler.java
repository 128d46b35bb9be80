/*
 * Runs tests concurrently. A TestPreparator thread walks the test list, builds a ready TestRunSet
 * for each test and queues it in preparedTestVec. TEST_CONCURRENT_PREP caps how many sets wait in
 * that queue. The scheduler thread keeps up to TEST_CONCURRENCY slots in runningTestSet. It starts
 * queued sets in free slots, polls for threads that have ended, then logs, finishes and frees
 * their slots. The queue is shared by both threads and always touched under a lock on itself. The
 * main loop ends once the queue is empty while the preparator is not running; leftover tests are
 * then joined and finished, and the map file is updated.
 */
package tonga.ctl.scd.tonga;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.lvl.tlc.JckTestLevelControl;
import tonga.ctl.lvl.tlc.JtregTestLevelControl;
import tonga.ctl.lvl.tlc.TongaTestLevelControl;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * The default test Scheduler to use with Tonga. It runs
 * tests in background (concurrently) if "TEST_CONCURRENCY" env variable
 * is set. By default <code>TEST_CONCURRENCY=1</code>
 *
 * @see tonga.ctl.lvl
 * @see tonga.ctl.lvl.tlc
 * @see tonga.ctl.srv
 */
public class TongaScheduler extends TongaTestScheduler {

    /**
     * Slot count; stays 1 when TEST_CONCURRENCY is absent or unparsable.
     */
    protected int testConcur   = 1;
    /**
     * Queue of prepared run sets, filled by the preparator and emptied from index 0 by the
     * scheduler thread.
     */
    protected Vector preparedTestVec = null;
    /**
     * One entry per slot; null marks a free slot.
     */
    protected TestRunSet[] runningTestSet = null;
    /**
     * Value of the "-execution" parameter, or "" when absent; it is passed to every test-level
     * control.
     */
    protected String comporexecoverride = "";

    /**
     * Must run before the preparator starts, since the queue and the slot array are created here.
     */
    protected void initTestConcurancy(EnvTable env) {
        comporexecoverride = (String)params.get("-execution");
        if (comporexecoverride == null) {
            comporexecoverride = "";
        }
        try {
            Object[] obj = (Object[]) env.getEnv("TEST_CONCURRENCY");
            if (obj != null) {
                testConcur   = Integer.parseInt(obj[0].toString());
            }
        } catch (Exception e) {}

        preparedTestVec = new Vector();
        runningTestSet = new TestRunSet[testConcur];
    }


    protected void _runScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl, SrvProvControlUnit sCtrlUnit) throws Exception {
        try {

        ServerFlowControl.launchAllServiceProviders();

        EnvTable   env         = initControl.getEnvTable();
        Output initOutput = initControl.getLevelOutput();

        initTestConcurancy(env);

        byte testResRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));
        // In "precompile" mode the mask is cleared so no work dir is removed.
        if(comporexecoverride != null && comporexecoverride.equals("precompile"))
            testResRemove=0;
        TestPreparator tp = new TestPreparator(this,initControl, sCtrlUnit, (Object[]) env.getEnv("TEST_CONCURRENT_PREP"), testResRemove);
        tp.start();

        int readyTestsNum = 0;
        synchronized(preparedTestVec) {
            readyTestsNum = preparedTestVec.size();
        }

        // Polls every 50 ms until the first set is queued or the preparator ends; if it ends with
        // nothing queued, the main loop is skipped.
        while((tp.isAlive()) && readyTestsNum == 0) {
            synchronized(preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }
            Thread.sleep(50);
        }

        // Read again, since the preparator may have queued a set just before it ended.
        synchronized(preparedTestVec) {
            readyTestsNum = preparedTestVec.size();
        }

        while(readyTestsNum > 0) {

    boolean newLoop=false;
            if(readyTestsNum > 0) {
                // Fills free slots in order; the break leaves the for loop once the queue is
                // empty. Each thread is started while the lock is held.
                for(int i=0;i<testConcur;i++) {
                    if(runningTestSet[i] == null) {
                        synchronized(preparedTestVec) {
                            if(preparedTestVec.size() <= 0)
                                break;
                            runningTestSet[i] = (TestRunSet)preparedTestVec.remove(0);
                            runningTestSet[i].testThread.start();
                        }
                    }
                }
            }

            // Sweeps every slot, closing any test whose thread has ended with a numbered prefix.
            for(int i=0;i<testConcur;i++) {
                if(runningTestSet[i] != null) {
    //                Finished
                    if(!runningTestSet[i].testThread.isAlive()) {
                        Logger.logData((ResultData) runningTestSet[i].testLevel.getLogDescription());
                        runningTestSet[i].finish(initOutput,testResRemove,"TEST "+getNumbers(runningTestSet[i].testItem)+" "+runningTestSet[i].testItem.toString()+" ");
                        runningTestSet[i] = null;
                        newLoop = true;
                    }
                }
            }

            synchronized(preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }

            // If a slot was freed and more sets are ready, the loop restarts at once to refill it.
            if(newLoop && readyTestsNum > 0) continue;

            // Otherwise it waits up to 100 ms on each running thread in turn and stops after the
            // first one that ends, which bounds the delay between checks.
            for(int i=0;(i<testConcur)&&(!newLoop);i++) {
                if(runningTestSet[i] != null) {
                    if(runningTestSet[i].testThread.isAlive()) {
                        try {
                            runningTestSet[i].testThread.join(100);
                        } catch (Exception e) {
                            // join error
                        }
                        if(!runningTestSet[i].testThread.isAlive()){
                            Logger.logData((ResultData) runningTestSet[i].testLevel.getLogDescription());
                            runningTestSet[i].finish(initOutput,testResRemove,"TEST "+getNumbers(runningTestSet[i].testItem)+" "+runningTestSet[i].testItem.toString()+" ");
                            runningTestSet[i] = null;
                            newLoop = true;
                        }
                    }
                }
            }
            synchronized(preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }

            // While nothing is queued, it waits on the preparator; once the preparator has ended
            // with the queue empty, the loop exits even with tests still running.
            while((tp.isAlive()) && readyTestsNum == 0) {
                synchronized(preparedTestVec) {
                    readyTestsNum = preparedTestVec.size();
                }
                Thread.sleep(50);
            }
            synchronized(preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }
        }
        // Tests still in slots are joined without a timeout, then logged and finished.
        for(int i=0;i<testConcur;i++) {
            if(runningTestSet[i] != null) {
                if(runningTestSet[i].testThread.isAlive()) {
                    try {
                        runningTestSet[i].testThread.join();
                    } catch (Exception e){
                        // join error
                    }
                }
                Logger.logData((ResultData) runningTestSet[i].testLevel.getLogDescription());
                runningTestSet[i].finish(initOutput,testResRemove,"TEST "+getNumbers(runningTestSet[i].testItem)+" "+runningTestSet[i].testItem.toString()+" ");
                runningTestSet[i] = null;
            }
        }
        updateMapFile(env);
    }
    catch(Exception ere) {
    // Printed here and rethrown so the caller still gets it.
    ere.printStackTrace();
    throw ere;
    }
    }

    /**
     * Suite position, then overall position. Example: the 3rd of 10 in its suite and the 25th of
     * 200 overall gives "3/10 25/200".
     */
    private String getNumbers(TestListItem tls) {
        return tls.getSuiteOrderNumber()+"/"+tls.getSuiteTotalNumber()+" "+tls.getTotalOrderNumber()+"/"+TestList.getTotalTestNumber();
    }

    /**
     * Runs on its own thread and feeds the scheduler's queue; the scheduler starts the threads it
     * builds.
     */
    static class TestPreparator extends Thread {
        InitLevelControl initControl = null;
        SrvProvControlUnit sCtrlUnit = null;
        Output initOutput = null;
        EnvTable   env = null;

        /**
         * Most sets allowed to wait in the queue; defaults to 1.
         */
        private int    maxPrep = 1;
        private byte testResRemove = 0;

        private final TongaScheduler scheduler;

        public TestPreparator(TongaScheduler scheduler,InitLevelControl icl, SrvProvControlUnit scu, Object[] obj, byte testResRemove) {
            this.scheduler = scheduler;
            this.initControl = icl;
            this.sCtrlUnit = scu;
            this.initOutput = icl.getLevelOutput();
            this.env    = icl.getEnvTable();
            this.testResRemove = testResRemove;
            // Only the first element is read, and an unparsable value keeps the default.
            if(obj != null && obj[0] != null) {
                try {
                    maxPrep    = Integer.parseInt(obj[0].toString());
                } catch (Exception e) {}
            }
        }

        public void run() {
            TestRunSet trs = null;
            TestListItem currTest = null;

            while ((currTest = TestList.getNextTest()) != null) {
                DTongaTestLevelControl tlc = null;
                trs = null;
                try {
                    SuiteLevelControl slc = null;
                    if ((slc = initSuite(currTest, initControl, sCtrlUnit)) == null || slc.initFailed()) {
                        Logger.debugMessage("Suite `"+currTest.getTestSuite()+"' skipped: can not make suite ready.");
                        TestDescription testDescription = currTest.getTestDescription(slc != null ? slc.getEnvTable() : env);
                        if(slc != null) {
                            testDescription.addAppDescr((Vector) slc.getLogDescription());
                        }
                        Logger.logData(testDescription);
                        TestRunSet.finish(currTest, testResRemove, initOutput, "TEST "+currTest.toString(), "WAS_NOT_RUN");
                        continue;
                    }
                    // The control is chosen by type prefix: "jck" gives a Jck control, "jtreg" or
                    // "globalsuite" a Jtreg control, and anything else a Tonga control.
                    if(currTest.getTestType().indexOf("jck") == 0) {
                        tlc = new JckTestLevelControl(currTest,
                                                          (String)env.getEnv("init.work.dir"),
                                                          slc,
                                                          sCtrlUnit,
                                                          initOutput, scheduler.comporexecoverride);
                    } else
                    if((currTest.getTestType().indexOf("jtreg") == 0) || (currTest.getTestType().indexOf("globalsuite") == 0)) {
                            tlc = new JtregTestLevelControl(currTest,
                                                            (String)env.getEnv("init.work.dir"),
                                                            slc,
                                                            sCtrlUnit,
                                                            initOutput, scheduler.comporexecoverride);
                    } else {
                        tlc = new TongaTestLevelControl(currTest,
                                                        (String)env.getEnv("init.work.dir"),
                                                        slc,
                                                        sCtrlUnit,
                                                        initOutput, scheduler.comporexecoverride);
                    }
                    slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),currTest.getTestName());
                    trs = new TestRunSet(currTest, tlc, slc);
                    // The thread is built here but only started later by the scheduler thread.
                    trs.createThread(sCtrlUnit.getLocalServiceProvider());
                } catch (Exception e) {
                    Logger.reportException(e);
                    // Logs whatever exists: the run set's control, else the bare control, else a
                    // printed message.
                    if(trs != null) {
                        Logger.logData((ResultData) ((DTongaTestLevelControl) trs.testLevel).getLogDescription());
                    } else {
                        if(tlc != null) {
                            Logger.logData((ResultData) tlc.getLogDescription());
                        }else {
                            Logger.printToOut("Got Exception "+e+" while running test"+currTest);
                        }
                    }
                    // The prefix carries the position numbers, as for tests that ran.
                    TestRunSet.finish(currTest, testResRemove, initOutput,"TEST "+scheduler.getNumbers(currTest)+" "+currTest.toString()+" ");
                    currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);
                    continue;
                }

                // Backpressure: with maxPrep 2 and two sets queued, this thread sleeps in 100 ms
                // steps until the scheduler takes one.
                int qTests = 0;
                synchronized(scheduler.preparedTestVec) {
                    qTests = scheduler.preparedTestVec.size();
                }
                // wait until the queue of prepared tests has room
                while( qTests >= maxPrep  ) {
                    try {
                        Thread.currentThread();
                        Thread.sleep(100);
                    } catch (Exception e){}
                    synchronized(scheduler.preparedTestVec) {
                        qTests = scheduler.preparedTestVec.size();
                    }
                }
                synchronized(scheduler.preparedTestVec) {
                    // The set is appended under the lock, and the scheduler removes from the
                    // front, so tests start in list order.
                    scheduler.preparedTestVec.add(trs);
                }
            }
        }
    }
}
