/*
 * Represents an assignment "name=value ..." where lData is the variable name and rData is a Vector
 * of value strings. The parser builds it through the constructors and addArgument;
 * prepareToExecuteComponent rejects a missing name and hands the statement to the executor's
 * callback, and executeComponent converts the values through the environment and stores them with
 * a read-write access check. Failures during the store are reported and set exit status 1 instead
 * of being thrown. The toString forms render the statement back to source text.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvChangeAccessDenideException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class SetStatment extends LangComponent
{
	private String lData = null;
	private Vector rData = null;

	/**
	 * Copies the array elements into a new Vector of the same size.
	 */
	public SetStatment(String _lData, String[] _rData)
	{
		lData = _lData;
		rData = new Vector(_rData.length);
		for (int i = 0; i < _rData.length; i++)
		{
			rData.add(_rData[i]);
		}
	}

	/**
	 * Keeps the caller's Vector itself, so later changes to it are seen by this statement.
	 */
	public SetStatment(String _lData, Vector vec)
	{
		lData = _lData;
		rData = vec;
	}

	/**
	 * rData stays null until addArgument; null means the statement has no values.
	 */
	public SetStatment(String _lData)
	{
		lData = _lData;
	}

	public void addArgument(String str)
	{
		if (rData == null)
			rData = new Vector();
		rData.add(str);
	}

	/**
	 * Vector.clone is shallow, so both statements share the same
	 * string elements.
	 */
	public LangComponent cloneComponent()
	{
		return new SetStatment(lData, rData == null ? null : (Vector)rData.clone());
	}

	public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception
	{
		/* No variable name to set */
		if (lData == null)
			return ObjectExecutor.ABORT_STAT_EXECUTION;

		// The base preparation runs only after the name check has passed.
		super.prepareToExecuteComponent(objExec, execFlag);

		return objExec.executorCallBack(this);

	}

	public long executeComponent(ObjectExecutor objExec)
	{
		Logger.debugMessage("Executing: " + this);


		try
		{
			// The whole value list is converted in one call, and the store is checked against
			// read-write access.
			objExec.getEnv().setEnvWithAccessCheck(lData, objExec.getEnv().convertToEnvValue(rData), EnvTable.RW_ACCESS);
		}
		catch(EnvTableUnresolvedException etue)
		{
			Logger.reportException(etue);
			// Execution continues after a failed store; the next-component status is still
			// returned below.
			objExec.getEnv().setExitStat(1);
		}
		catch(EnvChangeAccessDenideException ecade)
		{
			Logger.reportException(ecade);
			objExec.getEnv().setExitStat(1);
		}
		return next == null? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
	}

	public void addNext(LangComponent comp)
	{
		next = comp;
	}

	public String getRefVar()
	{
		return lData;
	}

	public String getSetVariable()
	{
		return lData;
	}

	/**
	 * Returns an empty array when there are no values; each element is cast, so a non-String
	 * element fails with ClassCastException.
	 */
	public String[] getSetValue()
	{
		if (rData == null)
			return new String[0];

		String ret[] = new String[rData.size()];


		for(int i = 0; i < rData.size(); i++)
		{
			ret[i] = (String)rData.get(i);
		}
		return ret;
	}

	public Vector getSetValueVector()
	{
		return rData;
	}


	public void printOutTree(PrintStream ps)
	{
		ps.println("BEGIN_SET_STATEMENT-------------------------------------------------------");
		ps.println("\t" + toString());
		ps.println("\tVar name: " + lData);
		Object obj[] = rData != null?rData.toArray():null;

		if (obj == null)
			return;
		for (int i = 0; i < obj.length; i++)
			ps.println("\tArgument: " + i + "; " + obj[i].toString());
		ps.println("END_SET_STATEMENT---------------------------------------------------------");
	}

	public String toString(Object env)
	{
		String ret = lData + "=";
		if (rData == null)
			return ret;
		try
		{
			// Values are resolved to native form; any value containing a space is quoted, so ["a",
			// "b c"] renders as name=a "b c". An unresolved variable makes the whole result null.
			Object obj[] = ((EnvTable)env).convertToEnvValueNative(rData);
			if (obj == null)
				return ret;
			for (int i = 0; i < obj.length; i++)
			{
				String str = obj[i].toString();
				str = str.indexOf(' ') == -1?str:"\"" + str + "\"";
				ret += ((i == 0)?"":" ") + str;
			}
		}
		catch(EnvTableUnresolvedException etue)
		{
			return null;
		}
		return ret;
	}

	/**
	 * Appends the variable name to buf and renders name="a b" for values a and b; with no values
	 * it returns "" and appends nothing.
	 */
	public String toString(HashSet refVarsSet, StringBuffer buf)
	{
		String ret = "";
		if (rData == null)
			return ret;
		Object obj[] = rData.toArray();

		if (obj == null)
			return ret;

		for (int i = 0; i < obj.length; i++)
			ret += ((i == 0)?"":" ") + reconstructVarString(obj[i].toString(), refVarsSet, true);

		if (buf != null)
			buf.append(lData);
		return lData + "=" + "\"" + ret + "\"";
	}

	/**
	 * Same rendering as the form above but without a set of reference variables, so
	 * reconstructVarString gets null.
	 */
	public String toString()
	{
		String ret = "";
		if (rData == null)
			return ret;
		Object obj[] = rData.toArray();

		if (obj == null)
			return ret;

		for (int i = 0; i < obj.length; i++)
			ret += ((i == 0)?"":" ") + reconstructVarString(obj[i].toString(), null, true);

		ret = lData + "=" + "\"" + ret + "\"";
		return ret;
	}


	public int getArgNum()
	{
		if (rData == null)
			return 0;
		return rData.size();
	}

}
