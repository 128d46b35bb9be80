package tonga.util.appctl.sync;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.appctl.sync.interfaces.Defs;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
* Class <CODE>AppSyncClient</CODE> is remote application synchronization module. It represents Tonga "event" 
* tunning to application that is executing on another machine within the net. Incoming data is scanned
* for "events", which are matched against the expected pattern or stored in an internal database,
* and the rest of the data is passed to the next separator.
*/
public class AppSyncClient implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver
{
	// This tail string is being saved and will be written with head of the 
	// next incoming string.
	private String savedTail = null;
	
	/** Object that transfers the data. */
	protected ChannelOperator channelOper = null;
	/** AppSyncClient can be chained as stream separator with another one of the same kind. */
	protected OutputStreamDataSeparator nextSeparator = null;
	/** The Writer that links the TonApp with RemoteApp. */
	protected Writer output = null;
	/** Id of the communication channel. */
	private long channelId = 0;

	/** Expected pattern for filtering event */
	protected Pattern expectedPattern = null;
	/** Buffer storing incoming events */
	protected Vector<String> eventDB = new Vector<String>();

	/**
	* Constructor.
	* Sends an <CODE>AppControlObj</CODE> of INIT_SESSION_SYNC type over the channel.
	*
	* @param chOper Communication module with another AppSyncClient
	* @param _cid Id of the comunication channel
	*
	* @exception IOException if the operator could not write nto the channel.
	*/
	public AppSyncClient(ChannelOperator chOper, long _cid) throws IOException
	{
		// The session is announced as soon as the object exists. If that write fails, the
		// IOException leaves the constructor and no client is created.
		channelOper = chOper;
		channelId = _cid;
		channelOper.writeObject(new AppControlObj(AppControlObj.INIT_SESSION_SYNC, channelId));
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it is needed to
	* set the module that is next in stream data the router (like AppPlayer - ChannelManager 
	* pair). This module MUST be set when AppSyncClient object is constructed.
	*
	* @param nSepar Output stream data separator to pass incoming data to.
	*
	* @see tonga.util.output.interfaces.OutputStreamDataSeparator
	*/
	public void setNextSeparator(OutputStreamDataSeparator nSepar)
	{
		nextSeparator = nSepar;
	}

	/**
	* Specifies <CODE>Writer</CODE> for output to remott application.
	*/
	public void setStream(Writer wStream)
	{
		Logger.reportError("Setting stream");
		output = wStream;
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it is
	* used to pass data from the remote application.
	*
	* @param str The incoming string from remote application
	*/
	 public void writeString(String str) throws IOException
	{
		// Copies the string into a char array so both entry points share the buffering and
		// scanning in writeBytes. A null string throws NullPointerException.
		char arr[] = new char[str.length()];
		str.getChars(0, str.length(), arr, 0);
		writeBytes(arr, 0, arr.length);
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it is
	* used to pass data from the remote application. This is the main method to implement
	* recognition of incoming "events".
	*
	* @param buff The array of characters from remote application
	* @param offset An integer specifying the offset into the array.
	* @param length An integer specifying the number of characters to write.
	*/
	public void writeBytes(char[] buff, int offset, int length) throws IOException
	{
		int totLen = (savedTail == null) ? length : (savedTail.length() + length);

		Logger.debugMessage("AppSyncLocal::totLen: "+totLen+" : "+Defs.BASE_LENGTH);

		// Input is held back until the saved tail plus the new chars reach Defs.BASE_LENGTH, so a
		// marker split across calls can still be found. A null buff counts as empty text here, but
		// its length argument still counts toward totLen.
		if(totLen < Defs.BASE_LENGTH)
		{
			savedTail = ((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length));
			return;
		}

		// The held tail goes in front of the new data, so the scan sees both as one string.
		StringBuffer writeString = new StringBuffer(((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length)));

		Logger.debugMessage("AppSyncLocal::writeString: "+writeString);

		String str = writeString.toString();

		// The old tail is now inside writeString. It is set again below only for text that has to
		// wait for the next call.
		savedTail = null;

		int resB = 0, resE = 0;

		Logger.debugMessage("Waiting on eventDB with: "+str);
		// setExpectedEvent takes the same lock, so expectedPattern and eventDB are not changed by
		// both at once.
		synchronized(eventDB)
		{
			Logger.debugMessage("Continue on eventDB");
			// Events have the form "@SYNC_DATA:context@". The search resumes from resE. resE is
			// reset to 0 whenever text is cut out, because the old indexes no longer fit the
			// shortened string.
			while((resB = str.indexOf("@SYNC_DATA:", resE)) != -1)
			{
				// An opening marker has no closing @ yet. Everything from the marker on waits in
				// savedTail and is not forwarded.
				if((resE = str.indexOf("@", resB+1)) == -1)
				{
					savedTail = str.substring(resB);

					writeString = writeString.replace(resB, writeString.length(), "");

					break;
				}

				// Skips Defs.BASE_LENGTH chars from the marker start. That constant has to equal
				// the marker's length for the whole context to come out.
				String found = str.substring(resB + Defs.BASE_LENGTH, resE);

				if(expectedPattern != null)
				{

					Matcher m = expectedPattern.matcher(found);

					// The pattern serves a single event. It is cleared, and the event is sent back
					// over the channel as EVENT_RECEIVED inside an APP_EVENT transfer.
					if(m.matches())
					{
						expectedPattern = null;

						sendSyncData(new AppControlObj(AppControlObj.EVENT_RECEIVED, found));

						Logger.debugMessageOut("Found in string: "+writeString.toString()+" : "+resB+" : "+resE);

						writeString = writeString.replace(resB, resE+1, "");

						resB = resE = 0;

						str = writeString.toString();

						Logger.debugMessage("AppSyncLocal: adding to out: "+found+"; "+writeString+" : "+str);
					}
					else
					{

						writeString = writeString.replace(resB, resE+1, "");

						str = writeString.toString();

						resE = resB = 0;

						eventDB.add(found);

						Logger.debugMessage("AppSyncLocal: adding to DB: "+found+"; "+writeString+" : "+str);
					}
				}
				else
				{
					Logger.debugMessage("AppSyncLocal: adding to DB: "+found);

				writeString = writeString.replace(resB, resE+1, "");

				str = writeString.toString();

				resE = resB = 0;

				eventDB.add(found);
				}
			}
		}

		// Used only when no partial event is pending. The last Defs.BASE_LENGTH chars are kept
		// back in case a marker starts there. Example: with BASE_LENGTH + 5 chars, the first 5 are
		// forwarded and the rest wait. A string of at most BASE_LENGTH chars waits whole.
		if(savedTail == null && str.length() > 0)
		{
			int wrlen = (str.length() <= Defs.BASE_LENGTH) ? 0 : (str.length() - Defs.BASE_LENGTH);

			if(wrlen >= 0)
			{
				savedTail = str.substring(wrlen);

				writeString = writeString.replace(wrlen, str.length(), "");
			}
		}

		// Without a next separator, the text that is not an event is dropped.
		if(nextSeparator != null)
			nextSeparator.writeString(writeString.toString());
	}

	/**
	* Sends requested event to Tonga.
	* The <CODE>SyncDataTransf</CODE> object will contain command for application playing and
	* the context of the event.
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of the requested event.
	*
	* @exception IOException if the data could not be written to the channel.
	*/
	public void sendSyncData(AppControlObj ctlObj) throws IOException
	{
		// The two-argument SyncDataTransf constructor marks this transfer as APP_EVENT.
		channelOper.writeObject(new SyncDataTransf(ctlObj, channelId));
	}

	/**
	* Sends requested event to Tonga.
	* The <CODE>SyncDataTransf</CODE> object will contain command for application playing and
	* the context of the event.
	*
	* @param cmd The command to be sent to remote application.
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of the requested event.
	*
	* @exception IOException if the data could not be written to the channel.
	*/
	public void sendSyncData(int cmd, AppControlObj ctlObj) throws IOException
	{
		channelOper.writeObject(new SyncDataTransf(cmd, ctlObj, channelId));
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
		// Returns false once a SyncDataTransf is taken, even if handling it failed. Returns true
		// for any other object, so other receivers can handle it.
		if(SyncDataTransf.class.isInstance(obj))
		{
			// Any command other than APP_EVENT is handled as an expected-event request. The reply
			// carries null when no stored event matched.
			try
			{
				// An application event is posted directly to the application.
				if(((SyncDataTransf)obj).getCmd() == SyncDataTransf.APP_EVENT)
					postEvent((AppControlObj)((SyncDataTransf)obj).getObject());
				// Otherwise the object sets the expected event and the result is sent back.
				else
					sendSyncData(SyncDataTransf.RESPOND_EXPECTED_EVENT, (AppControlObj)setExpectedEvent((AppControlObj)((SyncDataTransf)obj).getObject()));
			}
			catch(IOException ioe)
			{
				Logger.reportError("Can not post event \""+((SyncDataTransf)obj).getObject()+"\" to application");
			}
			return false;
		}
		else 
			return true;
	}

	/**
	* Posts the requested event into tonApp
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of the requested event.
	*
	* @exception IOException if the <CODE>Writer</CODE> is not available or
	*					a problem with streaming was found.
	*/
	public void postEvent(AppControlObj ctlObj) throws IOException
	{
		postToApplication(ctlObj.getContext());
	}

	/**
	* Sets expected event in internal DB. It in fact generates formal Regular Expression which
	* will be handled agains incoming "events".
	*
	* @param ctlObj The <CODE>AppControlObj</CODE> representation of the requested event.
	*
	* @return An <CODE>AppControlObj</CODE> with the context if a stored event matches, otherwise null.
	*
	* @exception IOException if the event could not be regularized.
	* 
	* @see tonga.util.appctl.AppControlObj
	*/
	public Object setExpectedEvent(AppControlObj ctlObj) throws IOException
	{
		Logger.debugMessage("setExpectedEvent: "+ctlObj.getContext());

		// finish_session sends no pattern: the reply is null (a null pattern killed the reader thread)
		if(ctlObj.getContext() == null)
			return null;

		synchronized(eventDB)
		{
		// DOTALL lets "." match line terminators inside a context. An invalid expression throws
		// the unchecked PatternSyntaxException. A non-null return means a stored event already
		// matched and the pattern was cleared. With null, the pattern stays set and writeBytes
		// matches it against later input.
		expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);

		if(checkPatternEgainstEventDB())
			return new AppControlObj(eventDB.get(0));

		return null;
		}
	}

	/**
	* Net control operations are not processed by this class.
	*
	* @param code Specifies the command.
	*/
	public void checkNetCtlOperation(int code)
	{
	}

	/**
	* Closes event listening and posts the unrecognized data forward.
	*
	* @exception IOException if the session end could not be sent or 
	*					a problem with streaming was found.
	*/
	public void close() throws IOException
	{
		Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");

		// FINISH_SESSION goes out first. The held-back tail is then forwarded, so it reaches the
		// next separator before that separator is closed. Without a next separator, the tail is
		// dropped.
		try
		{
			sendSyncData(new AppControlObj(AppControlObj.FINISH_SESSION, null));
		}
		finally
		{
			if(nextSeparator != null)
			{
				if(savedTail != null)
					nextSeparator.writeString(savedTail);

				nextSeparator.close();
			}
		}
	}

	/**
	* Post events forward to tonApp.
	*
	* @param str The event string (context) that has to be posted to tonApp.
	*
	* @exception IOException if the <CODE>Writer</CODE> is not available or
	*					a problem with streaming was found.
	*/
	private void postToApplication(String str) throws IOException
	{
		// Wraps the context in the same marker form the scanners look for.
		str = "@SYNC_DATA:" + str + "@";

		// setStream must be called before any event is posted.
		if(output == null)
			throw new IOException("No OutputStream defined");

		Logger.reportError("Posting event to client: "+str+" via "+output);

		output.write(str);
		// Flushes so the application receives the event right away instead of when the buffer
		// fills.
		output.flush();
	}

	/** Checks the expected pattern against the stored events and drops the events before the first match. */
	private boolean checkPatternEgainstEventDB()
	{
		if(eventDB == null)
			return false;

		synchronized(eventDB)
		{

		int size = eventDB.size();

		// Events before the first match are removed, and the matching one stays at index 0.
		// Example: with [a, b, c] and a match on c, a and b are removed and c remains. With no
		// match, nothing is removed and the pattern stays set.
		for(int i=0; i < size; i++)
		{
			Logger.debugMessage("checkPatternEgainstEventDB: compare: "+expectedPattern+" : "+eventDB.get(i));
			Matcher m = expectedPattern.matcher(eventDB.get(i));

			if(m.matches())
			{
				expectedPattern = null;

				// The object on position i is the last(!) one checked on this pattern
				// It will stay inside the database for the
				// next pattern to be checked
				for(int j=0; j < i; j++)
					eventDB.remove(0);

				return true;
			}
		}

		return false;

		}
	}
}
