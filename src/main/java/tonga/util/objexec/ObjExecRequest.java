package tonga.util.objexec;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * The class that allows communication between glient and server
 * for object execution on server side
 *
 *  <br>
 */
public class ObjExecRequest  implements Serializable, ChannelDepended {
    /**
     * A request built with the no-argument constructor has zero ids and command 1 until readObject
     * fills it.
     */
    protected long componentId = 0;
    protected long channelId = 0;
    protected int objExecCmd = 1;
    protected Object obj = null;

    /**
     * Constructor in this class
     *  <br>
     * 
     */
    public ObjExecRequest() {
    }


    /**
     * Constructor in this class
     *  <br>
     * 
     * @param tobj is reference to the object
     * @param cmdFlag an integer 
     * @param rID
     * @param cId
     */
    public ObjExecRequest(Object tobj, int cmdFlag, long rID, long cId) {
        obj = tobj;
        // The argument order is (object, command, component id, channel id). rID becomes
        // componentId and cId becomes channelId.
        componentId = rID;
        objExecCmd = cmdFlag;
        channelId = cId;
    }


    /**
     * interface method
     *  <br>
     * 
     * @param out is reference to the output stream
     * @exception IOException
     *
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        // Wire order is channel id, component id, command, then the object. readObject must read
        // the same fields in the same order and types, or every later field is misread.
        out.writeObjLong(channelId);
        out.writeObjLong(componentId);
        out.writeObjInt(objExecCmd);
        out.getObjectTransferControl().writeObject(obj);
    }

    /**
     * interface method
     *  <br>
     * 
     * @param in is reference to the input stream
     * @exception IOException
     * @exception  ClassNotFoundException 
     */
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Mirrors writeObject field by field.
        channelId = in.readObjLong();
        componentId = in.readObjLong();
        objExecCmd = in.readObjInt();
        obj = in.getObjectTransferControl().readObject();
    }

    /**
     * The method used to get the object. 
     *  <br>
     * 
     * @return is reference to the object
     */
    public Object getObject(){
        return obj;
    }


    /**
     * interface method
     *  <br>
     * 
     * @return the value of channelId 
     */
    public long getChannelId(){
        return channelId;
    }


    /**
     * Establishes the value of the channelId parameter equal to the value
     * specified by the id  parameter.
     *  <br>
     * 
     * @param id the id of the channel
     */
    public void setChannelId(long id){
        channelId = id;
    }

    /**
     * interface method
     *  <br>
     * 
     * @return the id of component
     */
    public long getComponentId(){
        return componentId;
    }


    /**
     * interface method
     *  <br>
     * 
     * @return the command
     */
    public int getCommand(){
        return objExecCmd;
    }


    /**
     * interface method
     *  <br>
     * 
     * @return the string representation 
     * @see        String
     */
    public String toString(){
        return "ObjExecRequest: cmpID: "+componentId+"; chID: "+channelId+"; cmd : "+objExecCmd+"; object : "+obj;
    }
}
