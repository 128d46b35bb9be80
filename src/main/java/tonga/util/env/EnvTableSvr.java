/*
 * Holds the real environment for a channel. userEnv maps each name to an EnvObject carrying an
 * access flag and an exported mark, and prsEnv holds raw ref values. Local calls change the tables
 * directly. checkObject applies requests from a client table and answers GET requests by filling
 * in the same transfer object and sending it back. Both constructors inherit a parent's tables and
 * seed "?" with 0.
 */
package tonga.util.env;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;

public class EnvTableSvr
extends EnvTable
implements ObjectReceiver
{

	/**
	 * Keys are variable names and values are EnvObject wrappers.
	 */
	private Hashtable userEnv  = new Hashtable();
	/**
	 * Values are stored raw, without access flags.
	 */
	private Hashtable prsEnv = new Hashtable();
	private boolean localEnv = true;
	
	static Class envTransferObjClass;
	
	/**
	 * mergeTables runs first, so "PS" (a one-element array holding the channel's path.separator)
	 * and "?" = 0 override any inherited values.
	 */
	public EnvTableSvr(EnvTable env, ChannelOperator ctl, long cId, boolean local)
	{ super(ctl,cId); mergeTables(env);
	  localEnv = local;
	  setEnv("PS",new String[]{ (String)ctl.getChannelProperty("path.separator")});
	  setEnv("?",new Integer(0));
	}

	/**
	 * env must be null or an EnvTableSvr, because of the cast.
	 */
	public EnvTableSvr(EnvTable env, ChannelOperator ctl)
	{ super(ctl);
	  if (env != null) {
		    copyEnvTable(((EnvTableSvr)env).getUserTable(),userEnv);
		    copyEnvTable(((EnvTableSvr)env).getPrsTable(),prsEnv,true);
	  }
	  setEnv("?",new Integer(0));
	}

	public void mergeTables(EnvTable env)
	{
	  Logger.debugMessage("Test env: "+env);
	  if (env != null) {
	    copyEnvTable(env.getUserTable(),userEnv);
	    copyEnvTable(env.getPrsTable(),prsEnv,true);
	  }
	}
	
	/**
	 * An existing entry flagged NO_ACCESS or R_ACCESS throws. Any other entry is updated in place,
	 * so it keeps its exported mark. A missing name gets a new, unexported entry with the given
	 * flag.
	 */
	public void setEnvWithAccessCheck(String name, Object obj, byte access) throws EnvChangeAccessDenideException
	{
		Logger.debugMessage("Setting variable: "+name+" to "+obj);
		EnvObject eObj = (EnvObject)userEnv.get(name);;
		if (eObj != null)
			switch (eObj.accessFlag) {
				// no access or read only
				case NO_ACCESS :
				case R_ACCESS : throw new EnvChangeAccessDenideException("Attempt to change variable: "+name+". Access denied");
				default :
					eObj.envObject = obj;
					eObj.accessFlag = access;
					return;
			}
		userEnv.put(name,new EnvObject(obj, access));
	}

	/**
	 * Ignores access flags entirely, and a new entry gets the EnvObject default flag.
	 */
	public void setEnv(String name, Object obj)
	{ 
		Logger.debugMessage("Setting variable: "+name+" to "+obj);
		EnvObject eObj = (EnvObject)userEnv.get(name);
		if (eObj == null)
			userEnv.put(name,new EnvObject(obj));
		else
			eObj.envObject = obj;
	}

	/**
	 * NO_ACCESS or W_ACCESS throws, and a missing name gives null.
	 */
	public Object getEnvWithAccessCheck(String name) throws EnvChangeAccessDenideException
	{
		Logger.debugMessage("In Env with "+name);
		EnvObject _eObj = null;
		EnvObject eObj = (EnvObject)userEnv.get(name);;
		if (eObj != null)
			switch (eObj.accessFlag) {
				// no access or write only
				case NO_ACCESS :
				case W_ACCESS : throw new EnvChangeAccessDenideException("Attempt to change variable: "+name+". Access denied");
				default : return eObj.envObject;
			}
		return null;
	}

	public Object getEnv(String name)
	{
		Logger.debugMessage("In Env with "+name);
		EnvObject obj = (EnvObject)userEnv.get(name);
		return (obj == null ? null : obj.envObject);
	}
	
	public EnvObject getEnvObject(String name)
	{ return (EnvObject)userEnv.get(name); }
	
	public void setEnvRefVar(String name, Object obj)
	{ prsEnv.put(name,obj); }

	/**
	 * A prsEnv entry hides a user variable of the same name, and the user variable is only used
	 * when prsEnv has none.
	 */
	public Object getEnvRefVar(String name)
	{
		Object obj = prsEnv.get(name);
		if (obj == null) {
			EnvObject eObj = (EnvObject)userEnv.get(name);
			if (eObj != null)
				return eObj.envObject;
		}
		return obj;
	}
		
	/**
	 * The status is stored as R_ACCESS, so checked sets and client SET requests for "?" are
	 * refused afterwards, while setEnv and setExitStat still replace it. A non-Integer argument
	 * throws ClassCastException while the log message is built.
	 */
	public void setExitStat(Object obj)
	{ Logger.debugMessage("Setting status obj: "+((Integer)obj).intValue()); userEnv.put("?", new EnvObject(obj,R_ACCESS)); }
	
	public void setExitStat(int stat)
	{ Logger.debugMessage("Setting status int: "+stat); userEnv.put("?",new EnvObject(new Integer(stat),R_ACCESS)); }

	public void setInitParam(Hashtable ht)
	{ convertFromEnvToEnvTable(ht,userEnv); }

	public OutputDataBufferDumper getOutputCollector(String refVar)
	{ return new EnvOutputCollectorThread(this,refVar); }

	public void setExported(String name)
	{
		EnvObject eObj = (EnvObject)userEnv.get(name);
		if (eObj == null) return;
		eObj.exported = true;
	}
	
	public void unsetExported(String name)
	{
		EnvObject eObj = (EnvObject)userEnv.get(name);
		if (eObj == null) return;
		eObj.exported = false;
	}
	
	public void unset(String name)
	{ userEnv.remove(name); }
	
	/**
	 * Collects only entries that are exported and hold a non-null value, and returns the raw
	 * values rather than the EnvObject wrappers.
	 */
	public Hashtable getExportedEnv()
	{
		Hashtable ht = new Hashtable();
		Enumeration e = userEnv.keys();
		while (e.hasMoreElements()) {
				String varName = (String) e.nextElement();
				EnvObject eObj = (EnvObject)userEnv.get(varName);
				if (eObj.exported && eObj.envObject != null)
					ht.put(varName,eObj.envObject);
		}
		return ht;
	}

	/**
	 * Adds to the caller's table, overwriting keys it already holds.
	 */
	public Hashtable getExportedEnv(Hashtable ht)
	{
		Enumeration e = userEnv.keys();
		while (e.hasMoreElements()) {
				String varName = (String) e.nextElement();
				EnvObject eObj = (EnvObject)userEnv.get(varName);
				if (eObj.exported && eObj.envObject != null)
					ht.put(varName,eObj.envObject);
		}
		return ht;
	}
	
	/**
	 * Non-transfer objects return true. Every EnvTransferObj returns false, including any command
	 * not listed below.
	 */
	public boolean checkObject(Object obj)
	{
		
		if ((envTransferObjClass == null ? (envTransferObjClass = classForName("tonga.util.env.EnvTransferObj")) : envTransferObjClass ).isInstance(obj)) {
			// export
			if (((EnvTransferObj)obj).getCommand() == EXPORT_ENV)
			{
				setExported(((EnvTransferObj)obj).getVarName());
				return false;
			}
			else
			// unexport
			if (((EnvTransferObj)obj).getCommand() == UNEXPORT_ENV)
			{
				unsetExported(((EnvTransferObj)obj).getVarName());
				return false;
			}
			else
			// unset
			if (((EnvTransferObj)obj).getCommand() == UNSET_ENV)
			{
				// A refused unset is only logged; the client receives no error.
				if (isChangeAllowed(((EnvTransferObj)obj).getVarName()))
					unset(((EnvTransferObj)obj).getVarName());
				else
					Logger.debugMessage("Attempt to unset variable: "+((EnvTransferObj)obj).getVarName()+". Access denied");
				return false;
			}
			else
			// set value; env type 2 is the shared table, otherwise a ref var
			if (((EnvTransferObj)obj).getCommand() == SET_ENV)
			{
				// For USER_ENV the access flag carried by the request is not applied, because
				// setEnv keeps the stored flag. Every other env type goes to prsEnv with no access
				// check.
				if  (((EnvTransferObj)obj).getEnvType() == USER_ENV )
				{
					if (isChangeAllowed(((EnvTransferObj)obj).getVarName()))
						setEnv(((EnvTransferObj)obj).getVarName(),((EnvTransferObj)obj).getObject());
					else
						Logger.debugMessage("Attempt to change variable: "+((EnvTransferObj)obj).getVarName()+". Access denied");
				}
				else
					setEnvRefVar(((EnvTransferObj)obj).getVarName(),((EnvTransferObj)obj).getObject());
				return false;
			}
			else
			// get value and send it back
			if (((EnvTransferObj)obj).getCommand() == GET_ENV)
			{
				// The request object is reused as the reply, so it keeps the object id the client
				// will look up. USER_ENV replies carry the whole EnvObject, and other types carry
				// the raw value.
				if  (((EnvTransferObj)obj).getEnvType() == USER_ENV )
						((EnvTransferObj)obj).setEnvObject((EnvObject)userEnv.get(((EnvTransferObj)obj).getVarName()));
				else
					((EnvTransferObj)obj).setObject(getEnvRefVar(((EnvTransferObj)obj).getVarName()));
				try { transfer((EnvTransferObj)obj); }
				catch (IOException ioe) { Logger.reportException("While providing response to the client", ioe); }
				return false;
			}
			else
			// get exported env and send it back
			if (((EnvTransferObj)obj).getCommand() == GET_EXPORTED_ENV)
			{
					((EnvTransferObj)obj).setObject(getExportedEnv());
					try { transfer((EnvTransferObj)obj); }
					catch (IOException ioe) { Logger.reportException("While providing response to the client", ioe); }
				return false;
			}
			else
			// exit status
			if (((EnvTransferObj)obj).getCommand() == SET_EXIT_STAT)
			{
					// Goes through setExitStat(Object), so the carried object has to be an
					// Integer.
					setExitStat(((EnvTransferObj)obj).getObject());
				return false;
			}
			else return false;
		}
		else return true;
	}

	public void checkNetCtlOperation(int code) { return; }

	/**
	 * A null name, or a name not yet in userEnv, counts as changeable.
	 */
	private boolean isChangeAllowed(String name)
	{
		EnvObject eObj = (name == null ? null : (EnvObject)userEnv.get(name));
		// no access or read only
		return eObj == null || (eObj.accessFlag != NO_ACCESS && eObj.accessFlag != R_ACCESS);
	}
	
	public Hashtable getUserTable()
	{ return userEnv; }

	/**
	 * Strips the wrappers so only values remain. A variable whose value is null makes
	 * Hashtable.put throw NullPointerException.
	 */
	public Hashtable getUserTableNoPermObj()
	{
      Hashtable ht = new Hashtable();
	  for (Enumeration e = userEnv.keys(); e.hasMoreElements();)
	  { String name = (String)e.nextElement();
		 EnvObject eObj = (EnvObject) userEnv.get(name);
		 ht.put(name,eObj.envObject);
	  }
      return ht;
	}

	public Hashtable getPrsTable()
	{ return prsEnv; }

	/**
	 * The copy shares the channel and the local setting, and gets its own copies of both tables
	 * through the first constructor.
	 */
	public EnvTable cloneEnv()
	{ return new EnvTableSvr(this, chOperator, channelId, localEnv); }

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
