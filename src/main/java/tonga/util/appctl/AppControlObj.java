/*
 * Carries one synchronization message between the control layer and an application: a status code,
 * a context text, an interpolation flag and a channel id. SyncData builds these with
 * EVENT_RECEIVED or FINISH_SESSION, and AppControl reads the status and context of those an
 * application sends back. Objects are written and read field by field through the library's object
 * streams.
 */
package tonga.util.appctl;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * class specifying the application synchronization object
 */

public class AppControlObj implements Serializable, ChannelDepended
{
	/**
	 * Status codes compared by value through getStatus; an object built without a status carries
	 * EVENT_RECEIVED.
	 */
	public static int EVENT_RECEIVED   = 0;
	public static int FINISH_SESSION   = 1;
	public static int INIT_SESSION_SYNC  = 2;
	public static int INIT_SESSION_INTER  = 3;
	
    private long channelId = 0;
	private int 	status  = EVENT_RECEIVED;
	private boolean interpol = false;
	private String  context = null;
	
	public AppControlObj() {}
	
	public AppControlObj(String context) {
		this.context = context;
	}

	public AppControlObj(int status) {
		this.status = status;
	}

	public AppControlObj(int status, long chId) {
		this.status = status;
		this.channelId = chId;
	}

	public AppControlObj(int status, String context) {
		this( status );
		this.context = context;
	}

	/**
	 * interpol records whether escape sequences in the context were replaced before the message
	 * was sent.
	 */
	public AppControlObj(int status, String context, boolean interpol) {
		this( status );
		this.context   = context;
		this.interpol  = interpol;
	}

	public long getChannelId()
	{
		return channelId;
	}
	
	public void setChannelId( long chId)
	{
		// the channel id is kept as given at construction
	}

	public int  getStatus() 
	{
		return status;
	}
	
	public boolean getInterPolationFlag() {
		return interpol;
	}

	public String  getContext() 
	{
		return context;
	}

	public void writeObject(ObjectOutputStream out)
		throws  java.io.IOException
	{
		// Field order is long, int, string, boolean; readObject reads in the same order, so a
		// change on one side must be mirrored on the other.
		out.writeObjLong(channelId);
		out.writeObjInt(status);
		out.writeObjString(context);
		out.writeObjBoolean(interpol);
    }
  
    public void readObject(ObjectInputStream in)
		throws java.io.IOException,  ClassNotFoundException
	{
		channelId = in.readObjLong();
		status    = in.readObjInt();
		context   = in.readObjString();
		interpol  = in.readObjBoolean();
    }

	public String toString()
	{
		return "AppControlObj: of channel: " + channelId + "; status: "+ status  
				+ "; context: " + context;
	}
}
