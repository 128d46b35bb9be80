/*
 * Central logging point: static methods write debug, warning, error and exception lines to
 * swappable output and error streams, serialized on one shared lock. A single Logger instance also
 * acts as the MetaLogger for a list of ResultLogger plug-ins. loadLoggers stores the environment
 * table and loads each class named under INSTALL_LOGGERS; logData hands ResultData objects to the
 * registered loggers in registration order; shutdownLoggers closes them. The same table backs the
 * property lookups the plug-ins make through the instance they receive in initLogger. getUTCTime
 * formats the current time as an ISO-style UTC string with hundredths of a second.
 */
package tonga.util.logger;

import com.sun.jsd.jpr.ccr.reslog.MetaLogger;
import com.sun.jsd.jpr.ccr.reslog.ResultData;
import com.sun.jsd.jpr.ccr.reslog.ResultLogger;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.misc.ArrayOps;

public class Logger implements MetaLogger {

    /**
     * The single instance that does the non-static work; the static entry points delegate to it,
     * and it is what plug-ins receive as their MetaLogger.
     */
    private static Logger logger = new Logger();

    /**
     * The shared lock for stream writes and stream swaps, so messages from different threads don't
     * interleave and a stream isn't closed in the middle of a write.
     */
    public static Boolean sync = new Boolean(true);

    public static final int LOW_LEVEL_ERROR = 1;

    private static PrintStream outStream = System.out;

    private static PrintStream errStream = System.err;

    /**
     * Set only by the file-name init methods, so the file they opened can be closed when it is
     * replaced or when switching back to the standard streams.
     */
    private static PrintStream outFileStream = null;

    private static PrintStream errFileStream = null;

    /**
     * Created lazily by the first addLogger; until then it is null, which the loops treat as
     * having no loggers.
     */
    private static Vector resultLoggers = null;

    private static EnvTable initEnv = null;

    /**
     * A shared UTC calendar; getUTCTime locks on it because formatting sets and adjusts its
     * fields.
     */
    protected static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

    protected static boolean isDebugOn = true;

    static {
        // Overrides the initial true: debug output is on only when the system property debugOn is
        // "true", ignoring case.
        isDebugOn = Boolean.getBoolean("debugOn");
    }

    public static PrintStream getOutStream() {
        return outStream;
    }

    public static PrintStream getErrorStream() {
        return errStream;
    }

    public static boolean debugOn() {
        return isDebugOn;
    }

    /**
     * Must run before initLoggers, which reads INSTALL_LOGGERS from the table stored here.
     */
    public static void loadLoggers(EnvTable env) {
        initEnv = env;
        logger.initLoggers();
    }

    public void initLoggers() {
        // The value is expected to be an object array of class names. A failure to load one name
        // is reported, and the loop goes on to the next.
        String[] loggers = ArrayOps.objArrToStrArr((Object[])initEnv.getEnv("INSTALL_LOGGERS"));

        for (int i = 0; i < loggers.length; i++) {
            try {
                System.out.println("loading " + loggers[i]);
                logger.addLogger(loggers[i]);
            } catch (Exception e) {
                reportError("Can not load logger: " + loggers[i]);
                reportException(e);
            }
        }
    }

    public static void shutdownLoggers() {
        logger.closeLoggers();
    }

    public void closeLoggers() {
        if (resultLoggers == null) {
            return;
        }
        for (int i = 0; i < resultLoggers.size(); i++) {
            ((ResultLogger)resultLoggers.get(i)).closeLogger();
        }
    }

    /**
     * Replaces the output stream without taking the lock and without closing an earlier file
     * stream. outFileStream still refers to that file, so a later file init or
     * switchToStandardStreams can still close it.
     */
    public static void initOutStream(OutputStream out) {
        outStream = new PrintStream(out);
    }

    public static void initOutStream(String fileName) throws Exception {
        // The file is opened before the lock is taken, so if opening fails the current stream
        // stays in place.
        PrintStream ps = new PrintStream(new FileOutputStream(fileName));
        synchronized (sync) {
            closeFileStream(outFileStream);
            outStream = outFileStream = ps;
        }
    }

    private static void closeFileStream(PrintStream ps) {
        if (ps != null) {
            ps.close();
        }
    }

