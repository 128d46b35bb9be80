/*
 * Lets threads hand objects to each other through a shared relay object: syncTable maps each relay
 * to a HangingThreadInfo that holds a queue of objects and a waiting flag, and threads wait and
 * notify on the relay's own monitor. Every public entry point locks the relay first, so waits and
 * notifies on it pair up. A consumer can block in getThRelaitedObjectOrWait until a producer calls
 * setObjectAndNotifyThread. Lookups that need an existing entry go through getHTI, which reports
 * an unregistered relay by throwing InterruptedException, and several callers catch that to
 * register the relay on the spot.
 */
package tonga.external.tsync;

import java.util.Hashtable;

import tonga.util.logger.Logger;

public class ThreadsSync { 
    public static final boolean IS_HOLDING = true;
    public static final boolean IS_NOT_HOLDING = false;

    /**
     * Maps relay objects to their HangingThreadInfo, keyed by the relay's equals and hashCode; a
     * null relay already fails at synchronized with a NullPointerException.
     */
    public static Hashtable syncTable = new Hashtable();

    /** 
     * Add the thread to the list of waiting threads. Do not start waiting.
     **/
    public static void addThreadForSync(Object thRelayObject){ 
	    synchronized(thRelayObject){
		_addThreadForSync(thRelayObject);
	    }
    }
    
    /**
     * Waits with no time limit: -1 is not positive, so _startWaiting uses plain wait() and the
     * timeout exception cannot occur.
     */
    public static void startWaiting(Object  thRelayObject) { 
	    synchronized(thRelayObject){
		try {
		    startWaiting(thRelayObject, -1);
		}
		catch(TimeOutReachedException tore){
		}
	    }
    }


    /**
     * An unregistered relay is registered on the spot instead of failing, so waiting needs no
     * prior addThreadForSync call.
     */
    public static void startWaiting(Object  thRelayObject, int timeOut) throws TimeOutReachedException { 
	    synchronized(thRelayObject){
		HangingThreadInfo hti = null; 
		try{
		    hti = getHTI(thRelayObject);
		}
		catch(InterruptedException ie){
		    hti = _addThreadForSync( thRelayObject);
		}
		_startWaiting(thRelayObject, hti, timeOut, false);
	    }
    }

    

    /**
     * Wakes every thread waiting on the relay's monitor; the body itself never throws the declared
     * InterruptedException.
     */
    static public void threadWaitInterrupt(Object thRelayObject) throws InterruptedException{
	    synchronized(thRelayObject){
		thRelayObject.notifyAll();
	    }
     }

    /**
     * Queues obj without waking anyone; throws InterruptedException if the relay has no entry.
     */
    static public void setThRelaitedObject(Object thRelayObject, Object obj) throws InterruptedException{ 
	    synchronized(thRelayObject){
		HangingThreadInfo hti = getHTI(thRelayObject);
		hti.setObject(obj);
	    }
    }

    /**
     * Takes the oldest queued object, or null if the queue is empty; throws InterruptedException
     * if the relay has no entry.
     */
    static public Object getThRelaitedObject(Object thRelayObject) throws InterruptedException{
	    synchronized(thRelayObject){
		HangingThreadInfo hti = getHTI( thRelayObject);
		return hti.getObject();
	    }
    }

    /**
     * Queues obj, then wakes the waiters; for an unregistered relay a fresh entry is created and
     * obj is queued without a notify.
     */
    static public void setObjectAndNotifyThread(Object thRelayObject, Object obj){
	    synchronized(thRelayObject){
		HangingThreadInfo hti = null;

		try{ 
		    hti = getHTI(thRelayObject);
		    hti.setObject(obj);
		    threadWaitInterrupt(thRelayObject);
		}
		catch(InterruptedException ie){
		    hti = _addThreadForSync(thRelayObject);
		    hti.setObject(obj);
		}
	    }
    }

