/*
 * Collects an application's output into four files named from appName with the endings .out, .err,
 * .tlog.rtmp and .log. It also passes received char buffers on to extra dumpers that are
 * registered per output id. Buffers come in either through writeBytesFromBuffer or as DataArray
 * objects through checkObject, and writeData offers each one to the files and then to the dumpers
 * for its object id. An end marker with item count -1 skips the files and goes only to the
 * dumpers. A dumper returning -1 is removed, an emptied list wakes waitUntilAllDDClosed, and close
 * merges optional shell variables with the test log into a .tlog file.
 */
package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.inter.AppInterServer;
import tonga.util.appctl.sync.AppSyncServer;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.tsync.ThreadsSync;

public class ServerOutput implements Output, ObjectReceiver
{
    private String realAppName = null;
    private String appName = null;

    private FileOutputStreamStd defultOut = null;
    private FileOutputStreamStd defultError = null;
    private FileOutputStreamStd testLog = null;
    private FileOutputStreamStd allLog = null;
    /**
     * Maps Long output ids to Vectors of dumpers; the map's monitor is also the object that
     * waitUntilAllDDClosed waits on.
     */
    private Hashtable outputDataDumpers = new Hashtable(5);
    private Boolean testThreadStopper = new Boolean(true);
    private ChannelOperator chOperator = null;

    private long channelId = 0;
    /**
     * Set by updateTlogWithOutput; after that, writeData also dumps every buffer to the test log.
     */
    private boolean updateLogAll = false;
    /**
     * Starts at zero, so the first buffer received triggers a flush.
     */
    private long lastUpdateTime = 0;
    static int flushThreadTimeout = 5000;

    static {
        // Integer.getInteger gives null when the property is missing or not a number; the
        // NullPointerException that follows is swallowed and 5000 ms stays in place.
        try {
            flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
        }
        catch (Exception e) {}
    }

    public ServerOutput(String appName,ChannelOperator ctl,long channelId) throws IOException, FileNotFoundException
    {
        Logger.debugMessage("ServerOutput constructor: "+channelId);
        chOperator = ctl;
        if (appName == null)
            Logger.reportException(new Exception("Openning output with NULL"));
        this.appName = appName;
        // realAppName names the sync and inter servers that checkObject creates.
        this.realAppName = getRealAppName(appName);
        defultOut = new FileOutputStreamStd(appName+".out",1);
        defultError = new FileOutputStreamStd(appName+".err",2);

        testLog = new FileOutputStreamStd(appName+".tlog.rtmp",4);
        allLog = new FileOutputStreamStd(appName + ".log",255);
        this.channelId = channelId;
        // The flush thread starts last, so it only ever sees files that are already open.
        runFlushStreamThread();
    }

    public void updateTlogWithOutput() {
        updateLogAll = true;
        testLog.setCommentsOutput();
    }

    public OutputConnectionThread getConnectionThread(String fileName,boolean append,boolean pipedOutput,long id,long ownerId, int dataType) throws IOException,FileNotFoundException {
        return getConnectionThread(fileName,append,pipedOutput,id,ownerId,dataType,-1);
    }

    public OutputConnectionThread getConnectionThread(String fileName,boolean append,boolean pipedOutput,long id,long ownerId, int dataType,int sepFlag) throws IOException,FileNotFoundException {
            return getConnectionThread(fileName,append,pipedOutput,id,ownerId,dataType,sepFlag,null);
    }

    /**
     * Opens a file output only when fileName is given and registers it as a dumper for id, so
     * buffers from writers with that object id are also copied to it. The return value is always
     * null.
     */
    public OutputConnectionThread getConnectionThread(String fileName,boolean append,boolean pipedOutput,long id, long ownerId,int dataType,int sepFlag,Object extObj) throws IOException,FileNotFoundException
    {
        FileOutputStream fos = null;
        if (fileName != null) {
            fos = new FileOutputStream(fileName,dataType,append);
        }
        if (fos != null)
            addOutputDumper(fos,id);
        return null;
    }

