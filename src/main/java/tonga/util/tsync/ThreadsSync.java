package tonga.util.tsync;

import java.util.IdentityHashMap;

import tonga.util.logger.Logger;

/** Static class to synchronize waiting for arrived thread and 
 *  data exchange.
 */

public class ThreadsSync {
	// syncTable - table where all registered objects are stored
	public final static boolean IS_HOLDING = true;
	public final static boolean IS_NOT_HOLDING = false;

	/**
	 * Keyed by the relay object itself, not by equals: relay objects such as queues change and
	 * lock in equals. Locks are taken relay object first, then this table, in every method.
	 */
	public static IdentityHashMap syncTable = new IdentityHashMap();

	/** Adds thread to or updates information with thRelayObject.
	 *
	 *  @param thRelayObject Object for thread will be registered in syncTable.
	 */
	public static void addThreadForSync(Object thRelayObject) {
		// Re-registering replaces the existing entry, so objects still queued for it are dropped.
		synchronized (thRelayObject) {
			_addThreadForSync(thRelayObject);
		};
	};

	/** Method that force running thread to start waiting.
	 *
	 *  @param thRelayObject Object for thread that will wait.
	 */
	public static void startWaiting(
		Object thRelayObject
	) {
		synchronized (thRelayObject) {
			try {
				// A negative timeout means an untimed wait, so the timeout exception cannot occur
				// here.
				startWaiting(thRelayObject, -1);	
			} catch (TimeOutReachedException tore) {
				//This should never happen
			};
		};
	};

	/** Method that force running thread to start waiting.
	 *  @param thRelayObject Object for thread that will wait.
	 *  @param timeOut Maximum number of milliseconds to wait.
	 *  @throws TimeOutReachedException if the maximum number of milliseconds reached.
	 */
	public static void startWaiting(
		Object thRelayObject
		, int timeOut
	) throws TimeOutReachedException

		{
		synchronized (thRelayObject) {
			HangingThreadInfo hti = null;

			try {
				hti = getHTI(thRelayObject);
			} catch (InterruptedException ie) {
				// An unregistered relay object is registered on the spot rather than rejected.
				hti = _addThreadForSync(thRelayObject);
			};	

			_startWaiting(thRelayObject, hti, timeOut, false);
		};
	};

	/**  Method for waking up all threads that are waiting for object.
	 *   @param thRelayObject Object that relaied to running threads.
	 *   @throws InterruptedException
	 */
	public static void threadWaitInterrupt(
		Object thRelayObject
	) throws InterruptedException

		{
		synchronized (thRelayObject) {
			 // Wakes every waiter on the relay object; the queue and registration are left
			 // untouched.
			 thRelayObject.notifyAll();
		};
	};	

	/** Method for setting the object to be exchanged with threads.
	 *  @param thRelayObject Object that relaied to running threads..
	 *  @param obj Object that will be exchenged with threads
	 *  @throws InterruptedException if relayed object is not registred
	 *  in syncTable.
	 */
	public static void setThRelaitedObject(
		Object thRelayObject 
		, Object obj
	) throws InterruptedException 

		{
		synchronized (thRelayObject) {
			// Throws InterruptedException, not a wait interrupt, when the relay object is
			// unregistered.
			HangingThreadInfo hti = getHTI(thRelayObject);

			hti.setObject(obj);
		};
	};  

	/** Method returns object that exchenged with threads.
	 *  @param thRelayObject Object for thread of caller.
	 *  @return Object that was exchenged with threads.
	 *  @throws InterruptedException if relayed object is not registred
	 *  in syncTable.
	 */
	public static Object getThRelaitedObject(
		Object thRelayObject
	) throws InterruptedException 

		{
		synchronized (thRelayObject) {
			HangingThreadInfo hti = getHTI(thRelayObject);

			// Null when nothing is queued; this never waits.
			return hti.getObject();
		}
	};   

	/** Method set the object and informs threads waiting on thRelayObject.
	 *  If thRelayObject was not registered it is registered first.
	 *  @param thRelayObject Object for thread of caller.
	 *  @param obj Object that is set to exchengig.
	 */
	public static void setObjectAndNotifyThread(
		Object thRelayObject
		, Object obj
	) {
		synchronized (thRelayObject) {
			HangingThreadInfo hti = null;

			try {
				hti = getHTI(thRelayObject);
				Logger.debugMessage("Thread HTI: "+hti+" : "+thRelayObject);
				hti.setObject(obj);
				threadWaitInterrupt(thRelayObject);
			} catch (InterruptedException ie) {
				// When the relay object was unregistered it is registered and the object queued,
				// but no notify is sent.
				hti = _addThreadForSync(thRelayObject);
				hti.setObject(obj);
			};
		};
	};


