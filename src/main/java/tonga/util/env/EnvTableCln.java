/*
 * Client side of a networked environment that keeps no variables of its own. Each set, unset,
 * export or exit-status call is sent over the channel as an EnvTransferObj tagged with channelId.
 * Reads send a GET request and then fetch the answer with getObject or getEnvObject, using the id
 * that transfer returned. Answers come back through checkObject, which files them in
 * receivedObjects under their object id. I/O errors are only logged, so getters then return null.
 */
package tonga.util.env;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;

public class EnvTableCln
extends EnvTable
implements ObjectReceiver
{

	/**
	 * Cached on the first call to checkObject through classForName, and shared by every instance.
	 */
	static Class envTransferObjClass;

	/**
	 * Registering as the receiver for cId is what lets the server's answers reach checkObject.
	 */
	public EnvTableCln(ChannelOperator ctl, long cId)
	{ super(ctl,cId); ctl.addObjectReceiver(this, cId); }
	
	public void mergeTables(EnvTable env)
	{ ; }
	
	/**
	 * Before sending, the current entry is fetched from the server. If its flag is NO_ACCESS or
	 * R_ACCESS, the exception is thrown and nothing is sent.
	 */
	public void setEnvWithAccessCheck(String name, Object obj, byte access) throws EnvChangeAccessDenideException
	{
		EnvObject envObj = null;
		try {
			Logger.debugMessage("Requesting env value of "+name);
			long tID = transfer(new EnvTransferObj(name,null,GET_ENV,USER_ENV,channelId));
			envObj = getEnvObject(tID);
		} catch (IOException ioe) { Logger.reportException(ioe); }
		// When the variable is unknown or the fetch failed, envObj stays null and the set is sent
		// without a check.
		if (envObj != null)
				switch (envObj.accessFlag) {
						// no access or read only
						case NO_ACCESS : 
						case R_ACCESS : 
							throw new EnvChangeAccessDenideException("Attempt to change variable: "+name+". Access denied");
				}
		try {
			transfer(new EnvTransferObj(name, obj, access, SET_ENV, USER_ENV, channelId));
		} catch (IOException ioe) { Logger.reportException(ioe); }
		return;
	}
	
	public void setEnv(String name, Object obj)
	{
		try {
			transfer(new EnvTransferObj(name,obj, SET_ENV, USER_ENV, channelId));
		} catch (IOException ioe) { Logger.reportException(ioe); }
	}

	/**
	 * Returns null because nothing is stored locally; lookups by name have to go through getEnv.
	 */
	public EnvObject getEnvObject(String name) { return null; }

	public Object getEnv(String name)
	{
		try {
			Logger.debugMessage("Requesting env value of "+name);
			long tID = transfer(new EnvTransferObj(name,null,GET_ENV,USER_ENV,channelId));
			return getObject(tID);
		} catch (IOException ioe) { Logger.reportException(ioe); return null; }
	}

	public void setEnvRefVar(String name, Object obj)
	{
		// PRS_ENV aims the request at the server's ref-variable table rather than its user
		// variables.
		try { transfer(new EnvTransferObj(name,obj, SET_ENV, PRS_ENV, channelId)); }
		catch (IOException ioe) { Logger.reportException(ioe); }
	}

	public Object getEnvRefVar(String name)
	{
		try {
			long oID = transfer(new EnvTransferObj(name,null,GET_ENV,PRS_ENV,channelId));
			return getObject(oID);
		}
		catch (IOException ioe) { Logger.reportException(ioe); return null; }
	}
		
	public void setExitStat(int stat)
	{
		// The exit status travels as the variable "?" with the SET_EXIT_STAT command, wrapped as
		// an Integer.
		try { transfer(new EnvTransferObj("?",new Integer(stat), SET_EXIT_STAT, USER_ENV, channelId)); }
		catch (IOException ioe) { Logger.reportException(ioe); }
	}
	
	public void setExitStat(Object obj)
	{
		try { transfer(new EnvTransferObj("?",obj, SET_EXIT_STAT, USER_ENV, channelId)); }
		catch (IOException ioe) { Logger.reportException(ioe); }
	}

	public void setInitParam(Hashtable ht)
	{
		
	}

	public void setExported(String name)
	{
		try {
			Logger.debugMessage("Export client env value "+name);
			transfer(new EnvTransferObj(name,null, EXPORT_ENV, USER_ENV, channelId));
		} catch (IOException ioe) { Logger.reportException(ioe); }
	}
	
	public void unsetExported(String name)
	{
		try {
			Logger.debugMessage("UNExport client env value "+name);
			transfer(new EnvTransferObj(name,null, UNEXPORT_ENV, USER_ENV, channelId));
		} catch (IOException ioe) { Logger.reportException(ioe); }
	}
	
	public void unset(String name)
	{
		try {
			Logger.debugMessage("UNSet client env value "+name);
			transfer(new EnvTransferObj(name,null, UNSET_ENV, USER_ENV, channelId));
		} catch (IOException ioe) { Logger.reportException(ioe); }
	}
	
	public Hashtable getExportedEnv()
	{
		try {
			Logger.debugMessage("Requesting exported env.");
			long tID = transfer(new EnvTransferObj(null,null,GET_EXPORTED_ENV,USER_ENV,channelId));
			return (Hashtable)getObject(tID);
		} catch (IOException ioe) { Logger.reportException(ioe); return null; }
	}

	/**
	 * Server entries overwrite keys already in ht. If the request failed, ht comes back unchanged.
	 */
	public Hashtable getExportedEnv(Hashtable ht)
	{
		Hashtable htLoc = getExportedEnv();
		if (htLoc == null) return ht;
		Enumeration e = htLoc.keys();
		while (e.hasMoreElements()) {
			String varName = (String) e.nextElement();
			ht.put(varName,htLoc.get(varName));
		}
		return ht;
	}

	public boolean checkObject(Object obj)
	{
		// GET_ENV answers are stored as the whole transfer object, which keeps the access flag for
		// getEnvObject. GET_EXPORTED_ENV answers store only the carried Hashtable. Any other
		// command, or any object that is not an EnvTransferObj, returns true.
		if ((envTransferObjClass == null ? (envTransferObjClass = classForName("tonga.util.env.EnvTransferObj")) : envTransferObjClass).isInstance(obj))
			// response to a value request
			if (((EnvTransferObj)obj).getCommand() == GET_ENV)
			{
				Logger.debugMessage("Got responds for var name: "+((EnvTransferObj)obj).getVarName());
				// receivedObjects is created on the first answer, and every put is done inside a
				// lock on it.
				if (receivedObjects == null) receivedObjects = new Hashtable();
				synchronized(receivedObjects)
				{
					receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()),obj);
				}
				// The answer is stored before the wait/interrupt call on this table, so it is
				// already in place when that call returns.
				try { ThreadsSync.threadWaitInterrupt(this); } catch (InterruptedException ie) { ; }
				return false;
			}
			else
			// response to an exported env request
			if (((EnvTransferObj)obj).getCommand() == GET_EXPORTED_ENV)
			{
				Logger.debugMessage("Got respond with exported env: ");
				if (receivedObjects == null) receivedObjects = new Hashtable();
				synchronized(receivedObjects)
				{
					receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()),((EnvTransferObj)obj).getObject());
				}
				try { ThreadsSync.threadWaitInterrupt(this); } catch (InterruptedException ie) { ; }
				return false;
			}
			else
				return true;
			
		else
			return true;
	}
	
	public Hashtable getUserTable() { return null; }

	public Hashtable getPrsTable() { return null; }

	/**
	 * Builds a fresh client on the same channel, with no state copied; its constructor adds one
	 * more receiver for channelId.
	 */
	public EnvTable cloneEnv()
	{ return new EnvTableCln(chOperator, channelId); }
	
	public void checkNetCtlOperation(int code) { return; }

	/**
	 * Turns a missing class into an Error, so checkObject needs no checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
