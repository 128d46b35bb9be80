/*
 * Schedules Tonga test runs. It loads the testlist once, then keeps a static cache of prepared
 * suite controls keyed by base info, a slash, and the suite name. _initScheduler builds the
 * testlist and reports bad tests. initSuite returns a cached suite, or builds, prepares and caches
 * a new one. getSuite only reads the cache, and finishSuite may clean the suite work directory
 * before dropping its entry. getResRemove turns status names into the bit mask that finishSuite
 * reads. The cache table is created lazily by the first initSuite call, so until then getSuite
 * returns null and finishSuite returns at once.
 */
package tonga.ctl.scd.tonga;

import java.io.FileNotFoundException;
import java.util.Hashtable;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestListLevelControl;
import tonga.ctl.scd.TestScheduler;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;
import tonga.util.tsync.ThreadsSync;

/**
 * Subclasses inherit the testlist setup and the suite cache. readySuiteSet is static, so every
 * scheduler instance and thread shares one table of prepared suites, and each access locks on the
 * table itself.
 */
public 
abstract class TongaTestScheduler extends TestScheduler {

    // pairs <test suite, suite level control>
    // pairs created by initSuite method and
    // released by finishSuite method
    protected static volatile Hashtable readySuiteSet = null;

    /*
    initialization section (load and prepare testlist)
    */

    protected void _initScheduler(ServerFlowControl flowCtrl, 
                                  InitLevelControl initControl,
                                  SrvProvControlUnit sCtrlUnit) throws Exception {

        EnvTable env = initControl.getEnvTable();
        String workDir = (String)params.get("-workdir");

        TestList.initTestList(env,(String)params.get("-filter"));
        // An explicit -testlist parameter wins. Otherwise the TESTLIST env entry, an Object array,
        // is joined into one string by ArrayOps.arrToStr.
        String testlistFile = (String)params.get("-testlist")==null ? 
                               ArrayOps.arrToStr((Object[])env.getEnv("TESTLIST")) : (String)params.get("-testlist");
        // Stores the -oldworkdir value as run.reference.dir in the env table taken from
        // initControl.
        env.setEnv("run.reference.dir",(String)params.get("-oldworkdir"));

        Logger.printToOut("Preparing testlist...");
        TestListLevelControl testlistControl = 
           new TestListLevelControl(testlistFile,
                                    workDir+"/"+InitLevelControl.outputDirName,
                                    initControl,
                                    (String)params.get("-mapfile"),
                                    ServerFlowControl.getHarnessType());
        // Preparation runs on its own thread, but start followed by join makes it synchronous, so
        // resetTL and the bad-test report run only after it has finished.
        Thread th = testlistControl.prepareToRun(sCtrlUnit.getLocalServiceProvider());
        th.start();
        th.join();
        TestList.resetTL();
        Logger.printlnToOut(" Done.");
        testlistControl.printOutBadTests();

    }

    /**
     * Returns the prepared suite for the test's base and suite, building it on first request. It
     * returns null only when the constructor throws something other than FileNotFoundException. A
     * missing suite file instead yields a fallback suite built from the parent alone, which is
     * cached and reported READY without any preparation.
     */
    public static SuiteLevelControl initSuite(TestListItem test, 
                                              LevelControl parent,
                                              SrvProvControlUnit sCtrlUnit) {

        EnvTable iniEnv = parent.getEnvTable();
        SuiteLevelControl suite = null;
        if (readySuiteSet != null) {
            // set is not null
            synchronized (readySuiteSet) {
                // The key is base info, a slash and the suite name; for example, base info "b1"
                // and suite "s" give "b1/s". getSuite and finishSuite build the same key, so all
                // three must stay in step.
                suite = (SuiteLevelControl)readySuiteSet.get(
                            new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                              .append("/")
                                              .append(test.getTestSuite())
                                              .toString());
            }
            if (suite != null) {
                return suite;
            } 
            // suite is null
        } else {
            // set is null
            synchronized (TongaTestScheduler.class) {
                // Checked again under the class lock so that two first callers cannot each install
                // a fresh table and lose the other's entries.
                if (readySuiteSet == null) {
                    readySuiteSet = new Hashtable();
                }
            }
        }

        Logger.printToOut(new StringBuffer().append("SUITE RUN PREPARATION ")
                     .append(test.getTestSuite()).append(": ").toString());
        ArrayOps.arrToStr((Object[])iniEnv.getEnv("TONGA_ENCODING"));

        try {

            // The suite location is built from the suite offset, while the cache key uses the
            // suite name.
            suite = new SuiteLevelControl(test.getTestSuite(), 
                                          new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                            .append("/")
                                                            .append(test.getTestSuiteOffset())
                                                            .toString(),
                                          (String)iniEnv.getEnv("init.work.dir"),
                                          parent,
                                          ServerFlowControl.getHarnessType());
            suite.setSuiteInfo(test.getSuitesTotalNumber(),
                               test.getSuiteNumber());

        
        } catch (FileNotFoundException fnfe) {

            suite = new SuiteLevelControl(parent);
            suite.setSuiteInfo(test.getSuitesTotalNumber(),
                               test.getSuiteNumber());
            synchronized (readySuiteSet) {
                readySuiteSet.put(new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                    .append("/")
                                                    .append(test.getTestSuite())
                                                    .toString(),
                                  suite);
            }
            Logger.printlnToOut("READY");
            return suite;

        } catch (Exception e) {

            Logger.reportException(e);
            Logger.printlnToOut("FAIL");
            // Nothing is cached on this path, so a later call for the same suite tries
            // construction again.
            return null;
        }

        try {

            ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();

            // A null thread means there is no asynchronous preparation, and the suite goes
            // straight into the cache.
            Thread th = suite.prepareToRun(sp);

            if (th != null) {

                th.start();
                boolean sDone = false;
                Logger.debugMessage("Main thread start waiting"); 

                synchronized(suite) {

                    // Waiting is skipped when suitePreExecDone is already set. The flag is tested
                    // while holding the suite's lock, which is the same object the wait uses.
                    if (!suite.suitePreExecDone) {

                        ThreadsSync.startWaiting(suite);
                    }
                }
                Logger.debugMessage("Main thread continue"); 
            }

            // finish testsuite preparation
            // add to the ready testsuites hash
            synchronized (readySuiteSet) {
                readySuiteSet.put(new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                    .append("/")
                                                    .append(test.getTestSuite())
                                                    .toString(),
                                  suite);
            }

            // A suite whose init failed is still cached and returned; only the printed status
            // differs.
            if (!suite.initFailed())
                Logger.printlnToOut("READY");
            else
                Logger.printlnToOut("FAIL");
            return suite;

        } catch (Exception e) {

            Logger.reportException(e);
            Logger.printlnToOut("FAIL");
            // An exception thrown before the put leaves the suite out of the cache, yet it is
            // still returned, so a later call prepares it again.
            return suite;
        }
    }

