package tonga.util.appctl;

import java.io.IOException;
import java.util.Hashtable;

import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

/**
 * Registry of SyncData entries keyed by application name. A waiter may create an entry before the
 * application registers, and registerApplication then completes that same entry. Both sides lock
 * registeredApps while reading or changing the map.
 */
public class AppControl 
{
	/**
	 * Held in milliseconds; the default 300000 is 5 minutes. It is used whenever a timeout of -1
	 * is passed.
	 */
	public static int 	STATUS_WAIT_TIMEOUT = 300000; // 5 min in msec
	protected static Hashtable registeredApps = new Hashtable();
	
	private static AppControl appControl = null;
	
	protected AppControl()
	{	
	}
	
	/**
	 * gets single synchronizer object (singleton)
	 *
	 * @return application singleton
	 */
	public static AppControl getControl()
	{
		if (appControl == null)
			appControl = new AppControl();
		return appControl;
	}
	
	/**
	 * Sets global wait state timeout: checkForStatusOrWait() uses this value
	 * when no timeout is given and throws an exception when it is reached.
	 *
	 * @param sec integer seconds
	 */
	public static void setGlobalTimeout( int sec ) {
		// Seconds are converted to milliseconds, e.g. 90 gives 90000.
		STATUS_WAIT_TIMEOUT = sec*1000;
	}

	/**
	 * Sets global wait state timeout: checkForStatusOrWait() uses this value
	 * when no timeout is given and throws an exception when it is reached.
	 *
	 * @param secStr integer seconds as the string
	 */
	public static void setGlobalTimeout( String secStr )
		throws NumberFormatException 
	{
		setGlobalTimeout( Integer.parseInt(secStr) );
	}


	/**
	 * Registers application in application sync provider
	 *
	 * @param appName - registered application name
	 * @param poster  event poster for the application
	 */
	public static void registerApplication(String appName, AppEventPoster poster)
	{
		synchronized( registeredApps ) {
			// check if something is already waiting for this application registration
			SyncData sd = (SyncData) registeredApps.get(appName);
			Logger.debugMessage("registerApplication if: "+ appName +"; poster: "+poster+"; SyncData: "+sd);
			Logger.debugMessage("registerApplication registeredApps: "+registeredApps);
            // A placeholder left by setRegExpectant is completed in place rather than replaced, so
            // the waiter blocked on registeredApps sees the poster in its own entry. Registering a
            // name that already has a poster replaces that poster.
            if (sd != null) {
				sd.accessPoster(poster);
				Logger.debugMessage("registerApplication: "+ appName +"; poster: "+poster+"; SyncData: "+sd);
				// wake up appropriate thread;
				try { ThreadsSync.threadWaitInterrupt( registeredApps );} catch ( InterruptedException ie ) {}
			} else {
				Logger.debugMessage("registerApplication: "+ appName +"; poster: "+poster);
				registeredApps.put(appName, new SyncData(appName, poster));
			}
		}
	}

	/**
	 * Blocks until an application with this name registers a poster, waiting on registeredApps,
	 * the object registerApplication signals. It returns at once if any entry already exists, and
	 * a timeout of -1 means STATUS_WAIT_TIMEOUT.
	 */
	public static void setRegExpectant(String appName, int timeout)
		throws AppWaitStatTimeOutException
	{
		synchronized( registeredApps ) {
			SyncData sd = (SyncData) registeredApps.get(appName);
			if (sd != null) {
				// existing application
				return;
			} else {
				sd = new SyncData( appName );
				registeredApps.put( appName, sd );
				try {
					sd.startWaiting( registeredApps, timeout );
				} 
				catch ( AppWaitStatTimeOutException awstoe ) {
					// The placeholder is dropped on timeout so a later registerApplication creates
					// a fresh entry instead of filling one nobody waits on.
					registeredApps.remove( appName );
					throw awstoe;
				} // on timeout the expectant is removed and the exception
				// is passed on to the caller
			}
		}
	}

	
	/**
	 * UnRegisters application from the sync provider
	 *
	 * @param appName - application name
	 */
	public static void unregisterApplication(String appName)
	{
		if (registeredApps == null) 
			return;
		SyncData appData = null;
		synchronized( registeredApps ) {
			// The entry is removed under the map lock, and threads waiting on it are woken after
			// the lock is released.
			appData = (SyncData) registeredApps.remove(appName);
		}
		if (appData == null) 
			return;
		// this is message interruption 
		// it will clean all pending waiting threads ...
		try { ThreadsSync.threadWaitInterrupt( appData );} catch ( InterruptedException ie ) {}
	}

	
	/**
	 * waits for speciffic status is set for the application
	 *
	 * @param appName - awaited application name
	 * @param stat    - the string that application must set with postEvent
	 */
	public static String checkForStatusOrWait(String appName, String stat)
		throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException
	{
		// -1 selects the global STATUS_WAIT_TIMEOUT.
		return checkForStatusOrWait(appName, stat, -1);
	}