    public static void initErrStream(OutputStream out) {
        errStream = new PrintStream(out);
    }

    public static void initErrStream(String fileName) throws Exception {
        PrintStream ps = new PrintStream(new FileOutputStream(fileName));
        synchronized (sync) {
            closeFileStream(errFileStream);
            errStream = errFileStream = ps;
        }
    }

    /**
     * Closes both file streams, if any, and forgets them; streams set from a plain OutputStream
     * are not closed.
     */
    public static void switchToStandardStreams() {
        synchronized (sync) {
            outStream = System.out;
            errStream = System.err;
            closeFileStream(outFileStream);
            closeFileStream(errFileStream);
            outFileStream = null;
            errFileStream = null;
        }
    }

    /**
     * Writes straight to System.out, unaffected by initOutStream and without the lock.
     */
    public static void printToOut(String message) {
        System.out.print(message);
    }

    public static void printlnToOut(String message) {
        System.out.println(message);
    }

    /**
     * The flag is checked before the lock, so disabled debugging costs no synchronization.
     */
    public static void debugMessage(String message) {
        if (!isDebugOn) {
            return;
        }
        synchronized (sync) {
            outStream.println("DEBUG: " + Thread.currentThread() +
                                  " : " + message);
        }
    }

    public static void debugMessageOut(String message) {
        if (!isDebugOn) {
            return;
        }
        synchronized (sync) {
            outStream.println("DEBUG: " +Thread.currentThread()  +
                                  " : " + message);
        }
    }

    public static void reportWarning(String message) {
        synchronized (sync) {
            errStream.println("WARNING: " + Thread.currentThread() +
                                  " : " + message);
        }
    }

    public static void reportError(String message, int code) {
        synchronized (sync) {
            errStream.println("ERROR: " + Thread.currentThread() +
                                  " : " + message + "; Error code: " + code);
        }
    }

    public static void reportError(String message) {
        synchronized (sync) {
            errStream.println("ERROR: " + Thread.currentThread() +
                                  " : " + message);
        }
    }

    /**
     * The message goes to both streams, but the stack trace goes only to the output stream.
     */
    public static void reportError(Error e) {
        synchronized (sync) {
            outStream.println("Error: " + Thread.currentThread() + " : " +
                                  e.toString());
            errStream.println("Error: " + Thread.currentThread() + " : " +
                                  e.toString());

            e.printStackTrace(outStream);
        }
    }

    public static void reportError(String message, Error e) {
        synchronized (sync) {
            outStream.println("Error: " + Thread.currentThread() + " : " +
                                  e.toString() + " : " + message);
            errStream.println("Error: " + Thread.currentThread() + " : " +
                                  e.toString() + " : " + message);
            e.printStackTrace(outStream);
        }
    }

    public static void reportException(Exception e) {
        synchronized (sync) {
            outStream.println("EXCEPTION: " + Thread.currentThread() + " : " +
                                  e.toString());
            errStream.println("EXCEPTION: " + Thread.currentThread() + " : " +
                                  e.toString());

            e.printStackTrace(outStream);
        }
    }

    public static void reportException(String message, Exception e) {
        synchronized (sync) {
            outStream.println("EXCEPTION: " + Thread.currentThread() + " : " +
                                  e.toString() + " : " + message);
            errStream.println("EXCEPTION: " + Thread.currentThread() + " : " +
                                  e.toString() + " : " + message);
           
            e.printStackTrace(outStream);
        }
    }

    public Object getLoggerProperty(String key) {
        return (initEnv != null) ? initEnv.getEnv(key) : null;
    }