    public void addOutputDumper(OutputDataBufferDumper odbd,long id)
    {
        Vector vec = null;
        // The list is created and the add is made under the map lock, so two threads registering
        // the first dumper for one id share one Vector.
        synchronized (outputDataDumpers) {
            vec = (Vector)outputDataDumpers.get(new Long(id));
            if (vec == null) {
                vec = new Vector();
                outputDataDumpers.put(new Long(id),vec);
            }
            synchronized (vec) {
                vec.add(odbd);
            }
        }
    }

    public void removeOutputDumper(OutputDataBufferDumper odbd,long id)
    {
        Vector vec = null;
        synchronized (outputDataDumpers) {
            vec = (Vector)outputDataDumpers.get(new Long(id));
        }
        // An emptied list stays in the map here; only writeDataToDumpers removes empty lists and
        // wakes waiters.
        if (vec != null) {
            synchronized (vec) {
                vec.remove(odbd);
            }
        }
    }

    public int writeBytesFromBuffer(DataArray bad) throws IOException
    {
        // A count of -1 is the end marker from OutputPrintWriter.close, whose buffer is null. It
        // therefore skips the files and goes only to the id's dumpers. Each call also checks
        // whether the files are due for a flush.
        if (bad.getItemNumber() == -1) {
            writeDataToDumpers(bad);
            checkFlushTime();
            return -1;
        }
        checkFlushTime();
        return writeData(bad);
    }

    private int writeData(Object obj)
    {
        // Objects that are not DataArrays are ignored and 0 is returned. A failure while dumping
        // to one file is logged and skips the remaining files, but the registered dumpers are
        // still served.
        if (DataArray.class.isInstance(obj)) {
            try {
                if (updateLogAll && testLog != null)
                    ((DataArray)obj).dumpData(testLog);
                ((DataArray)obj).dumpData(defultOut);
                ((DataArray)obj).dumpData(defultError);
                ((DataArray)obj).dumpData(allLog);
            }
            catch (IOException ioe) {
                Logger.reportException(ioe);
            }
            return writeDataToDumpers((DataArray)obj);
        }
        return 0;
    }

    private int writeDataToDumpers(DataArray da)
    {
        // An end marker counts only when it comes from the writer whose object id equals its owner
        // id; markers from other writers are dropped.
        if (da.getItemNumber() < 0 && da.getObjectId() != da.getObjectOwnerId())
            return 0;
        Vector vec = null;
        synchronized (outputDataDumpers) {
            vec = (Vector)outputDataDumpers.get(new Long(da.getObjectId()));
            }

        if (vec == null) {
            return 0;
        }

        synchronized (vec) {
        // Iterating over a snapshot lets a dumper that returns -1 be removed from the Vector
        // inside the loop without skipping the next one.
        Object[] arr = vec.toArray();
        for(int i=0;i<arr.length;i++)
        {
            try {
                int res = da.dumpData((OutputDataBufferDumper)arr[i]);
                if (res == -1)
                    vec.remove(arr[i]);
            }
            catch (IOException ioe) {
                Logger.reportException(ioe);
            }
        }
        }
        // The size is read without locks, so emptiness and map identity are checked again under
        // both locks, map first, as in addOutputDumper, in case a dumper was added meanwhile.
        // Waiters are woken either way.
        if (vec.size() == 0) {
            synchronized (outputDataDumpers) {
                synchronized (vec) {
                    if (vec.isEmpty() && outputDataDumpers.get(new Long(da.getObjectId())) == vec)
                        outputDataDumpers.remove(new Long(da.getObjectId()));
                }
            }
            try {
                ThreadsSync.threadWaitInterrupt(outputDataDumpers);
            }
            catch (Exception  e) {}
        }
        return 0;
    }