	/**
	 * waits for speciffic status is set for the application with timeout
	 *
	 * @param appName - awaited application name
	 * @param stat    - the string that application must set with postEvent
	 *
	 * @param timeout  - timeout time in seconds.. if not received the message 
	 *            in the timeout seconds exception will be thrown
	 */
	public static String checkForStatusOrWait(String appName, String stat, 
											  int timeout)
		throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException
	{
		// find the synchronization resources
		SyncData appData = null;
		synchronized( registeredApps ) {
			appData = (SyncData) registeredApps.get(appName);
		}
		// if same process is waiting now for the registration status the
		//	status will be "registration"
		if (stat != null && stat.equals( "registration" )) {
			if (appData == null) 
				setRegExpectant(appName, timeout);
			return "Application \"" + appName + "\" is registred.\n";
		} 
		if (appData == null) 
			throw new NoSuchAppException("Wait ERROR: Application \"" + appName
										 + "\" was not registred for sync; waiting for event: "+stat);
		// ends sync session
		if (stat.equals("finish_session")) {
			appData.finishSession();
			unregisterApplication(appName);
			return "";
		}
		
		try {

			// postApplicationEvent takes this same lock before setting the context and signalling,
			// so the reply cannot be signalled between the poster check and the start of the wait.
			synchronized ( appData ) {
				String resp = null;
				

				// A non-null answer means the poster already holds the event, so its context is
				// returned without waiting.
				if ((resp = appData.setExpectedEvent(stat)) != null ) {
					return resp;
				}

				Logger.debugMessageOut("Start wating on: "+ appData);
				// The timeout is converted from seconds to milliseconds, e.g. 30 gives 30000.
				ThreadsSync.startWaiting(appData, timeout != -1 ? timeout*1000 : STATUS_WAIT_TIMEOUT);
				// Context set by postApplicationEvent, or "" if none was set.
				return appData.getContext();
			}
		} 
		catch (TimeOutReachedException tore) {
			throw new AppWaitStatTimeOutException("Did not receive the status '"+
							   stat+ "' from app: "+appName);
		}
		finally {
			// Thread bookkeeping is cleared on every exit, including the early return and a
			// timeout.
			ThreadsSync.deleteThreadInfo( appData );
		}
	}

