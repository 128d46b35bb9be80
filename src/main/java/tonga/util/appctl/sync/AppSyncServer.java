package tonga.util.appctl.sync;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

/**
* Class <CODE>AppSyncServer</CODE> handles remote application synchronization via communication
* over a channel. It posts events to the remote side and "waits" for the desired event to be
* reported back when needed.
* 
* @see AppSyncLocal
* @see AppSyncClient
*/
public class AppSyncServer implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver
{
	/** Class can posts messages to. */
	protected String appName = null;
	/** Object that transfers the data. */
	protected ChannelOperator channelOper = null;
	/** Id of the communication channel. */
	private long channelId = 0;
	/** The object for thread synchronization via "ThreadsSync" */
	private Object syncObject = new Boolean(true);

	/**
	* Constructor.
	* If initialized with a channel operator, registers itself within AppControl and
	* uses the parameters for communication and event synchronization. 
	*
	* @param _appName Synced application name.
	* @param chOper Channel Operator to transfer sync data.
	* @param _channelId The ID of the channel.
	*
	* @see AppControlObj
	*/
	public AppSyncServer(String _appName, ChannelOperator chOper, long _channelId)
	{
		// Registers with AppControl only when a channel operator is given. AppSyncLocal passes
		// null and registers itself.
		appName = _appName;

		channelOper = chOper;
		channelId = _channelId;
		if(channelOper != null)
			AppControl.getControl().registerApplication(_appName, this);
	}

	/**
	* Method implements <CODE>ObjectReceiver</CODE> interface. Every object that
	* is specific for the class is handled here.
	*
	* @param obj The object from type "SyncDataTransf" that has to be handled into this class.
	*
	* @return true of the object is not from "SyncDataTransf" type.
	*/
	public boolean checkObject(Object obj)
	{
		// Returns false once a SyncDataTransf is taken and true for any other object, so other
		// receivers can handle it.
		if(SyncDataTransf.class.isInstance(obj))
		{
			// A RESPOND_EXPECTED_EVENT reply is handed, through syncObject, to the thread waiting
			// in setExpectedEvent. Every other command is treated as an event for the local
			// application.
			if(((SyncDataTransf)obj).getCmd() == SyncDataTransf.RESPOND_EXPECTED_EVENT)
			{
				try
				{
					synchronized(syncObject)
					{
						// !!!! This one is not thread safe with two or more events waiting!!!!
						ThreadsSync.setObjectAndNotifyThread(syncObject, ((SyncDataTransf)obj).getObject());
					}
				}
				catch(Exception e)
				{
					Logger.reportException("Thread sync problem!!!", e);
				}
			}
			else
				receiveEvent((AppControlObj)((SyncDataTransf)obj).getObject());
			return false;
		}
		return true;
	}

	/**
	* Net control operations are not processed by this class.
	*
	* @param code Specifies the command (event).
	*/
	public void checkNetCtlOperation(int code)
	{
	}

	/**
	* Posts the requested event over the channel.
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of the requested event.
	*
	* @exception IOException if the event could not be written to the channel.
	*/
	public void postEvent(AppControlObj ctlObj) throws IOException
	{
		Logger.debugMessage("AppSyncServer::postEvent: "+ctlObj);

		// Needs a channel operator, so it fails when constructed with null. AppSyncLocal overrides
		// this method.
		channelOper.writeObject(new SyncDataTransf(ctlObj, channelId));
	}

	/**
	* Tells to ChannelOperator that application wants to wait for specific (ctlObj) event. It 
	* uses <CODE>ThreadsSync</CODE> to syncronize server thread. After synchronization 
	* is back (via <CODE>setObjectAndNotifyThread</CODE>), the thread continues it's execution and
	* returns the submitted object.
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of needed event.
	*
	* @return The submited object via  <CODE>setObjectAndNotifyThread</CODE>, or null on failure.
	*
	* @exception IOException if the request could not be written to the channel.
	*
	* @see ThreadsSync
	* @see SyncDataTransf
	* @see AppControlObj
	* @see AppSyncClient#setExpectedEvent(AppControlObj ctlObj)
	*/
	public Object setExpectedEvent(AppControlObj ctlObj) throws IOException
	{
		// The request is sent and waiting starts while syncObject is held. checkObject takes the
		// same lock before it hands over the reply.
		synchronized(syncObject)
		{
			channelOper.writeObject(new SyncDataTransf(SyncDataTransf.SET_EXPECTED_EVENT, ctlObj, channelId));
			ThreadsSync.startWaiting(syncObject);
		}

		try
		{
			// Returns the remote reply, which is null when no event matched there. Any exception
			// is logged and also yields null.
			return ThreadsSync.getThRelaitedObject(syncObject);
		}
		catch(Exception e)
		{
			Logger.reportException("ThreadsSync exception: ", e);
		}

		return null;
	}

	/**
	* Method is called when <CODE>AppControlObj</CODE> object has been received
	* via channel. The <CODE>ctlObj</CODE> will be posted to the application
	* through <CODE>AppControl</CODE>. 
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> object to be processed. 
	*
	* @see tonga.util.appctl.AppControlObj
	*/
	public void receiveEvent(AppControlObj ctlObj)
	{
		try
		{
			// If no application is registered under appName, the exception is logged and the event
			// is dropped.
			AppControl.postApplicationEvent(appName, ctlObj);
		}
		catch(NoSuchAppException nsae)
		{
			Logger.reportException(nsae);
		}
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and must not be called.
	*
	* @param buff The array of characters to be written.
	* @param offset An integer specifying the offset into the array.
	* @param length An integer specifying the number of characters to write.
	*
	* @exception IOException always.
	*/
	public void writeBytes(char[] buff, int offset, int length) throws IOException
	{
		// This class does not scan stream data. AppSyncLocal overrides both write methods.
		throw new IOException("This function: write(Object, int, int) should not be called.");
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and must not be called.
	*
	* @param str "Event" string that has to be handled.
	*
	* @exception IOException always.
	*/
	public void writeString(String str) throws IOException
	{
		throw new IOException("This function: write(Object, int, int) should not be called.");
	}

	/**
	* Does nothing
	*/
	public void close() throws IOException
	{
	}

	/**
	* Does nothing
	*
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it does nothing.
	*
	* @param nSepar Output stream data separator to pass incoming data to.
	*
	* @see OutputStreamDataSeparator
	*/
	public void setNextSeparator(OutputStreamDataSeparator nSepar)
	{
	}

	/**
	* Does nothing
	*
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it does nothing.
	* 
	* @param oStream Writer for the output.
	*
	* @see OutputStreamDataSeparator
	*/
	public void setStream(Writer oStream)
	{
	}
}
