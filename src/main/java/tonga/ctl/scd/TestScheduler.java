/*
 * Runs one test harness session in a fixed order, leaving the actual scheduling to subclasses
 * through two abstract hooks. runScheduler stores the ARGV table in the static params, calls
 * _initScheduler, writes start times to Summary.report, calls _runScheduler, then writes end
 * times. After the run it closes the unexpected-results stream and writes pass, fail and work test
 * lists through TestList. getDateTime builds a zero-padded UTC time stamp.
 */
package tonga.ctl.scd;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;

public abstract class TestScheduler {

    /**
     * Static, so every scheduler instance shares the table from the latest runScheduler call.
     */
    protected static Hashtable params = null;


    protected abstract void _initScheduler (ServerFlowControl srvFlowCl, InitLevelControl initCl, SrvProvControlUnit srvPrCU)  throws Exception;

    protected abstract void _runScheduler  (ServerFlowControl srvFlowCl, InitLevelControl initCl, SrvProvControlUnit srvPrCU)  throws Exception;



    public void runScheduler (ServerFlowControl srvFlowCl, InitLevelControl initCl, SrvProvControlUnit srvPrCU)  throws Exception {

	EnvTable env     = initCl.getEnvTable();
	// Set before _initScheduler so both hooks can read the arguments.
	params       = (Hashtable)env.getEnvRefVar("ARGV");
	_initScheduler(srvFlowCl, initCl, srvPrCU);

	Output initOutput = initCl.getLevelOutput();
	// Opened before _runScheduler and closed right after it, so it only spans the run itself.
	initOutput.addStream("testlist.unexpected");
	String harnessStartStr = "HARNESS STARTED: " + (new Date()).toString();
	Logger.printlnToOut(harnessStartStr);

	initOutput.printlnToStream("Summary.report", "\n"+harnessStartStr);
	// Summary.report gets a local time line plus a UTC line for each boundary.
	initOutput.printlnToStream("Summary.report", "HARNESS STARTED UTC: "+getUTCDateTime());

	_runScheduler(srvFlowCl, initCl, srvPrCU);


	Logger.printlnToOut("HARNESS ENDED: " + (new Date()).toString ());

	initOutput.printlnToStream("Summary.report","HARNESS ENDED: " + (new Date()).toString ());
	initOutput.printlnToStream("Summary.report","HARNESS ENDED UTC: "+getUTCDateTime ()+"\n");

	initOutput.closeStream("testlist.unexpected");
	initOutput.addStream("testlist.pass");
	initOutput.addStream("testlist.fail");
	initOutput.addStream("testlist.work");
	// The three list streams are opened only after the run and are cast to FileOutputStreamStd,
	// which TestList requires.
	TestList.writeSeparatedTestlist (
		(FileOutputStreamStd)initOutput.getStream("testlist.pass"),
		(FileOutputStreamStd)initOutput.getStream("testlist.fail"),
		(FileOutputStreamStd)initOutput.getStream("testlist.work"));

	initOutput.closeStream("testlist.pass");
	initOutput.closeStream("testlist.fail");
	initOutput.closeStream("testlist.work");
    }



    private static Calendar getCalendar() {
        Calendar before_cal =
            Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        Date before_date = new Date();
        before_cal.setTime(before_date);
        return before_cal;
    }

    private static String getUTCDateTime() {
        return getDateTime(null);
    }


    /**
     * With null, the current time in UTC is used; month 3 prints "03" and millisecond 7 prints
     * "007", while 45 prints "045".
     */
    private static String getDateTime(Calendar cal) {
        if (cal == null) {
            cal = getCalendar();
        }

        int year    = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month   = cal.get(Calendar.MONTH) + 1;
        int day     = cal.get(Calendar.DAY_OF_MONTH);
        int hour    = cal.get(Calendar.HOUR_OF_DAY);
        int minute  = cal.get(Calendar.MINUTE);
        int second  = cal.get(Calendar.SECOND);
        int millisecond = cal.get(Calendar.MILLISECOND);

        // Full TimeStamp
        String datetime  = Integer.toString(year) + "-" +
            ((month < 10) ? "0" :"") + Integer.toString(month) + "-" +
            ((day < 10) ? "0" :"") + Integer.toString(day) + "T" +
            ((hour < 10) ? "0" :"") + Integer.toString(hour) + ":" +
            ((minute < 10) ? "0" :"") + Integer.toString(minute) + ":" +
            ((second < 10) ? "0" :"") + Integer.toString(second) + "." +
            ((millisecond < 10) ? "0" :"") +
            ((millisecond < 100) ? "0" :"") + Integer.toString(millisecond);
        return datetime;
    }
}