    /**
     * Read-only lookup that returns null before the first initSuite, and also when the suite was
     * never cached or has already been finished.
     */
    public static SuiteLevelControl getSuite(TestListItem test) {

        if (readySuiteSet == null)
            return null;
        else {

            synchronized (readySuiteSet) {
                return (SuiteLevelControl)
                       readySuiteSet.get(new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                           .append("/")
                                                           .append(test.getTestSuite())
                                                           .toString());
            }
        }
    }

    /**
     * testResRemove is the mask produced by getResRemove. The entry is removed whatever the
     * cleanup decided, so the next initSuite for this suite builds a new control.
     */
    public static void finishSuite(TestListItem test, byte testResRemove) {

        if (readySuiteSet == null) {
            return;
        }

        SuiteLevelControl slc = null;

        synchronized (readySuiteSet) {
            slc = (SuiteLevelControl)
                  readySuiteSet.get(new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                      .append("/")
                                                      .append(test.getTestSuite())
                                                      .toString());
        }

        if (slc == null)
        {
            return;
        }

        // remove suite workdir and framework workdir
        if (slc.noMoreTestInSuiteNotify() == 0) {

            // When noMoreTestInSuiteNotify returns zero, the PASS bit (1) decides cleanup; any
            // other result makes the FAIL bit (2) decide it.
            if ((testResRemove & 1) != 0) {

                slc.workdirCleanUp();
            }
        } else {

            if ((testResRemove & 2) != 0) {

                slc.workdirCleanUp();
            }
        }

        synchronized (readySuiteSet) {
            readySuiteSet.remove(new StringBuffer().append(TestList.getBaseInfo(test.getTestBaseIndex()))
                                                   .append("/")
                                                   .append(test.getTestSuite())
                                                   .toString());
        }
    }

    /**
     * Builds the cleanup mask by OR-ing PASS 1, FAIL 2, INCOMPLETE 4 and ALL 7, while NONE
     * anywhere returns 0 at once. A null array gives 0, but an empty array keeps the default 1.
     * For example, {"PASS","FAIL"} gives 0x3 and {"FAIL","NONE"} gives 0.
     */
    public static byte getResRemove(Object[] envSet) {

        if (envSet == null) {
            return (byte)0x0;
        }

        byte statFilter = (byte)0x1;

        for (int i = 0; i < envSet.length; i++) {

            // The first element clears the default 1, so only the statuses actually listed count.
            if (i == 0) {
                statFilter = 0x0;
            }

            if (envSet[i].equals("NONE")) {
                return (byte)0x0;
            }

            if (envSet[i].equals("PASS")) {
                statFilter |= (byte)0x1;
            }

            if (envSet[i].equals("FAIL")) {
                statFilter |= (byte)0x2;
            }

            if (envSet[i].equals("INCOMPLETE")) {
                statFilter |= (byte)0x4;
            }

            if (envSet[i].equals("ALL")) {
                statFilter |= (byte)0x7;
            }
        }

        return statFilter;
    }

    protected static void updateMapFile(EnvTable env) {
        // The map file is always testlist.map inside the directory held by the output.dir env
        // entry.
        tonga.util.testlist.TestList.updateTestMapFile((String)env.getEnv("output.dir")+"/testlist.map");
    }

}
