/*
 * Layered environment that works without a network receiver. Its own userEnv and prsEnv hold local
 * entries, and any read not found locally is passed to the parent table. The public constructor
 * keeps only a reference to the parent; the protected one, used by cloneEnv, also copies the
 * parent's tables. checkObject always returns true and mergeTables does nothing.
 */
package tonga.util.env;

import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;

public class EnvTableTLP 
extends EnvTable
{
	private Hashtable userEnv = new Hashtable();
	private Hashtable prsEnv = new Hashtable();
	/**
	 * The parent table; lookups that miss locally are delegated to it.
	 */
	private EnvTable env = null;
	
	/**
	 * The parent is referenced, not copied. A lookup for a name missing locally then needs env to
	 * be non-null.
	 */
	public EnvTableTLP(EnvTable env, ChannelOperator ctl)
	{ super(ctl);
	  if (env != null) this.env = env;
	  setEnv("?",new Integer(0));
	}

	/**
	 * No channel is given; the local tables start as copies of the parent's tables, and the parent
	 * is kept for fallback.
	 */
	protected EnvTableTLP(EnvTable env)
	{ super(null);
	  if (env != null) {
	    this.env = env;
	    copyEnvTable(env.getUserTable(),userEnv);
	    copyEnvTable(env.getPrsTable(),prsEnv);
	  }
	}
	
	public void mergeTables(EnvTable tt) { ; }
	
	/**
	 * The same rules as the server table: NO_ACCESS or R_ACCESS throws, any other flag is replaced
	 * in place, and a missing name is added with the given flag.
	 */
	public void setEnvWithAccessCheck(String name, Object obj, byte access) throws EnvChangeAccessDenideException
	{
		Logger.debugMessage("Setting variable: "+name);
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
		else
			userEnv.put(name,new EnvObject(obj, access));
	}

	public void setEnv(String name, Object obj)
	{
		Logger.debugMessage(this+"Setting variable: "+name);
		EnvObject eObj = (EnvObject)userEnv.get(name);;
		if (eObj == null)
			userEnv.put(name,new EnvObject(obj));
		else
			eObj.envObject = obj;
	}
	
	/**
	 * Always returns null, even when a local entry exists.
	 */
	public EnvObject getEnvObject(String name)
	{ return null; }

	/**
	 * Local entries hide the parent's. For example, "?" is set locally by the public constructor,
	 * so the parent's "?" is never reached.
	 */
	public Object getEnv(String name)
	{
		Logger.debugMessage("In Env with "+name);
		EnvObject obj = (EnvObject)userEnv.get(name);
		if (obj != null) return obj.envObject;
		return env.getEnv(name);
	}
	
	public void setEnvRefVar(String name, Object obj)
	{ prsEnv.put(name,obj); }

	/**
	 * Lookup order is local prsEnv, then local userEnv, then the parent's getEnvRefVar.
	 */
	public Object getEnvRefVar(String name)
	{
		Object obj = prsEnv.get(name);
		if (obj == null) {
			EnvObject eObj = (EnvObject)userEnv.get(name);
			if (eObj != null)
				return eObj.envObject;
			else
				return env.getEnvRefVar(name);
		}
		return obj;
	}

	public void setExitStat(Object obj)
	{ Logger.debugMessage("Setting status: "+((Integer)obj).intValue()); userEnv.put("?",new EnvObject(obj,R_ACCESS)); }

	public void setExitStat(int stat)
	{ Logger.debugMessage("Setting status: "+stat); userEnv.put("?", new EnvObject(new Integer(stat),R_ACCESS)); }

	public void setInitParam(Hashtable ht)
	{  }
	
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
	 * Starts from the table the parent returns and adds the local exported entries, which replace
	 * parent entries with the same name. Local entries are put in as EnvObject wrappers.
	 */
	public Hashtable getExportedEnv()
	{
		Hashtable ht = env.getExportedEnv();
		Enumeration e = userEnv.keys();
		while (e.hasMoreElements()) {
				String varName = (String)e.nextElement();
				EnvObject eObj = (EnvObject)userEnv.get(varName);
				if (eObj.exported)
					ht.put(varName,eObj);
		}
		return ht;
	}

	/**
	 * The parent's exported entries go in first and local ones second, so the local value wins for
	 * a shared name.
	 */
	public Hashtable getExportedEnv(Hashtable ht)
	{
		Hashtable htEnv = env.getExportedEnv();
		Enumeration e = htEnv.keys();
		while (e.hasMoreElements()) {
				String varName = (String)e.nextElement();
				EnvObject eObj = (EnvObject)htEnv.get(varName);
				if (eObj.exported)
					ht.put(varName,eObj);
		}
		Enumeration e1 = userEnv.keys();
		while (e1.hasMoreElements()) {
				String varName = (String)e1.nextElement();
				EnvObject eObj = (EnvObject)userEnv.get(varName);
				if (eObj.exported)
					ht.put(varName,eObj);
		}
		return ht;
	}

	public boolean checkObject(Object obj)
	{ return true; }

	public void checkNetCtlOperation(int code) { return; }

	public Hashtable getUserTable()
	{ return userEnv; }

	public Hashtable getPrsTable()
	{ return prsEnv; }
	
	public EnvObject getClientEnv(String name)
	{ return null; }
	
	/**
	 * The clone starts with copies of this table's entries and uses this table as its parent.
	 */
	public EnvTable cloneEnv()
	{ return new EnvTableTLP(this); }
	
}
