/*
 * Carries one environment-variable request: a variable name, its value, a command code, an
 * environment type and an access mode, tagged with a request id and a channel id. It writes and
 * reads itself field by field through the project's object streams. It also converts to and from
 * EnvObject, which pairs the value with its access flag.
 */
package tonga.util.env;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.misc.IDGenerator;

public class EnvTransferObj implements Serializable,ChannelDepended {

    /**
     * Each instance gets a fresh id from IDGenerator when it is constructed; readObject and
     * setObjectId overwrite it.
     */
    private long requestId = IDGenerator.generateID();

    private long channelId = 0;

    private int cmdCode = 0;

    /**
     * Constructors that take no mode keep read-write access, and every instance starts in the user
     * environment until a constructor sets the type.
     */
    private byte accessMode = EnvTable.RW_ACCESS;

    private int envType = EnvTable.USER_ENV;

    private String varName = null;

    private Object tObj = null;

    public EnvTransferObj() {
    }

    public EnvTransferObj(String name, Object value, int command, int type, long id) {
        channelId = id;
        varName = name;
        tObj = value;
        cmdCode = command;
        envType = type;
    }

    public EnvTransferObj(String name, Object value, byte mode, int command, int type, long id) {
        channelId = id;
        varName = name;
        accessMode = mode;
        tObj = value;
        cmdCode = command;
        envType = type;
    }

    /**
     * Fields go out in a fixed order, and the value goes last through the stream's transfer
     * control so it can be any object. readObject must read them back in exactly this order, or
     * every field after the first mismatch is misread.
     */
    public void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObjLong(requestId);
        oos.writeObjLong(channelId);
        oos.writeObjInt(cmdCode);
        oos.writeObjInt(envType);
        oos.writeObjString(varName);
        oos.writeObjByte(accessMode);
        oos.getObjectTransferControl().writeObject(tObj);
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        requestId = ois.readObjLong();
        channelId = ois.readObjLong();
        cmdCode = ois.readObjInt();
        envType = ois.readObjInt();
        varName = ois.readObjString();
        accessMode = ois.readObjByte();
        tObj = ois.getObjectTransferControl().readObject();
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long id) {
        channelId = id;
    }
    
    public long getObjectId() {
        return requestId;
    }
    
    public void setObjectId(long id) {
       requestId = id; 
    }

    /**
     * Builds a new EnvObject on each call, pairing the value with the current access mode.
     */
    public EnvObject getEnvObject() {
        return new EnvObject(tObj, accessMode);
    }

    public Object getObject() {
        return tObj;
    }

    public void setObject(Object obj) {
        tObj = obj;
    }

    public void setEnvObject(EnvObject obj) {
        // A null argument leaves both the value and the access mode unchanged.
        if (obj == null) {
            return;
        }
        tObj = obj.envObject;
        accessMode = obj.accessFlag;
    }

    public String getVarName() {
        return varName;
    }

    public int getCommand() {
        return cmdCode;
    }

    public int getEnvType() {
        return envType;
    }

    public byte getAccessMode() {
        return accessMode;
    }

    public String toString() {
        String retStr = varName + "=";
        // Array values print each element followed by a space, e.g. name x with {"a","b"} gives
        // "x=a b ". Any other value, null included, is appended as is, e.g. "x=null".
        if (tObj != null && tObj.getClass().isArray()) {
            for (int i = 0; i < ((Object[])tObj).length; i++) {
                retStr += ((Object[])tObj)[i].toString() + " ";
            }
        }  else {
               retStr += tObj;
            }
        return retStr;
    }

}
