package tonga.util.parser.lcomponent;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class RedirectComponent extends LangComponent implements Serializable
{
	/**
	 * Character codes written as numbers so they can be compared directly with parsed chars.
	 */
	public static final char 		RIGHT_DIRECT 		= 62; 	/* '>' */
	public static final char 		LEFT_DIRECT 		= 60; 	/* '<' */
	public static final boolean 	LEFT       			= false;
	public static final boolean 	RIGHT      			= true;
	public static final char        SPACE				= 32;
	public static final char		AMPERSANT			= 38;   /* '&' */


	/**
	 * Source descriptor defaults to 1; the char constructor changes it to 0 for a left redirect.
	 */
	Object fromFileHandler 				= new Integer(1);
	boolean reDirection 				= RIGHT; /* TRUE - Right redirect; FALSE - Left redirect */
	Object toFileHandler 				= new Integer(1);
	String refVar      					= null;
	boolean append						= false;
	/**
	 * When set, getToHandler returns that component's target instead of this one's.
	 */
	RedirectComponent shareDestFrom     = null;

	public RedirectComponent()
	{
		super();
	}

	RedirectComponent(boolean direction)
	{
		reDirection = direction;
	}

	RedirectComponent(boolean direction, int from)
	{
		this(direction);
		fromFileHandler = new Integer(from);
	}

	/**
	 * new Integer throws NumberFormatException when the string is not a decimal number.
	 */
	RedirectComponent(boolean direction, String from)
	{
		this(direction);
		fromFileHandler = new Integer(from);
	}

	/* Direction: '>' or '<' */
	public RedirectComponent(char direction)
	{
		super();
		// Any character other than '>' is treated as a left redirect with source 0.
		if (direction == RIGHT_DIRECT)
			reDirection = RIGHT;
		else
		{
			reDirection = LEFT;
			fromFileHandler = new Integer(0);
		}
	}


	public boolean getDirection()
	{
		return reDirection;
	}

	public Object getFromHandler()
	{
		return fromFileHandler;
	}

	/**
	 * Follows the sharing chain recursively; if A shares from B, A reports B's target.
	 */
	public Object getToHandler()
	{
		if (shareDestFrom != null)
			return shareDestFrom.getToHandler();
		return toFileHandler;
	}

	public void setAppendFlag()
	{
		append = true;
	}

	public boolean getAppendFlag()
	{
		return append;
	}

	/**
	 * A non-digit character makes the parse throw, and the exception is swallowed, so the previous
	 * value stays.
	 */
	public void setFromHandler(char from)
	{
		try
		{
			fromFileHandler = new Integer(new String(new char[] {from}));
		}
		catch(Exception e){}
	}

	public void shareDest(RedirectComponent shareDestFrom)
	{
		this.shareDestFrom = shareDestFrom;
	}

	/**
	 * Stores the string unparsed, so the source may then be a String rather than an Integer.
	 */
	void setFromHandler(String from)
	{
		fromFileHandler = from;
	}

	void setToHandler(char to)
	{
		try
		{
			toFileHandler = new Integer(new String(new char[] {to}));
		}
		catch(Exception e){}
	}

	/**
	 * "&" alone means descriptor 1 and "&2" means descriptor 2; only the character after '&' is
	 * read, so "&12" gives 1. Any other text becomes a file name, and null or empty input leaves
	 * the target unchanged.
	 */
	void setToHandler(String to)
	{
		if (to == null || to.length() == 0)
			return;
		if (to.charAt(0) == AMPERSANT)
		{
			if (to.length() == 1)
				setToHandler('1');
			else
				setToHandler(to.charAt(1));
			return;
		}

		toFileHandler = new String(to);
	}

	public long executeComponent(ObjectExecutor objExec) throws Exception
	{
		return 0;
	}

	public void printOutTree(PrintStream ps)
	{
		ps.println("BEGIN_REDIRECTION-------------------------------------------------------");
		ps.println(toString());
		ps.println("END_REDIRECTION---------------------------------------------------------");
	}

	public String toString()
	{
		// Example: source 2, right, append, target "log" gives "2>>log; refVar = null".
		return fromFileHandler + (reDirection?(append?">>":">"):"<") + getToHandler() + "; refVar = " + refVar;
	}

	public String toString(Object env)
	{
		return toString();
	}

	public String toString(HashSet refVarSet, StringBuffer excludeVar)
	{
		String res = fromFileHandler + (reDirection?(append?">>":">"):"<");

		// An Integer target gets "&" in front so descriptor targets render as "2>&1" rather than
		// "2>1".
		if (getToHandler() instanceof Integer)
			res = res + "&" + reconstructVarString(getToHandler().toString());
		else
			res = res + reconstructVarString(getToHandler().toString());

		return res;
	}


	public LangComponent cloneComponent()
	{
		return null;
	}

	public int stopComponentExecution() throws Exception
	{
		return ObjectExecutor.KILL_FAILED;
	}

	public void addNext(LangComponent _next)
	{
		next = _next;
	}
	public LangComponent getNext()
	{
		return next;
	}

	/**
	 * Each argument replaces the target, so with several arguments only the last one stays.
	 */
	public void addArgument(String str)
	{
		Logger.debugMessage("addArgument: " + str);
		setToHandler(str);
	}

	public String getRefVar()
	{
		return refVar;
	}

	public void setRefVar(String name)
	{
		refVar = name;
	}

	public void addCondition(LangComponent comp)
	{

	}


	public long getComponentId()
	{
		return componentId;
	}


	/**
	 * Must read fields in exactly the order writeObject writes them: id, source, direction,
	 * target, refVar, append flag, shared component.
	 */
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
	   componentId           =   ois.readObjLong();
	   fromFileHandler       =   ois.getObjectTransferControl().readObject();
	   reDirection           =   ois.readObjBoolean();
	   toFileHandler         =   ois.getObjectTransferControl().readObject();
	   refVar                =   ois.readObjString();
	   append                =   ois.readObjBoolean();
	   shareDestFrom         =   (RedirectComponent)ois.readObject();
	}


	public void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObjLong(componentId);
		oos.getObjectTransferControl().writeObject(fromFileHandler);
		oos.writeObjBoolean(reDirection);
		oos.getObjectTransferControl().writeObject(toFileHandler);
		oos.writeObjString(refVar);
		oos.writeObjBoolean(append);
		oos.writeObject(shareDestFrom);
	}

}