    /**
     * Returns one "key=value" string per user-table entry, in the Hashtable's enumeration order.
     * It returns null when no table is loaded or the table has no user table.
     */
    public Object[] getPropertes() {
        if (initEnv == null) { return null; }
        Hashtable ht = initEnv.getUserTable();
        if (ht == null) { return null; }
        Object[] obj = new Object[ht.size()];
        int i = 0;
        for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            obj[i] = key + "=" + ht.get(key);
            i++;
        }
        return obj;
    }

    public void addLogger(ResultLogger loger) {
        if (loger == null) {
            return;
        }
        if (resultLoggers == null) {
            resultLoggers = new Vector();
        }
        
        // initLogger receives this instance so the plug-in can read properties through
        // getLoggerProperty and getPropertes.
        try {
            loger.initLogger(this);
            synchronized (resultLoggers) {
                resultLoggers.add(loger);
            }
        } catch (Exception e) {
            // a logger that fails to initialize is not added
            reportException("Can not initialize logger: " + loger.getClass().getName(), e);
        }
    }

    public void addLogger(String className) throws Exception {
        if (className == null) {
            return;
        }
        // The class is loaded with Logger's own class loader. It must have a no-argument
        // constructor and implement ResultLogger, or an exception reaches the caller.
        ClassLoader cLoader = logger.getClass().getClassLoader();
        Class cl = cLoader.loadClass(className);
        addLogger((ResultLogger)cl.newInstance());
    }

    /**
     * Removes the logger from the list and then closes it; it is closed even if it was not in the
     * list.
     */
    public void removeLogger(ResultLogger logger) {
        if (logger == null || resultLoggers == null) {
            return;
        }
        synchronized (resultLoggers) {
            resultLoggers.remove(logger);
        }
        if (logger != null) {
            logger.closeLogger();
        }
    }

    public void removeLogger(String key) {
        if (key == null || resultLoggers == null) {
            return;
        }
        for (int i = 0; i < resultLoggers.size(); i++) {
            ResultLogger rl = (ResultLogger)resultLoggers.get(i);
            // Every logger whose ident key matches is removed, not just the first.
            if (rl.hasIdentKey(key)) {
                removeLogger(rl);
                // the next logger has moved into this index
                i--;
            }
        }
    }

    static Class resultDataClass;

    public static void logData(Object data) {
        // The ResultData class is resolved once and cached; objects of any other type are ignored
        // silently.
        if ((resultDataClass == null ? (resultDataClass = Logger.classForName("com.sun.jsd.jpr.ccr.reslog.ResultData")) : resultDataClass).isInstance(data)
            ) {
            logger.processData((ResultData)data);
        }
    }

    /**
     * Loggers see the data in registration order, and each also receives the logger that ran just
     * before it, null for the first.
     */
    public void processData(ResultData data) {
        if (data == null  || resultLoggers == null) {
            return;
        }
        ResultLogger prevLogger = null;
        for (int i = 0; i < resultLoggers.size(); i++) {
            ResultLogger currLogger = (ResultLogger)resultLoggers.get(i);
            currLogger.processData(data, prevLogger);
            prevLogger = currLogger;
        }
    }

    public static String getUTCTime() {
        String utcDateTime;
        Date run_date = new Date();
        // setTime and the formatting must happen under the same lock, since getUTCDateTime reads
        // and changes the shared calendar.
        synchronized (calendar) {
            calendar.setTime(run_date);
            utcDateTime = getUTCDateTime();
        }
        return utcDateTime;
    }

    /**
     * Expects the calendar to be set and locked by the caller; it rounds in place, so the
     * calendar's time changes.
     */
    protected static String getUTCDateTime() {
        
        int millisecond = calendar.get(Calendar.MILLISECOND);
        // Rounds up to the next ten milliseconds only when the last digit is above 5. For example,
        // 457 becomes 460, 996 becomes 1000 and carries into the next second, and 455 stays as it
        // is.
        if (millisecond % 10 > 5) {
            calendar.add(Calendar.MILLISECOND, 10 - (millisecond % 10));
        }
		
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        month += 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
        
        String datetime =  Integer.toString(year)
            + "-" + ((month < 10) ? "0" : "") + Integer.toString(month)
            + "-" + ((day < 10) ? "0" : "") + Integer.toString(day) 
            + "T" + ((hour < 10) ? "0" : "") + Integer.toString(hour)
            + ":" + ((minute < 10) ? "0" : "") + Integer.toString(minute)
            + ":" + ((second < 10) ? "0" : "") + Integer.toString(second)
            + "."; 

        // Only hundredths are printed, padded to two digits: 460 gives "46", 45 gives "04" and 7
        // gives "00".
        if(millisecond < 10)
            datetime += "00";
        else if(millisecond < 100)
            datetime += "0" + Integer.toString(millisecond).substring(0, 1);
        else
            datetime += Integer.toString(millisecond).substring(0, 2);
        
        return datetime;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so logData fails with an Error rather
     * than a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
