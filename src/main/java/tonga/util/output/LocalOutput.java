/*
 * Collects an application's output into four fixed sinks (standard output, error, a temporary test
 * log and a combined log) plus named extra file streams. getConnectionThread builds a chain of an
 * OutputPrintWriter, optionally wrapped by a sync or inter separator, and hands it to a
 * StreamConnectionThread. Chunks arriving as DataArray go through writeBytesFromBuffer into the
 * fixed sinks and then to dumpers registered per object id in outputDataDumpers. A background
 * thread and checkFlushTime both flush every stream until closed is set. Closing merges a variable
 * header and the .tlog.rtmp content into the final .tlog file.
 */
package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.appctl.inter.AppInterLocal;
import tonga.util.appctl.sync.AppSyncLocal;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

public class LocalOutput implements Output, OutputDataBufferDumper{
	/**
	 * Sleep period in milliseconds of the background flush thread; stays 5000 unless the system
	 * property flushThreadTimeout parses as an integer.
	 */
	static int flushThreadTimeout = 5000;
	static {
		try{
		// Integer.getInteger returns null when the property is absent or not a number, so intValue
		// throws, the exception is swallowed and the default is kept.
		flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
		}catch(Exception ex){
			//do nothing
		}
	}
	private ChannelOperator chOperator = null;
	private String realAppName = null;
	private String appName = null;
	private long channelId = 0;
	
	/**
	 * Both constructors create all four sinks, and flushStreams and close dereference each of them
	 * without null checks.
	 */
	private FileOutputStreamStd defultOut = null;
	private FileOutputStreamStd defultError = null;
	private FileOutputStreamStd testLog = null;
	private FileOutputStreamStd allLog = null;
	
	/**
	 * Extra named streams keyed by the name given to addStream; every access locks on the table
	 * itself.
	 */
	private Hashtable fileStreams = new Hashtable();
	private String outputWorkDir = null;
	
	/**
	 * Maps a Long object id to a Vector of dumpers; the table is also the monitor that
	 * waitUntilAllDDClosed waits on and that writeDataToDumpers signals.
	 */
	private Hashtable outputDataDumpers = new Hashtable(5);
	/**
	 * Set by updateTlogWithOutput; while true, writeData also copies incoming data into testLog.
	 */
	private boolean updateLogAll = false;
	/**
	 * Starts at 0, so the first checkFlushTime call always flushes.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Volatile so that the flush thread sees close and leaves its loop.
	 */
	volatile boolean closed = false;
	
	public LocalOutput(String appName, ChannelOperator ctl, long chId) throws IOException, FileNotFoundException{
		// A null name is only logged, so construction continues.
		if(appName == null){
			Logger.reportException(new Exception("Openning output with NULL"));
		}
		this.appName = appName;
		this.realAppName = ServerOutput.getRealAppName(appName);
		defultOut = new FileOutputStreamStd(appName+".out", 1);
		defultError = new FileOutputStreamStd(appName+".err", 2);
		testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName+".log", 255);
		
		// Directory prefix of appName, used by addStream to place relative stream files.
		outputWorkDir = calcWD(appName);
		
