package tonga.util.appctl.sync;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
* Class <CODE>SyncDataTransf</CODE> is the communication class which main objective is to transfer
* sync information between two control programs.
* That is why <CODE>SyncDataTransf</CODE> class creates intermediate object for transfering 
* over the network. That is also why <CODE>SyncDataTransf</CODE> class implements <CODE>ChannelDepended</CODE>
* to save the channel ID number.
*
* @see tonga.util.appctl.sync.AppSyncLocal
* @see tonga.util.appctl.sync.AppSyncServer
* @see tonga.net.io.interfaces.ChannelDepended
*/
public class SyncDataTransf implements Serializable, ChannelDepended
{
	/** Command to notify that object has to be set for expected event. */
	public static final int SET_EXPECTED_EVENT = 1;
	/** Command to notify that expected object has been found and it is returned. */
	public static final int RESPOND_EXPECTED_EVENT = 2;
	/** Command to notify that new event has been found and it is posted. */
	public static final int APP_EVENT = 3;

	/** The ID of the comunication channel. */
	protected long channelId = 0;

	/** The command to be implemented. */
	protected int cmd = -1;

	/** Object to be delivered. */
	protected Object object = null;


	/**
	* Constructor.
	* No arguments constructor <CODE>for online constructing</CODE> of he object. 
	*/
	public SyncDataTransf()
	{
	}
	
	/**
	* Constructor.
	* When this Constructor is called, it creates it's own <CODE>SyncDataTransf</CODE> instance with
	* the APP_EVENT command and specified parameters.
	*
	* @param obj The object needed for the command (for now this is <CODE>AppControlObj</CODE>).
	* @param cId The ID of the comunication channel.
	*
	* @see tonga.util.appctl.AppControlObj
	*/
	public SyncDataTransf(Object obj, long cId)
	{
		// Defaults to APP_EVENT, the command used for posted events.
		this(APP_EVENT, obj, cId);
	}
	
	/**
	* Constructor.
	* When this Constructor is called, it creates it's own <CODE>SyncDataTransf</CODE> instance with
	* specified parameters.
	*
	* @param cmd The command to be implemented.
	* @param obj The object needed for the command (for now this is <CODE>AppControlObj</CODE>).
	* @param cId The ID of the comunication channel.
	*
	* @see tonga.util.appctl.AppControlObj
	*/
	public SyncDataTransf(int cmd, Object obj, long cId)
	{
		// cmd is not checked. A receiver handles any value it does not expect as that receiver's
		// non-matching branch.
		this.cmd = cmd;
		object = obj;
		channelId = cId;
	}

	/**
	* Writes <CODE>SyncDataTransf</CODE> object to <CODE>ObjectOutputStream</CODE>
	* Stream is in possession of user of this method.
	*
	* @param out The ObjectOutputStream to write to.
	*
	* @exception IOException if the ObjectOutputStream could not be used to write
	*				data from this class
	*/
	public void writeObject(ObjectOutputStream out) throws IOException
	{
		// The field order is the wire format. readObject reads the fields in the same order, so
		// both methods have to change together.
		out.writeInt(cmd);
		out.writeObject(object);
		out.writeObjLong(channelId);
	}

	/**
	* Reads <CODE>SyncDataTransf</CODE> object from <CODE>ObjectInputStream</CODE>
	* Stream is in possession of user of this method and it has to 
	* extract exactly the same amount of data as it is written.
	*
	* @param in The ObjectInputStream to read from.
	*
	* @exception IOException if the ObjectInputStream could not be used to read
	*				data back into this class
	* @exception ClassNotFoundException if the read object can't be Searilized in
	*				memory.
	*/
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Overwrites the fields set by the no-argument constructor, where cmd is -1. The order
		// must mirror writeObject exactly.
		cmd = in.readInt();
		object = in.readObject();
		channelId = in.readObjLong();
	}

	/**
	* Returns the channel ID. 
	*
	* @return The ID of the channel.
	*/
	public long getChannelId()
	{
		return channelId;
	}

	/**
	* Setting the channel ID.
	*
	* @param id The ID of the channel.
	*/
	public void setChannelId(long id)
	{
		// Replaces the channel id given at construction, and that id is then written by
		// writeObject.
		channelId = id;
	}

	/**
	* Gets the object's pointed by this class.
	*
	* @return The object.
	*/
	public Object getObject()
	{
		return object;
	}

	/**
	* Get the command for this instruction.
	*
	* @return The command.
	*/
	public int getCmd()
	{
		return cmd;
	}

	/** Returns the string representation of the object */
	public String toString()
	{
		return "SyncDataTransf: cmd: "+cmd+"; object: "+object+"; chID: "+channelId;
	}
}
