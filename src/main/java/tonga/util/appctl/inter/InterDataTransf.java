package tonga.util.appctl.inter;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * This class represents container for network data that can be posted
 * to a network.
 */
public class InterDataTransf implements Serializable, ChannelDepended
{
    /**
     * SET_EXPECTED_EVENT - represents an operation for
     * waiting of a particular event and perform desired
     * operations.
     */
    public static final int SET_EXPECTED_EVENT     = 1;
    /**
     * RESPOND_EXPECTED_EVENT - represents a responce from
     * a method. This case must be used if some operations should be done
     * on output application posted event.
     */
    public static final int RESPOND_EXPECTED_EVENT = 2;
    /**
     * A particular application event is represented by this static variable.
     */
    public static final int APP_EVENT              = 3;

    //Should trasfer data via a particular channel with specified ID
    protected long    channelId = 0;

    /**
     * Stays -1, which is none of the three commands, until a constructor or readObject sets it.
     */
    protected int     cmd     = -1;
    protected Object  object  = null;

    /**
     * Constructor for serialization.
     */
    public InterDataTransf(){}

    /**
     * Without an explicit command the transfer is an APP_EVENT.
     */
    public InterDataTransf(Object obj, long cId)
    {
        this(InterDataTransf.APP_EVENT, obj, cId);
    }

    /**
     * This class represents container of object command and channel id.
     */
    public InterDataTransf(int cmd, Object obj, long cId)
    {
        this.cmd    = cmd;
        object      = obj;
        channelId   = cId;
    }

    /**
     * The field order cmd, object, channel id must match readObject exactly, or the stream is
     * misread.
     */
    public void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(cmd);
        out.writeObject(object);
        out.writeObjLong(channelId);
    }

    /**
     * Restores the data from the stream in the order it was written.
     */
    public void readObject(ObjectInputStream in)
                                   throws IOException, ClassNotFoundException
    {
        cmd = in.readInt();
        object = in.readObject();
        channelId = in.readObjLong();
    }

    public long getChannelId()
    {
        return channelId;
    }

    /**
     * Lets the channel id be reassigned after construction.
     */
    public void setChannelId(long id)
    {
        channelId = id;
    }

    public Object getObject()
    {
        return object;
    }

    public int getCmd()
    {
        return cmd;
    }

    public String toString()
    {
        return "InterDataTransf: cmd: " + cmd +
               "; object: " + object +
               "; chID: " + channelId;
    }
}