		this.channelId = chId;
		this.chOperator = ctl;
		// Started last because flushStreams touches all four sinks, which must already exist.
		runFlushStreamThread();
	}
	
	public LocalOutput(OutputStream out, OutputStream err, String appName, ChannelOperator ctl, long chId) throws IOException, FileNotFoundException{
		if(appName == null){
			Logger.reportException(new Exception("Openning output with NULL: "+out));
		}
		this.appName = appName;
		this.realAppName = ServerOutput.getRealAppName(appName);
		
		// A caller-supplied stream replaces the .out or .err file, while the test log and combined
		// log are always files.
		if(out != null){
			defultOut = new FileOutputStreamStd(new OutputStreamWriter(out), 1);
		}
		else{
			defultOut = new FileOutputStreamStd(appName+".out", 1);
		}
		
		if(err != null){
			defultError = new FileOutputStreamStd(new OutputStreamWriter(err), 2);
		}
		else{
			defultError = new FileOutputStreamStd(appName+".err", 2);
		}
		
		testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName+".log", 255);
		
		outputWorkDir = calcWD(appName);
		
		this.channelId = chId;
		this.chOperator = ctl;
		runFlushStreamThread();
	}
	
	public void updateTlogWithOutput(){
		updateLogAll = true;
		testLog.setCommentsOutput();
	}
	
	public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType)
		throws IOException, FileNotFoundException{
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
	}
	public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag)
		throws IOException, FileNotFoundException{
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
	}	
	static Class outputPrintWriterClass;
	/**
	 * With a fileName, a FileOutputStream for dataType is opened and registered as a dumper under
	 * id, so data for that id is also written there. For sepFlag 0 the chain is AppSyncLocal then
	 * writer, for 1 it is AppInterLocal then writer, and for any other value the writer stands
	 * alone.
	 */
	public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag, Object extObj)
		throws IOException, FileNotFoundException{
		FileOutputStream fos = null;
		if(fileName != null){
			fos = new FileOutputStream(fileName, dataType, append);
			addOutputDumper(fos, id);
		}
		OutputStreamDataSeparator actSep = null;
		boolean wasAlreadyInit = false;
		//external writer: reuse it instead of creating a new one
		if(extObj != null && (outputPrintWriterClass != null?outputPrintWriterClass:(outputPrintWriterClass = classForName("tonga.util.output.OutputPrintWriter"))).isInstance(extObj)){
			// Read before initPrintWriter so that a writer that was already initialised is not
			// registered with the channel operator a second time.
			wasAlreadyInit = ((OutputPrintWriter)extObj).isInitialized();
			((OutputPrintWriter)extObj).initPrintWriter(this, id, ownerId, 0, dataType);
			actSep = (OutputStreamDataSeparator)extObj;
		}
		else{
			actSep = new OutputPrintWriter(this, id, ownerId, 0L, dataType);
		}
		
		if(!wasAlreadyInit)chOperator.registerChannelThreadObject(channelId, actSep);
		
		// Wrappers go outermost, so the object registered with chOperator is always the inner
		// writer.
		if(sepFlag == 0){
			AppSyncLocal syncSep = new AppSyncLocal(realAppName);
			syncSep.setNextSeparator(actSep);
			actSep = syncSep;
		}
		if(sepFlag == 1){
			AppInterLocal interSep = new AppInterLocal(realAppName);
			interSep.setNextSeparator(actSep);
			actSep = interSep;
		}
		
		if(!pipedOutput){
			return new StreamConnectionThread(actSep);
		}
		else{
			return new StreamConnectionThread(actSep, pipedOutput);
		}
	}
	
	/**
	 * Creates the id's Vector on first use, locking the table and then the Vector, the same order
	 * used when writeDataToDumpers removes emptied entries.
	 */
	public void addOutputDumper(OutputDataBufferDumper odbd, long id){
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = (Vector)outputDataDumpers.get(new Long(id));
			if(vec == null){
				vec = new Vector();
				outputDataDumpers.put(new Long(id), vec);
			}
			synchronized(vec){
				vec.add(odbd);
			}
		}
	}
	
	/**
	 * Leaves an empty Vector in the table; only writeDataToDumpers removes emptied entries.
	 */
	public void removeOutputDumper(OutputDataBufferDumper odbd, long id){
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = (Vector)outputDataDumpers.get(new Long(id));
		}
		if(vec != null){			
			synchronized(vec){
				vec.remove(odbd);
			}
		}
	}
	
	public int writeBytesFromBuffer(DataArray data) throws IOException{
		// Item number -1 marks the end of a writer's data: the writer is unregistered from the
		// channel, the marker goes only to dumpers, not the fixed sinks, and -1 is returned.
		if(data.getItemNumber() == -1){
			Logger.debugMessage("Done with output: "+data);
			chOperator.removeChannelThreadObject(channelId, data);
			writeDataToDumpers(data);
			checkFlushTime();
			return -1;
		}
		checkFlushTime();
		return writeData(data);
	}
	
	private static Class dataArrayClass;
	private int writeData(Object obj){
		// Objects that are not a DataArray are dropped and give 0.
		if((dataArrayClass != null?dataArrayClass:(dataArrayClass = classForName("tonga.util.output.interfaces.DataArray"))).isInstance(obj)){
			try{
				if(updateLogAll && testLog != null){
					((DataArray)obj).dumpData(testLog);
				}
				((DataArray)obj).dumpData(defultOut);
				((DataArray)obj).dumpData(defultError);
				((DataArray)obj).dumpData(allLog);
				
			}catch(IOException ioe){
				// A failure on a fixed sink is only logged, so per-id dumpers still receive the
				// data.
				Logger.reportException(ioe);
			}
			return writeDataToDumpers((DataArray)obj);
		}
		return 0;
	}
	
	private int writeDataToDumpers(DataArray data){
		// End markers reach dumpers only for a writer that owns itself, e.g. object id 7 with
		// owner 3 returns here, but id 3 with owner 3 goes on.
		if(data.getItemNumber() < 0 && data.getObjectId() != data.getObjectOwnerId()){
			return 0;
		}
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = (Vector)outputDataDumpers.get(new Long(data.getObjectId()));
		}
		if(vec == null){
			return 0;
		}
		synchronized(vec){
			// Iterates over a snapshot, so removing from vec inside the loop is safe; a dumper
			// that returns -1 or throws IOException is dropped.
			Object[] arr = vec.toArray();
			for(int i = 0; i < arr.length; i++){
				try{
					int res = data.dumpData((OutputDataBufferDumper)arr[i]);
					if(res == -1){
						vec.remove(arr[i]);
					}
				}catch(IOException ioe){
					Logger.reportException(ioe);
					vec.remove(arr[i]);
				}
				
			}
		}
		//if dumper have asked to be removed
		if(vec.size() == 0){
			synchronized(outputDataDumpers){
				synchronized(vec){
					if(vec.isEmpty() && outputDataDumpers.get(new Long(data.getObjectId())) == vec)
						outputDataDumpers.remove(new Long(data.getObjectId()));
				}
			}
			try{
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			}catch(Exception ex){
				//do nothing!
			}
		}
		return 0;
	}
	
	/**
	 * Blocks until no id has dumpers left, checking the size again after each wake.
	 */
	public void waitUntilAllDDClosed(){
		int size = 0;
		synchronized(outputDataDumpers){
			size = outputDataDumpers.size();
			while(size > 0){
				ThreadsSync.startWaiting(outputDataDumpers);
				size = outputDataDumpers.size();
			}
		}
	}
	
	public void addStream(String stName) throws FileNotFoundException, IOException{
		if(fileStreams == null){
			fileStreams = new Hashtable();
		}
		synchronized(fileStreams){
			// Path is outputWorkDir plus "/" plus stName; adding the same name again replaces the
			// table entry.
			fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir+"/"+stName, 1));
		}
	}

	public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException{
		if(fileStreams == null){
			fileStreams = new Hashtable();
		}
		synchronized(fileStreams){
			fileStreams.put(stName, new FileOutputStreamStd(stName, 1));
		}
	}
	
	public void closeStream(String stName) throws IOException{
		if(fileStreams == null){
			return;
		}
		FileOutputStreamStd fos = null;
		synchronized(fileStreams){
			// The stream is closed but its entry stays in fileStreams.
			fos = (FileOutputStreamStd)fileStreams.get(stName);
		}
		if(fos != null){
			fos.close();
		}
	}
	
	public void printlnToOutput(String text) throws IOException{
		printToOutput(text+"\n");
	}
	
	public void printlnToError(String text) throws IOException{
		printToError(text+"\n");
	}
	
	public void printlnToTlog(String text) throws IOException{
		printToTlog(text+"\n");
	}
	
	public void printlnToLog(String text) throws IOException{
		allLog.writeToFile(text+"\n");
	}
	
	public void printlnToStream(String stName, String text) throws IOException{
		printToStream(stName, text+"\n");
	}
	
	/**
	 * Every print to a fixed stream is mirrored into the combined log.
	 */
	public void printToOutput(String text) throws IOException{
		defultOut.writeToFile(text);
		allLog.writeToFile(text);
	}
	
	public void printToError(String text) throws IOException{
		defultError.writeToFile(text);
		allLog.writeToFile(text);
	}
	
	public void printToTlog(String text) throws IOException{
		testLog.writeToFile(text);
		allLog.writeToFile(text);
	}
	
	public void printToLog(String text) throws IOException{
		allLog.writeToFile(text);
	}
	
	/**
	 * Combines map with varaibles with tlog content and writes content to appropriate files.
	 * @param varMap
	 */
	public void combineVarsAndTlog(HashMap varMap){
		//we need close files
		try{
			// Closed first so everything written to .tlog.rtmp is on disk before it is read back.
			testLog.close();
		}catch(IOException ioe){
			//ignore
		}
		BufferedWriter bw = null;
		BufferedReader br = null;
		try{
			bw = new BufferedWriter(new FileWriter(appName+".tlog"));
			// The shell-style header and variables are written only for a non-empty map.
			if(varMap != null && !varMap.isEmpty()){
				String header = "#! sh\n#\n#\n\n";
				bw.write(header, 0, header.length());
				String key = null, pair = null;
				for(Iterator it = varMap.keySet().iterator(); it.hasNext();){
					key = (String)it.next();
					// Dots in keys become underscores, e.g. key "run.id" with value "42" gives
					// "run_id=42"; a non-String value throws ClassCastException, which this catch
					// does not handle.
					pair = key.replaceAll("\\.", "_")+"="+(String)varMap.get(key);
					bw.write(pair+"\n", 0, pair.length()+1);
				}
				bw.write("\n\n", 0, 2);
			}
			br = new BufferedReader(new FileReader(appName+".tlog.rtmp"));
			int readCh = 0;
			char[] buff = new char[1024];
			// Copies the raw test log after the header in chunks of up to 1024 chars.
			while((readCh = br.read(buff, 0, buff.length)) != -1){
				bw.write(buff, 0, readCh);
			}
			br.close();
			bw.close();
		}catch(IOException ioe){
			//ignore
		}finally{
			// Runs again after the normal closes; closing an already closed buffered reader or
			// writer has no effect.
			if(br != null){
				try{
					br.close();
				}catch(IOException ioe){
					//ignore
				}
			}
			if(bw != null){
				try{
					bw.close();
				}catch(IOException ioe){
					//ignore
				}
			}
		}
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public FileOutputStream getStream(String stName){
		if(fileStreams == null){
			return null;
		}
		FileOutputStreamStd fos = null;
		synchronized(fileStreams){
			fos = (FileOutputStreamStd)fileStreams.get(stName);
		}
		return fos;
	}
	
	public void printToStream(String stName, String text) throws IOException{
		if(fileStreams == null){
			return;
		}
		FileOutputStreamStd fos = null;
		synchronized(fileStreams){
			fos = (FileOutputStreamStd)fileStreams.get(stName);
		}
		// An unknown name is ignored silently, but the periodic flush check still runs.
		if(fos != null){
			fos.writeToFile(text);
		}
		checkFlushTime();
	}
	
	public void close(){
		// Set first so the flush thread stops after its current sleep; afterwards the .tlog file
		// gets no variable header.
		closed = true;
		try{
			defultOut.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			defultError.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			testLog.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			allLog.close();
		}catch(IOException ioe){
			//do nothing
		}
		combineVarsAndTlog(null);
	}
	
	/**
	 * Same as close but writes varMap as a header into the final .tlog.
	 */
	public void close(HashMap varMap){
		closed = true;
		try{
			defultOut.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			defultError.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			testLog.close();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			allLog.close();
		}catch(IOException ioe){
			//do nothing
		}
		combineVarsAndTlog(varMap);
	}
	
	public void flushOut(){
		try{
			defultOut.flush();
		}catch(IOException ioe){
			//do nothing
		}
	}
	
	public void flushErr(){
		try{
			defultError.flush();
		}catch(IOException ioe){
			//do nothing
		}
	}
	
	/**
	 * Returns the live default sink itself, so writes to it go straight to the output file or
	 * stream.
	 */
	public Writer getLevelOutWriter(){
		return defultOut;
	}
	
	public Writer getLevelErrWriter(){
		return defultError;
	}
	
	/**
	 * Example: "runs/app1" gives "runs", and a name with no '/' gives the empty string.
	 */
	private String calcWD(String fileName){
		if(fileName == null){
			return null;
		}
		String retStr = "";
		int pos = -1;
		if((pos = fileName.lastIndexOf('/')) != -1){
			retStr = fileName.substring(0, pos);
		}
		return retStr;
	}
	
	public long getChannelId(){
		return channelId;
	}
	
	private void checkFlushTime(){
		long currTime = System.currentTimeMillis();
		// Flushes at most once per 5000 ms; with lastUpdateTime 10000, a call at 14000 does
		// nothing and a call at 15001 flushes.
		if(currTime > lastUpdateTime+5000L){
			flushStreams();
			lastUpdateTime = currTime;
		}
	}
	
	private void runFlushStreamThread(){
		new Thread(){
			public void run(){
				// Minimum priority and a swallowed interrupt during sleep mean only closed ends
				// the loop.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				while(!closed){
					flushStreams();
					try{
						Thread.sleep(flushThreadTimeout);
					}catch(Exception ex){
						//do nothing!
					}
				}
			}
		}.start();
	}
	
	/**
	 * Each flush failure is ignored separately, so one broken sink does not stop the others; named
	 * streams are flushed while the table lock is held.
	 */
	final void flushStreams(){
		try{
			defultOut.flush();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			defultError.flush();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			testLog.flush();
		}catch(IOException ioe){
			//do nothing
		}
		try{
			allLog.flush();
		}catch(IOException ioe){
			//do nothing
		}
		if(fileStreams == null){
			return;
		}
		synchronized(fileStreams){
			for(Enumeration e = fileStreams.keys(); e.hasMoreElements();){
				Object name = e.nextElement();
				FileOutputStreamStd flOut = (FileOutputStreamStd)fileStreams.get(name);
				try{
					flOut.flush();
				}catch(IOException ioe){
					//do nothing
				}
			}
		}
	}
	
	static Class classForName(String className){
		try{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e){
			// Turns the checked exception into an Error, which the catch(Exception) blocks of
			// callers do not catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
