package tonga.util.appctl.sync;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.sync.interfaces.Defs;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
* Class <CODE>AppSyncLocal</CODE> is tonApp synchronization module. When constructed, it is registered
* within AppControl class. After that, setExpectedEvent() sets the pattern that will be waited 
* for to appear in the input stream and postEvent() posts events to the application.
*/
public class AppSyncLocal extends AppSyncServer
{
	/** Target tonApp name */
	protected String appName = null;

	// This tail string is being saved and will be written with head of the 
	// next incoming string.
	private String savedTail = null;

	/** AppSyncLocal can be chained as stream separator with another one of the same kind. */
	protected OutputStreamDataSeparator nextSeparator = null;
	/** The Writer that links the TonApp with RemoteApp. */
	protected Writer output = null;

	/** Expected pattern for filtering event */
	protected Pattern expectedPattern = null;
	/** Buffer storing incoming events */
	protected Vector<String> eventDB = new Vector<String>();

	/**
	* Constructor.
	* When this Constructor is called, it registers the instance as an 
	* application event controller, so it can process the messages posted for the specific tonApp.
	*
	* @param _appName Type of the tonApp to be synchronized.
	*
	* @see tonga.util.appctl.AppControlObj
	*/
	public AppSyncLocal(String _appName)
	{
		// A null channel operator makes the AppSyncServer constructor skip registration, so it is
		// done once, on the next line.
		super(_appName, null, 0);
		appName = _appName;
		AppControl.getControl().registerApplication(_appName, this);
	}

	/**
	* Setting the next module in data stream.
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it is needed to
	* set the module that is next in stream data the router (like AppPlayer - ChannelManager 
	* pair). This module MUST be set when AppSyncLocal object is constructed.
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
	* Sets Stream where processed "events"" will be sent. 
	* Specifies <CODE>Writer</CODE> for output to remott application.
	*/
	public void setStream(Writer oStream)
	{
		Logger.debugMessageOut("Seting output stream: "+oStream);
		output = oStream;
	}