    public void waitUntilAllDDClosed()
    {
        // Blocks until the map has no entries, rechecking the size after each wakeup; it returns
        // at once if nothing is registered.
        int size = 0;
        synchronized (outputDataDumpers) {
            size = outputDataDumpers.size();
        }
        while (size > 0)
        {
            ThreadsSync.startWaiting(outputDataDumpers);
            synchronized (outputDataDumpers) {
                size = outputDataDumpers.size();
            }
        }
    }


    public void addStream(String stName) throws FileNotFoundException, IOException
    {
//        User Defined Streamg Handling
    }

    public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException
    {
//        User Defined Streamg Handling
    }

    public void closeStream(String stName) throws IOException
    {
//        User Defined Streamg Handling
    }

    public boolean checkObject(Object obj) {
        // Returns false when the object is handled here. An AppControlObj with sync or inter
        // session status registers a new receiver for this channel; any other status or object
        // type returns true.
        if (DataArray.class.isInstance(obj)) {
            writeData((DataArray)obj);
            return  false;
        }
        else if (AppControlObj.class.isInstance(obj)) {
            ObjectReceiver objRcv = null;
            if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_SYNC) {
                // sync connection in output
                objRcv = new AppSyncServer(this.realAppName,chOperator,channelId);
            }
            else if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_INTER) {
                // inter connection in output
                objRcv = new AppInterServer(this.realAppName,chOperator,channelId);
            }
            else {
                return true;
            }
            if (objRcv != null) {
                chOperator.addObjectReceiver(objRcv,channelId);
            }
            return  false;
        }
        else
            return true;
    }

    /**
     * Volatile so the flush thread sees the change and stops after its current sleep.
     */
    volatile boolean closed = false;
    public void close()
    {
        // Closes each file in its own try, so one failure does not leave the others open, then
        // builds the .tlog with no variable header.
        closed = true;
        try {
            defultOut.close();
        }
        catch (IOException ioe1) {
        }
        try {
            defultError.close();
        }
        catch (IOException ioe2) {
        }
        try {
            testLog.close();
        }
        catch (IOException ioe2) {
        }
        try {
            allLog.close();
        }
        catch (IOException ioe2) {
        }

        combineVarsAndTlog(null);
    }
    public void close(HashMap varMap)
    {
        // Same as close(), except that the entries in varMap become a shell header in the .tlog.
        closed = true;
        try {
            defultOut.close();
        }
        catch (IOException ioe1) {
        }
        try {
            defultError.close();
        }
        catch (IOException ioe2) {
        }
        try {
            testLog.close();
        }
        catch (IOException ioe2) {
        }
        try {
            allLog.close();
        }
        catch (IOException ioe2) {
        }

        combineVarsAndTlog(varMap);
    }
    public void checkNetCtlOperation(int i) {}
    public void printlnToOutput(String text) throws IOException
    {
        printToOutput(text+"\n");
    }
    public void printlnToError(String text) throws IOException
    {
        printToError(text+"\n");
    }
    public void printlnToTlog(String text) throws IOException
    {
        printToTlog(text+"\n");
    }
    public void printlnToLog(String text) throws IOException
    {
        allLog.writeToFile(text+"\n");
    }
    public void printlnToStream(String stName,String text) throws IOException {}
    public void printToOutput(String text) throws IOException
    {
        // Each print method writes to its own file and also to the .log file, so .log receives
        // everything printed through these methods.
        defultOut.writeToFile(text);
        allLog.writeToFile(text);
    }
    public void printToError(String text) throws IOException
    {
        defultError.writeToFile(text);
        allLog.writeToFile(text);
    }
    public void printToTlog(String text) throws IOException
    {
        testLog.writeToFile(text);
        allLog.writeToFile(text);
    }
    public void printToLog(String text) throws IOException
    {
        allLog.writeToFile(text);
    }
    public void combineVarsAndTlog(HashMap varMap) {
        try {
            // Closes the test log first so that .tlog.rtmp is complete before it is copied.
            testLog.close();
        }
        catch (IOException ioe) {}

        BufferedWriter bw = null;
        BufferedReader br = null;
        try {
            bw = new BufferedWriter(new FileWriter(appName+".tlog"));
            if (varMap != null && !varMap.isEmpty()) {
                // The header of 15 chars, a shell line and two comment lines, is written only when
                // varMap has entries. Keys and values must be Strings or the casts fail, and each
                // pair becomes one key=value line.
                bw.write("#! /bin/sh\n#\n#\n",0,15);
                for(Iterator it=varMap.keySet().iterator();it.hasNext();) {
                    String key = (String)it.next();
                    String pair = key+"="+(String)varMap.get(key);
                    bw.write(pair+"\n",0,pair.length()+1);
            }
                bw.write("\n\n",0,2);
            }
            br = new BufferedReader(new FileReader(appName+".tlog.rtmp"));
            int readCh = 0;
            char[] buff = new char[1024];
            // Copies the temporary test log in 1024-char chunks after any header; an I/O error
            // ends the copy silently.
            while((readCh = br.read(buff,0,buff.length)) != -1) {
                bw.write(buff,0,readCh);
            }
            br.close();
            bw.close();
        }
        catch (IOException ioe) {
        }
        finally {
            try {
                // BufferedReader and BufferedWriter ignore a repeated close, so closing again
                // after the normal path is harmless.
                if (br != null) br.close();
            }
            catch (IOException ioe) {}
            try {
                if (bw != null) bw.close();
            }
            catch (IOException ioe) {}
        }

    }

    public FileOutputStream getStream(String stName)
    {
        return null;
    }

    public void printToStream(String stName,String text) throws IOException
    {
    }
    public long getChannelId()
    {
        return channelId;
    }

    public Writer getLevelOutWriter()
    {
        return defultOut;
    }
    public Writer getLevelErrWriter()
    {
        return defultError;
    }

    private void checkFlushTime() {
        // Runs for every buffer with a fixed 5000 ms gap, separate from the thread's period. If
        // the last flush was at 10000, a write at 15001 flushes and one at 15000 does not.
        long currTime = System.currentTimeMillis();
        if (currTime > lastUpdateTime + 5000L) {
            flushStreams();
            lastUpdateTime = currTime;
        }
    }

    private void runFlushStreamThread() {
        new Thread() {
            public void run() {
                // Flushes all four files every flushThreadTimeout ms until close sets closed;
                // sleep exceptions are ignored, so an interrupt only shortens the wait.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                while(!closed) {
                    flushStreams();
                    try {
                        Thread.sleep(flushThreadTimeout);
                    }
                    catch (Exception e) {}
                }
            }
        }.start();
    }

    final void flushStreams() {
        // Each flush has its own try, so one failing file does not stop the others.
        try {
            defultOut.flush();
        }
        catch (IOException ioe) {}
        try {
            defultError.flush();
        }
        catch (IOException ioe) {
        }

        try {
            testLog.flush();
        }
        catch (IOException ioe) {
        }
        try {
            allLog.flush();
        }
        catch (IOException ioe) {}
    }

    static String getRealAppName(String name) {
        // Returns the second-to-last segment separated by '/'. For example, runs/app1/out gives
        // app1, and a name with one segment gives null.
        StringTokenizer st = new StringTokenizer(name,"/");
        String tmpStr = st.nextToken();
        String retStr = null;
        while(st.hasMoreTokens()) {
            retStr = tmpStr;
            tmpStr = st.nextToken();
        }
        return retStr;
    }

    public void flushOut() {
        try {
            defultOut.flush();
        }
        catch (IOException e) {}
    }

    public void flushErr() {
        try {
            defultError.flush();
        }
        catch (IOException e) {}
    }
}
