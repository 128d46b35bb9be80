/*
 * Holds per-relay state for ThreadsSync: a queue of exchanged objects, locked on the vector itself
 * and handed out oldest first by getObject (null when empty), plus a flag set while a thread
 * waits.
 */
package tonga.external.tsync;

import java.util.Vector;

class HangingThreadInfo { 
    Boolean  syncVar = new Boolean(true);
    boolean  holdFlag = false;
    Vector exchangeObjects = new Vector(3);

    public void setObject(Object obj){
	synchronized(exchangeObjects){
	    exchangeObjects.add(obj);
	}
    }
    
    public Object getObject(){ 
	synchronized(exchangeObjects){
	    if(exchangeObjects.size() > 0){
		return exchangeObjects.remove(0);
	    }
	    else{
		return null;
	    }
	}
    }
    
    public void removeObject(Object obj){
	synchronized(exchangeObjects){
	    exchangeObjects.remove(obj);
	}
    }
}