	/**
	 * Gives event to the application. The string is any arbitrary.
	 *
	 * @param appName - application name
	 * @param event   - the string representing the event
	 */
	public static void postEventToApplication(String appName, String event)
		throws NoSuchAppException, IOException
	{
		postEventToApplication(appName, event, false);
	}
		
	
	
	
	/**
	 * Gives event to the application. The string is any arbitrary.
	 *
	 * @param appName - application name
	 * @param event   - the string representing the event
	 * @param withInterpolation interpret string for \n \t, ...
	 */
	public static void postEventToApplication(String appName, String event, boolean withInterpolation)
		throws NoSuchAppException, IOException
	{
		Logger.debugMessageOut("Posting event "+event+ " to "+appName);
		if (registeredApps == null) 
			throw new NoSuchAppException("Post ERROR: Application \"" + appName
			     + "\" was not registredfor sync");
		SyncData appData = null;

		synchronized( registeredApps ) {
			appData = (SyncData) registeredApps.get(appName);
		}
		
		if (appData == null) 
			throw new NoSuchAppException("Post ERROR: Application \"" + appName
									 + "\" was not registred for sync");
		// Escapes are expanded here before the event reaches the poster.
		appData.postEventToApplication(withInterpolation ? parseString(event) : event, withInterpolation);
	}
	
	
	
	
	/**
	 * method that custom application uses to generates event.
	 *
	 * @param appName - application name
	 * @param ctlObj  - event object containing event
	 */
	public static void postApplicationEvent(String appName, AppControlObj ctlObj)
		throws NoSuchAppException
	{
		// Application side of the exchange: stores the reply context and wakes the thread blocked
		// in checkForStatusOrWait.
		Logger.debugMessageOut("Received event from "+appName+"; found in context: "+ctlObj);
		SyncData appData = null;

		synchronized( registeredApps ) {
			appData = (SyncData) registeredApps.get(appName);
		}
		Logger.debugMessageOut("Received event from "+appName+"; SyncData: "+appData);
		if (appData == null) {
			if (ctlObj.getStatus() != AppControlObj.FINISH_SESSION) {
				throw new NoSuchAppException( "postApplicationEvent ERROR: Application \"" + 
											  appName + "\" was not registred for sync" );
			} else {
				// closing a session that was never openned - there was
				//	probably timeout on message 
				return;
			}
		} 

		synchronized ( appData ) {
			appData.setContext(ctlObj.getContext());
			// FINISH_SESSION also removes the entry, so later posts for this name fail until it
			// registers again.
			if (ctlObj.getStatus() == AppControlObj.FINISH_SESSION) 
				unregisterApplication(appName);
			Logger.debugMessageOut("Received event from "+appName+"; context: "+
							   ctlObj.getContext());
			try { 
				ThreadsSync.threadWaitInterrupt( appData );
			} catch ( InterruptedException ie ) {
			}
		}
		Logger.debugMessageOut("Received event from "+appName+" done.");
	}

	/**
	 * Replaces escape sequences (\n, \t, ...) with their characters
	 *
	 * @param str the string to parse
	 */
	public static String parseString( String str)
	{
		// Null or empty input gives "".
		if (str == null || str.length() == 0) return "";

    	StringBuffer buffer = new StringBuffer( str );
    	StringBuffer newStr = new StringBuffer();

   		int m;
    	int length = buffer.length();
    	char ch;
    	// A backslash followed by one of a, b, f, n, r, t or v becomes that control character,
    	// e.g. a, backslash, t, b gives "a", a tab, "b". A backslash before any other character is
    	// dropped and the character is kept.
    	for( m = 0; m<length - 1;) {
    	
        	if( buffer.charAt(m++) == '\\' ) {
	      		// предыдущий символ - escape
	      		switch( buffer.charAt(m) ) {
				case 'a':
	    	  		ch = 0x07;
	    	  		break;
				case 'b':
	    	  		ch = 0x08;
	    	  		break;
				case 'f':
	    	  		ch = 0x0C;
	    	  		break;
				case 'n':
	    	  		ch = 0x0A;
	    	  		break;
				case 'r':
	    	  		ch = 0x0D;
	    	  		break;
				case 't':
	    	  		ch = 0x09;
	    	  		break;
				case 'v':
	    	  		ch = 0x0B;
	    	  		break;
				default:
	    	  		newStr.append( buffer.charAt( m++ ) );
	    	  		continue;
	      		}
	      		newStr.append( ch );
	      		m++;
			} else {
	      		// предыдущий символ не escape
	      		newStr.append( ch = buffer.charAt( m-1 ) );
			}
		}
		
		
		// The loop stops one character early, so the last character, even a lone trailing
		// backslash, is copied as is.
		if ( m < length ) {
	  		newStr.append( buffer.charAt( m ) );
		}
		return new String( newStr );
    }
		
}
