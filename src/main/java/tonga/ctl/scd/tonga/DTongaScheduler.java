/*
 * Runs the tests from the shared test list one at a time, each on its own thread that the calling
 * thread starts and then waits for. For each item it first readies the item's suite. If that
 * fails, it logs the test description and reports the test as WAS_NOT_RUN. Otherwise it wraps the
 * test in a TestRunSet with a DTongaTestLevelControl, runs it, logs the result and finishes it. An
 * exception for one test is reported, the test is closed as incomplete, and the loop moves on.
 */
package tonga.ctl.scd.tonga;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class DTongaScheduler extends TongaTestScheduler {

    protected void _runScheduler(ServerFlowControl flowCtrl,
                                 InitLevelControl initControl,
                                 SrvProvControlUnit sCtrlUnit) throws Exception {
        String     testMsg = null;
        TestListItem currTest  = null;

        EnvTable   env         = initControl.getEnvTable();
        Output initOutput = initControl.getLevelOutput();

        // Removal mask for work dirs; TestRunSet tests bit 1 for passed, 2 for failed and 4 for
        // incomplete tests.
        byte testResRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));


        while ((currTest = TestList.getNextTest()) != null) {
            TestRunSet trs = null;
            try {
                SuiteLevelControl slc = null;
                // A null control and a control whose init failed both skip the test; the
                // description then uses the suite's env if a control exists, else the init env.
                if ((slc = initSuite(currTest, initControl, sCtrlUnit)) == null || slc.initFailed()) {
                    Logger.debugMessage("Suite `"+currTest.getTestSuite()+"' skipped: can not make suite ready.");
                    TestDescription testDescription = currTest.getTestDescription(slc != null ? slc.getEnvTable() : env);
                    if (slc != null) {
                        testDescription.addAppDescr((Vector) slc.getLogDescription());
                    }
                    Logger.logData(testDescription);
                    TestRunSet.finish(currTest, testResRemove, initOutput, "TEST "+currTest.toString(), "WAS_NOT_RUN");
                    continue;
                }
                trs = new TestRunSet(currTest,
                                new DTongaTestLevelControl(currTest,
                                                        (String)env.getEnv("init.work.dir"),
                                                        slc,
                                                        initOutput),
                                slc);
                // The suite's test log gets the test's dir and name before the thread is built.
                trs.suiteLevel.updateTlogWithTestInfo(trs.testItem.getTestWorkDir(),trs.testItem.getTestName());
                ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
                // With no local service provider, no thread is made or run, but the result is
                // still logged and finished.
                if(sp != null) {
                    trs.createThread(sp);
                    trs.testThread.start();
                    // Joining here keeps runs strictly one after another.
                    trs.testThread.join();
                }
                Logger.logData((ResultData) ((DTongaTestLevelControl) trs.testLevel).getLogDescription());
                trs.finish(initOutput, testResRemove);
            } catch (Exception e) {
                Logger.reportException(e);
                // The summary line is written before the status is set to incomplete.
                TestRunSet.finish(currTest, testResRemove, initOutput);
                currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);
                continue;
            }
        }
    }
}
