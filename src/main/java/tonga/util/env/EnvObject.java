/*
 * Wraps one environment value together with its access flag and an exported mark, so that the env
 * tables can store, clone and send variables as single objects. It is serialized by hand:
 * writeObject and readObject move the flag, the value and the exported mark in one fixed order.
 */
package tonga.util.env;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EnvObject
implements Serializable
{
	// 0 = no access, 1 = write only, 2 = read only, 3 = read and write
	public byte accessFlag = EnvTable.RW_ACCESS;
	public Object envObject = null;
	public boolean exported = false;
	
	public EnvObject(Object obj)
	{ envObject = obj; }

	public EnvObject(Object obj, byte access)
	{ envObject = obj; accessFlag = access; }

	public EnvObject(Object obj, byte access, boolean isExported)
	{ envObject = obj; accessFlag = access; exported = isExported; }
	
	/**
	 * The flag is appended after the value, so a value "abc" with flag 2 prints as "abc 2", and a
	 * null value prints as "null 2".
	 */
	public String toString()
	{ if (envObject != null) return envObject.toString()+" "+accessFlag; else return "null "+accessFlag; }
	
	/**
	 * The value is copied through EnvTable.clone, while the flag and exported mark are carried
	 * over as they are.
	 */
	public Object clone()
	{ return new EnvObject(EnvTable.clone(envObject), accessFlag, exported); }

	/**
	 * The order byte, object, boolean must match readObject exactly; changing one method without
	 * the other corrupts every stream read back.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeByte(accessFlag);
		oos.writeObject(envObject);
		oos.writeBoolean(exported);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		accessFlag = ois.readByte();
		envObject = ois.readObject();
		exported = ois.readBoolean();
	}
	
}