    /**
     * Returns a queued object at once if one exists; otherwise it wakes other waiters on the
     * relay, waits without a time limit, then takes from the queue.
     */
    static public Object getThRelaitedObjectOrWait(Object thRelayObject){
	    synchronized(thRelayObject){
		HangingThreadInfo hti = null;

		try{ 
		    hti = getHTI(thRelayObject);
		}
		catch(InterruptedException ie){
		    hti = _addThreadForSync(thRelayObject);
		}
		Object obj = hti.getObject();

		if(obj == null){
		    // Any non-positive timeout gives an untimed wait, so 0 and -1 act alike.
		    try{
			// attension i pass a 0 instead -1
			_startWaiting(thRelayObject, hti, 0, true);
		    }
		    catch(TimeOutReachedException tore){
		    }
		
		    // Null if the wake-up came with nothing queued, for instance from the notifyAll in
		    // deleteThreadInfo.
		    return hti.getObject();
		}
		else{
		    return obj;
		}
	    }
    }
    
    /**
     * Woken threads cannot resume until this method releases the relay lock, so by then the entry
     * is already gone.
     */
    static public void deleteThreadInfo(Object thRelayObject){     
	    synchronized(thRelayObject){
		HangingThreadInfo hti = null;
		try{
		    if((hti = getHTI(thRelayObject)) != null){
			// finish waiting if someone is waiting rigth now 
			thRelayObject.notifyAll();
		    }
		}catch(InterruptedException ie){}
		if(hti != null){
		    synchronized(syncTable){
			// remove the threadInfo for the threadRelayObject
			syncTable.remove(thRelayObject);
		    }
		}
	    }
    }

   /**
    * An unregistered relay is silently ignored.
    */
   static public void removeThreadInfoObject(Object thRelayObject, Object obj){
       synchronized(thRelayObject){
	   try{
	       HangingThreadInfo hti = getHTI(thRelayObject);
	       hti.removeObject(obj);
	   } catch(InterruptedException ie){
	       // do nothing
	   }
       } 
   }

    /**
     * Unlike the rest this is an instance method; it reports whether a thread is currently inside
     * _startWaiting for the relay, and false when the relay is unregistered.
     */
    public boolean objThreadStatus(Object thRelayObject){
	    synchronized(thRelayObject){
		HangingThreadInfo hti = null;
		try{
		    hti = getHTI(thRelayObject);
		}catch(InterruptedException ie){
		    return IS_NOT_HOLDING;
		}
		return hti.holdFlag;
	    }
    }

    /**
     * The caller must hold the relay's monitor, as wait and notifyAll require it, otherwise
     * IllegalMonitorStateException is thrown. With oneThread set, other waiters on the relay are
     * woken before this thread waits.
     */
    static  protected void _startWaiting(Object thRelayObject, HangingThreadInfo hti, int timeOut, boolean oneThread) throws TimeOutReachedException{
		if(oneThread){
		    Logger.debugMessage("Notifying..." +  hti.syncVar);
		    thRelayObject.notifyAll();
		}
		synchronized(hti){
		    hti.holdFlag =  IS_HOLDING;
		}
		// An interrupt ends the wait just as a notify does.
		try {
		    // Only a positive timeout is timed, and timing out is detected by elapsed time: with
		    // timeOut 500, waking after 200 ms returns normally and waking after 501 ms throws.
		    if(timeOut > 0){
			long time = System.currentTimeMillis(); 
			
			thRelayObject.wait(timeOut);
			if((System.currentTimeMillis() - time) > new Integer(timeOut).longValue()){
			    throw new TimeOutReachedException("Timeout reached.");
			}
		    }
		    else {
			thRelayObject.wait();
		    }
		}          
		catch(InterruptedException ie){
		}
		hti.holdFlag =  IS_NOT_HOLDING;
    }

    /**
     * Always stores a fresh, empty entry, replacing any existing one and dropping the objects
     * queued in it.
     */
    static  protected HangingThreadInfo _addThreadForSync(Object thRelayObject) {
	HangingThreadInfo hti = new HangingThreadInfo();
	
	synchronized(syncTable){
	    syncTable.put(thRelayObject, hti);
	}

	return hti;
    } 

    /**
     * Absence is reported as InterruptedException rather than null; callers such as startWaiting
     * catch it to register the relay.
     */
    static protected synchronized HangingThreadInfo getHTI(Object thRelayObject) throws InterruptedException{
	HangingThreadInfo hti =  null; 
	
	synchronized(syncTable){
	    hti = (HangingThreadInfo)syncTable.get(thRelayObject);
	}
	
	if(hti == null){
	    throw new InterruptedException("Thread relaited to object: " + thRelayObject + "was not regestred"); 
	}
	return hti;
    }
 }
