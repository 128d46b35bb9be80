package tonga.util.svm;

import java.lang.reflect.InvocationTargetException;

import tonga.util.logger.Logger;

/**
 * Runs the calls prepared for a request (SameVM.execOnSVM): status is code 0 with the method's
 * result, or code 6 with the reason of a failure.
 */
class ExecThread extends Thread {
	SVMExecStatus status = null;
	private long requestId = 0;

	ExecThread(SVMExecRequest req) throws Exception {
		requestId = req.getRequestId();
	}

	public void run() {
		ExecQueueItem[] items = (ExecQueueItem[]) SameVM.getRequestFromExecQueue(requestId);
		if(items == null) {
			status = new SVMExecStatus(6, "Nothing prepared for request " + requestId, requestId);
			return;
		}
		try {
			Object res = null;
			for(int i = 0; i < items.length; i++) res = items[i].exec();
			status = new SVMExecStatus(0, res, requestId);
		} catch (Throwable t) {
			if(t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
			Logger.reportError("SameVM exec of request " + requestId + ": " + t);
			status = new SVMExecStatus(6, t.toString(), requestId);
		}
	}
}