	/**
	* Method implements <CODE>OutputStreamDataSeparator</CODE> interface and it is
	* used to pass data from the remote application.
	* This method actually is implemented via call to "<CODE>writeBytes()</CODE>" method because
	* it is the main method here to be processed at all.
	*
	* @param str The incoming string from remote application
	*
	* @see AppSyncLocal#writeBytes(char[], int, int)
	*/
	 public void writeString(String str) throws IOException
	{
		// Routes through writeBytes so both entry points share the buffering. A null string throws
		// NullPointerException.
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

		// Input is held until the saved tail plus the new chars reach Defs.BASE_LENGTH, so a split
		// marker can be reassembled. A null buff counts as empty text.
		if(totLen < Defs.BASE_LENGTH)
		{
			savedTail = ((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length));
			return;
		}

		StringBuffer writeString = new StringBuffer(((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length)));

		Logger.debugMessage("AppSyncLocal::writeString: "+writeString);

		String str = writeString.toString();

		savedTail = null;

		int resB = 0, resE = 0;

		Logger.debugMessage("Waiting on eventDB with: "+str);
		// setExpectedEvent takes the same lock, so the pattern and eventDB change together.
		synchronized(eventDB)
		{
			Logger.debugMessage("Continue on eventDB");
			// Events have the form "@SYNC_DATA:context@". resE is reset to 0 after each cut, so
			// the search restarts on the shortened string.
			while((resB = str.indexOf("@SYNC_DATA:", resE)) != -1)
			{
				if((resE = str.indexOf("@", resB+1)) == -1)
				{
					// An opening marker has no closing @ yet. It waits in savedTail and is not
					// forwarded.
					savedTail = str.substring(resB);

					writeString = writeString.replace(resB, writeString.length(), "");

					break;
				}

				Logger.debugMessage("In string: "+str+" : "+resB+" : "+resE+" : "+expectedPattern);

				// Defs.BASE_LENGTH has to equal the marker's length for the whole context to come
				// out.
				String found = str.substring(resB + Defs.BASE_LENGTH, resE);

				if(expectedPattern != null)
				{

					Matcher m = expectedPattern.matcher(found);

					if(m.matches())
					{
						// The pattern serves a single event. The match is posted to the local
						// application through receiveEvent, and every stored event is dropped. The
						// inner lock on eventDB is reentrant.
						expectedPattern = null;

						receiveEvent(new AppControlObj(found));

						Logger.debugMessage("Found in string: "+writeString.toString()+" : "+resB+" : "+resE);

						// The matched event is removed from the output and the
						// events collected so far are dropped.
						writeString = writeString.replace(resB, resE+1, "");

						resB = resE = 0;

						str = writeString.toString();

						synchronized(eventDB)
						{
						int eventDBSize = eventDB.size();

						for(int j=0; j < eventDBSize; j++)
							eventDB.remove(0);

						}

						Logger.debugMessage("AppSyncLocal: adding to out: "+found+"; "+writeString+" : "+str);
					}
					else
					{

					// A non-matching event is cut from the output together with its closing @ and
					// kept for a later setExpectedEvent.
					writeString = writeString.replace(resB, resE+1, "");

					str = writeString.toString();

					resE = resB = 0;

					eventDB.add(found);

					Logger.debugMessage("AppSyncLocal: adding to DB: "+found+"; "+writeString+" : "+str);
					}
				}
				else
				{
					// With no pattern set, every event is stored.
					Logger.debugMessage("AppSyncLocal: adding to DB: "+found);
					writeString = writeString.replace(resB, resE+1, "");

					str = writeString.toString();

					resE = resB = 0;

					eventDB.add(found);
				}
			}
		}

		// Used only when no partial event is pending. The last Defs.BASE_LENGTH chars are held
		// back. Example: with BASE_LENGTH + 5 chars, 5 are forwarded.
		if(savedTail == null && str.length() > 0)
		{
			int wrlen = (str.length() <= Defs.BASE_LENGTH) ? 0 : (str.length() - Defs.BASE_LENGTH);

			if(wrlen >= 0)
			{
				savedTail = str.substring(wrlen);

				writeString = writeString.replace(wrlen, writeString.length(), "");
			}
		}

		Logger.debugMessage("!!!savedTail: "+savedTail+" : "+writeString);

		// Without a next separator, the text that is not an event is dropped.
		if(nextSeparator != null)
			nextSeparator.writeString(writeString.toString());
	}

	/**
	* Closes event listening and posts the unrecognized data forward.
	*
	* @exception IOException if a problem with streaming was found.
	*/
	public void close() throws IOException
	{
		Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");

		// FINISH_SESSION is delivered to the local application before the held tail is forwarded
		// and the next separator is closed.
		receiveEvent(new AppControlObj(AppControlObj.FINISH_SESSION, null));

		if(nextSeparator != null)
		{
			if(savedTail != null)
				nextSeparator.writeString(savedTail);

			nextSeparator.close();
		}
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
		Logger.debugMessage("setExpectedEvent: context: "+ctlObj.getContext());
		// finish_session sends no pattern: the reply is null
		if(ctlObj.getContext() == null)
			return null;

		synchronized(eventDB)
		{
		// DOTALL lets "." match line terminators. null means no stored event matched yet and the
		// pattern stays set for writeBytes.
		expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);

		if(checkPatternEgainstEventDB())
			return new AppControlObj(eventDB.get(0));

		return null;
		}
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
	* Post events forward to tonApp.
	*
	* @param str The event string (context) that has to be posted to tonApp.
	*
	* @exception IOException if the <CODE>Writer</CODE> is not available or
	*					a problem with streaming was found.
	*/
	private void postToApplication(String str) throws IOException
	{
		str = "@SYNC_DATA:" + str + "@";

		// setStream must be called before any event is posted.
		if(output == null)
			throw new IOException("No OutputStream defined for synchronization");

		output.write(str);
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

		// Events before the first match are removed, and the match stays at index 0. Example: [a,
		// b, c] with a match on c leaves [c].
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