	/** Method returns object that exchenged with threads or thread will
	 *  will wait and then object will be returned.
	 *  @param thRelayObject Object for thread of caller.
	 *  @return Object that was exchenged with threads.
	 */
	public static Object getThRelaitedObjectOrWait(
		Object thRelayObject
	) {
		synchronized (thRelayObject) {
			HangingThreadInfo hti = null;

			try {
				hti = getHTI(thRelayObject);

			} catch (InterruptedException ie) {
				hti = _addThreadForSync(thRelayObject);
			};
			Logger.debugMessage("Thread HTI: "+hti+" : "+thRelayObject);
			// The empty check and the wait both run under the relay object monitor, and setters
			// take the same monitor, so an object set in between cannot be missed.
			Object obj = hti.getObject();

			if (obj == null) {
				try {
					// Waits without a time limit; waking up from threadWaitInterrupt or
					// deleteThreadInfo leaves the queue empty, so null can still be returned.
					_startWaiting(thRelayObject, hti, 0, true);
				} catch (TimeOutReachedException tore) {
					//This should never happen
				};

				obj = hti.getObject();
			};

			return obj;
		}
	};

	/** This method deletes thRelayObject from syncronised objects and 
	 *  do notify for all wailing thread on thRelayObject.
	 *  @param thRelayObject Object that will be deleted and that 
	 *  all suspended threads wait.
	 */
	public static void deleteThreadInfo(
		Object thRelayObject
	) {
		synchronized (thRelayObject) {
			HangingThreadInfo hti = null;
	
			try {
				hti = getHTI(thRelayObject);
	
				// Waiters are woken before the entry is removed. A waiter that already holds its
				// HangingThreadInfo keeps reading the removed queue, while later lookups throw.
				thRelayObject.notifyAll();
			} catch (InterruptedException ie) {
			};
	
			if (hti != null) {
				synchronized (syncTable) {
					syncTable.remove(thRelayObject);
				};
			};
		};
	};	


	/**  Method for removing object that is exchanenged with 
	 *   with threads. It is obligatory, that this object corespond
	 *   to add ovject.
	 *   @param thRelayObject Object for thread of caller.
	 *   @param obj Object that will be removed. It should be 
	 *   the same object that was set to exchage.
	 */
	public static void removeThreadInfoObject(
		Object thRelayObject
		, Object obj
	) {
		// Does nothing when the relay object is unregistered.
		synchronized (thRelayObject) {
			try {
				HangingThreadInfo hti = getHTI(thRelayObject);
	
				hti.removeObject(obj);
			} catch (InterruptedException ie) {
			};
		};
	};

	/** Method return object wait status. For nun registered objects
	 *  it will return false.
	 */
	public boolean objThreadStatus(
		Object thRelayObject
	) {
		synchronized (thRelayObject) {
			HangingThreadInfo hti = null;

			try {
				hti = getHTI(thRelayObject);
			} catch (InterruptedException ie) {
				return false;
			};

			return hti.holdFlag;
		}
	};


	//============================  Geters and process methods ==================

	// Main method for starting wait for thRelayObject
	protected static void _startWaiting(
		Object thRelayObject
		, HangingThreadInfo hti
		, int timeOut
		, boolean oneThread
	) throws TimeOutReachedException

		{
		if (oneThread) {
			// Wakes other waiters so they can take their turn; they only run once this thread
			// releases the monitor inside wait().
			thRelayObject.notifyAll();
		};

		synchronized (hti) {
			 hti.holdFlag = true;
		};

		try {
			// Zero or negative timeOut waits until notified, with no limit.
			if (timeOut > 0) {
				long time = System.currentTimeMillis();

   				thRelayObject.wait(timeOut);
	
				// Timeout is judged by elapsed time, not by how wait returned. Example: timeOut
				// 500 with 502 ms elapsed throws; a notify after 300 ms returns normally.
				if ((System.currentTimeMillis()-time) >= (new Integer(timeOut)).longValue()) {
					throw new TimeOutReachedException("Timeout reached.");
				};
			} else { 
   				thRelayObject.wait();
			};
 		} catch (InterruptedException ie) {
		};

 		// Cleared without the hti lock, unlike the set above.
 		hti.holdFlag = false;
	};

	// Method returns new HangingThreadInfo class and adds it to 
	// syncTable with thRelayObject for key.
	protected static HangingThreadInfo _addThreadForSync(
		Object thRelayObject
	) {
		HangingThreadInfo hti = new HangingThreadInfo();

		synchronized (syncTable) { 
			// Overwrites any earlier entry for an equal key.
			syncTable.put(thRelayObject,hti);
		};

		return hti;
	};

	// Method returns HangingThreadInfo from syncTabel corespondint to
	// thRelayObject. If such object not registered throws InterruptedException
	protected synchronized static HangingThreadInfo getHTI(
		Object thRelayObject
	) throws InterruptedException {
		HangingThreadInfo hti = null;

		synchronized (syncTable) {
			hti = (HangingThreadInfo)syncTable.get(thRelayObject);
		};

		if (hti == null) {
			throw new InterruptedException("Thread relaited to object: "+thRelayObject+"was not regestred");
		}; 

		return hti;
	};
}
