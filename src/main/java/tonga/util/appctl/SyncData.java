/*
 * Holds per-application state kept in AppControl's registry: the name, the poster that delivers
 * events to the application, and the last context text received from it. A thread waiting for
 * registration may create an entry without a poster; startWaiting then loops until
 * registerApplication supplies one through accessPoster and wakes the waiter. Once a poster is
 * set, messages go out through it as AppControlObj, and setContext stores the reply that
 * getContext returns.
 */
package tonga.util.appctl;

import java.io.IOException;

import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;

class SyncData {
	
	protected String appName = null;
	protected AppEventPoster poster = null;
	protected String context = null;
	
	public SyncData( String name )
	{
		appName = name;
	}

	public SyncData( String name, AppEventPoster poster )
	{
		appName = name;
		this.poster = poster;
	}

	public SyncData( AppEventPoster poster )
	{
		this.poster = poster;
	}


	/**
	 * Acts as getter and setter: a null argument leaves the poster unchanged, so startWaiting can
	 * call accessPoster(null) to read it under this object's lock.
	 */
	public synchronized AppEventPoster accessPoster( AppEventPoster poster ) {
		if ( poster != null) {
			this.poster = poster;
		}
		return this.poster;
	}


	public void startWaiting( Object waitObj, int timeout )
		throws AppWaitStatTimeOutException      
	{
		// watch in cycle because other threads can change poster time to time
		while  (accessPoster( null ) == null) {
			try {
				Logger.debugMessage( "Start "+appName+" waiting on: "+waitObj );
				// A timeout of -1 selects the global millisecond default; any other value is
				// seconds, so 30 becomes 30000.
				ThreadsSync.startWaiting( waitObj, 
									  timeout == -1 ? 
									  AppControl.STATUS_WAIT_TIMEOUT : timeout*1000 
				);

				Logger.debugMessage( "Continue "+appName+" waiting on: "+waitObj );
			}
			catch ( Exception e ) {
				// Any failure of the wait, a timeout or otherwise, ends the loop with this
				// exception.
				throw new AppWaitStatTimeOutException(
					"Did not received the status registration from app: "+
					appName
				);
			}
		}
	}

	public String getContext()
	{
		// A missing context reads as an empty string.
		return context == null ? "" : context;
	}

	public void setContext( String context)
	{
		this.context = context;
	}

	public String setExpectedEvent( String str)
	{
		try {
			AppControlObj aco = (AppControlObj)poster.setExpectedEvent
				(new AppControlObj(AppControlObj.EVENT_RECEIVED, str));
			// A null reply or any exception gives null, which AppControl treats as the event not
			// yet seen and so starts waiting.
			return aco == null ? null : aco.getContext();
		}
		catch ( Exception e) {
			Logger.reportException( e );
			return null;
		}


	}

	public void finishSession()
	{
		try {
			poster.setExpectedEvent
				(new AppControlObj(AppControlObj.FINISH_SESSION, null));
		} 
		catch ( Exception e) {
			Logger.reportException( e );
		}
	}

	public void postEventToApplication(String event, boolean interpol)
		throws IOException
	{
		poster.postEvent(new AppControlObj(AppControlObj.EVENT_RECEIVED, event, interpol));
	}
}
