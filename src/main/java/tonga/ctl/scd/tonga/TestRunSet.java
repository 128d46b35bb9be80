/*
 * Bundles one test list item with its test-level control, its suite-level control and the thread
 * that runs it, and holds the steps that close a test. Building a set raises the suite's active
 * test count; cleanAndReportResult lowers it again when it removes a work dir or counts the test
 * as not run. The static finish overloads close tests that never got a run set, and the instance
 * overloads close tests that did. Both paths print a status line to the logger and to the
 * "Summary.report" stream, and finish the suite when the item is its last test.
 */
package tonga.ctl.scd.tonga;

import java.io.IOException;

import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.interfaces.TestListItem;

class TestRunSet {

    public TestListItem testItem = null;
    public Thread testThread = null;
    public TestLevelControl testLevel = null;
    public SuiteLevelControl suiteLevel = null;

    public TestRunSet(TestListItem testItem, TestLevelControl testLevel, SuiteLevelControl suiteLevel) {
        this.testItem = testItem;
        this.testLevel = testLevel;
        this.suiteLevel = suiteLevel;
        // The count stays raised for a test whose work dir is kept, since only
        // cleanAndReportResult lowers it.
        this.suiteLevel.increaseActiveTestNum();
    }


    public void createThread(ServiceProvider sp) throws Exception {
        // The thread is only created here; callers start it.
        testThread = testLevel.prepareToRun(sp);
    }


    public void finish(Output initOutput,byte testResRemove) {
        // A null prefix makes the message the status word alone.
        finish(initOutput,testResRemove,null);
    }


    public static void finish(TestListItem testItem, byte testResRemove, Output initOutput) {
        finish(testItem, testResRemove, initOutput,null);
    }


    public static void finish(TestListItem testItem, byte testResRemove, Output initOutput, String presStr) {
        // Status defaults to "INCOMPLETE".
        finish(testItem, testResRemove,initOutput,presStr,"INCOMPLETE");
    }


    public static void finish(TestListItem testItem, byte testResRemove, Output initOutput, String presStr, String testStatus) {
        String testMsg = testStatus;
        // This path adds a space: prefix "TEST foo" and status "WAS_NOT_RUN" give "TEST foo
        // WAS_NOT_RUN". The instance path does not, so its callers end their prefix with a space.
        if (presStr != null)
            testMsg = presStr + " " + testMsg;

        Logger.printlnToOut(testMsg);
        try {
            // A failing summary stream is ignored so the suite can still be finished below.
            initOutput.printlnToStream("Summary.report",testMsg);
        } catch (IOException ioe){}
        // Suite teardown runs once, on the suite's last item.
        if(testItem.isLastTest()) {
            TongaTestScheduler.finishSuite(testItem, testResRemove);
        }
        // Run-set closes do this inside cleanAndReportResult instead.
        TestRunSet.updateUnexpectedFile(testItem,initOutput);
    }


    public void finish(Output initOutput,byte testResRemove, String presStr) {
        // Unlike the static path, the message also goes to the level output.
        String testMsg = cleanAndReportResult(testResRemove,initOutput);
        if (presStr != null)
            testMsg = presStr + testMsg;

        Logger.printlnToOut(testMsg);
        try {
            initOutput.printlnToOutput(testMsg);
        } catch (IOException ioe){}
        try {
            initOutput.printlnToStream("Summary.report",testMsg);
        } catch (IOException ioe){}
        if(testItem.isLastTest()) {
            TongaTestScheduler.finishSuite(testItem, testResRemove);
            Logger.debugMessage("TRunSet finish suite");
        }
        Logger.debugMessage("TRunSet1 finish suite "+testItem.isLastTest());
    }


    /**
     * Builds the status word and removes the work dir when the mask has the bit for that status.
     * Example: status 1 with a timeout gives "FAIL(TIMEOUT)", and with mask 6 the dir is removed
     * because bit 2 is set.
     */
    protected String cleanAndReportResult(byte testResRemove, Output initOutput) {
        String testMsg = "";

        // status 0 = passed, 1 = failed, 2 = incomplete; each has its own removal bit
        switch(testItem.getTestStatus()) {
            case 0: testMsg = "PASS"+(testItem.isTestTimeouted()?"(TIMEOUT)":"");
                    if((testResRemove & 1) != 0) {
                        testLevel.workdirCleanUp();
                        suiteLevel.decreaseActiveTestNum();
                    }
                break;

            case 1: testMsg = "FAIL"+(testItem.isTestTimeouted()?"(TIMEOUT)":"");
                    if((testResRemove & 2) != 0) {
                        testLevel.workdirCleanUp();
                        suiteLevel.decreaseActiveTestNum();
                    }
                break;

            case 2: testMsg = "INCOMPLETE";
                    if((testResRemove & 4) != 0) {
                        testLevel.workdirCleanUp();
                        suiteLevel.decreaseActiveTestNum();
                    }
                break;

            // Any other status removes no dir but still lowers the active count.
            default: testMsg = "WAS NOT RUN";
                     suiteLevel.decreaseActiveTestNum();
                break;
        }
        updateUnexpectedFile(testItem,initOutput);

        return testMsg;
    }

    /**
     * Only items marked as unexpected failures are written, as a test list line, to the
     * "testlist.unexpected" stream, which is cast to FileOutputStreamStd.
     */
    protected static void updateUnexpectedFile(TestListItem tli, Output initOutput) {
        if(tli.isUnexpectedFailure()) {
            try {
                ((FileOutputStreamStd)initOutput.getStream("testlist.unexpected")).println(tli.printToTestListFile());
            } catch (IOException ioe){}
        }
    }


}
