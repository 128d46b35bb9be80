/*
 * Handles requests on the receiving side in two steps chosen by command index. Index 1 prepares
 * the request through ExecQueueItem and stores the result in a static table under the request id.
 * Index 4 runs the request on an ExecThread and waits for it. Each step answers with an
 * SVMExecStatus whose code reports the outcome.
 */
package tonga.util.svm;

import java.io.PrintWriter;
import java.util.Hashtable;

import tonga.util.logger.Logger;

public abstract class SameVM {
	private static Hashtable execQueue = new Hashtable();
	
	/**
	 * Builds the writers that SVMExecRequest inserts as the call's output (type 1) and error (type
	 * 2) streams.
	 */
	abstract PrintWriter genSVMPrintWriter(long outputId, long requestId, long channelId, int type);
	
	private static void addToExecQueue(Object obj, long id) {
		if(execQueue == null) execQueue = new Hashtable();
		synchronized(execQueue) {
			execQueue.put(new Long(id), obj);
		}
	}
	
	/**
	 * Removes the entry, so each stored request can be fetched only once; an unknown id gives
	 * null.
	 */
	public static Object getRequestFromExecQueue(long id) {
		if(execQueue == null) return null;
		synchronized(execQueue) {
			return execQueue.remove(new Long(id));
		}
    }
	
	public static SVMExecStatus proceedWithObject(SVMExecRequest newObject) {
		if(newObject != null) {
			if(newObject.getCommandIndex() == 1) return prepForExecOnSVM(newObject);
			else if(newObject.getCommandIndex() == 4) return execOnSVM(newObject);
		}
		// A null request or any other command index gives null.
		return null;
	}
	
	/**
	 * Code 2 means the request was prepared and stored. Code 3 carries the exception or error
	 * text, so failures, Errors included, do not reach the caller.
	 */
	protected static SVMExecStatus prepForExecOnSVM(SVMExecRequest req) {
		SVMExecStatus prepStat = null;
		
		try {
			ExecQueueItem[] eqiArr = ExecQueueItem.initAndPrepareForExec(req, 1);
			addToExecQueue(eqiArr, req.getRequestId());
			prepStat = new SVMExecStatus(2, req.getRequestId());
		} catch (Exception e) { 
			Logger.reportException(e);
			prepStat = new SVMExecStatus(3, e.toString(), req.getRequestId());
		} catch( Error err ) {
			Logger.reportError(err);
			prepStat = new SVMExecStatus(3, err.toString(), req.getRequestId());
		}
		return prepStat;
	}
	
	/**
	 * Blocks the caller until the thread finishes and returns the status the thread left. Code 6
	 * carries the text of an exception raised while starting or joining.
	 */
	protected static SVMExecStatus execOnSVM(SVMExecRequest req) {
		SVMExecStatus execStat = null;
		try {
			ExecThread et = new ExecThread(req);
			et.start();
			et.join();
			execStat = et.status;
		} catch (Exception e) {
			Logger.reportException(e);	
			execStat = new SVMExecStatus(6, e.toString(), req.getRequestId());
		}
		Logger.debugMessage("execStat: " + execStat.execRes);
		return execStat;
	}

}
