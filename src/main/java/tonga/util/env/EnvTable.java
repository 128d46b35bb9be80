package tonga.util.env;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.tsync.ThreadsSync;

/**
 * This class provides basic enything needed to store and retrive environment information.
 * <BR>
 * There are two types of environments provided: <CODE>USER_ENV</CODE> and <CODE>PRS_ENV</CODE>.
 * <CODE>USER_ENV</CODE> records variable information from the user interface.
 * <CODE>PRS_ENV</CODE> records only special variables which are internal by nature.
 *
 */
public abstract class EnvTable implements ChannelDepended {

	
	//define some basic table types	
	
	/** The type of the table containing system information */
	public static final int	 	PRS_ENV			= 1;
	/** The type of the table containing user information */	
	public static final int		USER_ENV		= 2;
	
	/** 
	*
	* The constant defining the action of changing the environment
	*/
	public static final int		SET_ENV			= 1;
	/** 
	*
	* The constant defining the action of retrieving environment
	*/
	public static final int		GET_ENV			= 2;
	/** 
	*
	* The constant retrieving the client environment
	*/
	public static final int		GET_CLIENT_ENV	= 3;
	/** 
	*
	* The constant setting the object reference to the most recent 
	* return value of the execution
	*/
	public static final int		SET_EXIT_STAT	= 4;
	/** 
	*
	* The constant retrieving the
	* object reference to the most recent 
	* return value of the execution
	*/	
    public static final int		GET_EXIT_STAT	= 5;
	/** 
	*
	* The constant defining the action of exporting environment
	*/
    public static final int		EXPORT_ENV		= 6;
	/** 
	*
	* The constant defining the action of removing the
	* from exported list
	*/
    public static final int		UNEXPORT_ENV	= 7;
	/** 
	*
	* The constant defining the action of removing the
	* environment variable
	*/
    public static final int		UNSET_ENV		= 8;
	/** 
	*
	* The constant defining the action of returning the
	* list of the exported variables
	*/
    public static final int		GET_EXPORTED_ENV= 9;

    public static final int		ENV_BYTE_ARR_SIZE	= 256;
    public static final int		TIME_OUT_VALUE		= 1600;

	// access levels
    public static final byte	RW_ACCESS		= 3;
    public static final byte	R_ACCESS		= 2;
    public static final byte	W_ACCESS		= 1;
    public static final byte	NO_ACCESS		= 0;

	protected long	channelId = 0;
	protected ChannelOperator chOperator = null;
	protected Hashtable receivedObjects = null;

	// cached class lookups
	static Class objectArrayClass;
	static Class stringArrayClass;
	static Class stringClass;

	public EnvTable(ChannelOperator ctl, long cId) {
		channelId = cId;
		chOperator = ctl;
	}

	/**
	 * channelId stays 0 until setChannelId is called.
	 */
	public EnvTable(ChannelOperator ctl) {
		chOperator = ctl;
	}

	/**
	* Merges two tables into one. Overwriting the parameters of the second table into the first and modifying the first table.
	* @param	tab			the table to be merged into
	*/
	public abstract void mergeTables(EnvTable tab);
	
	/**
	 * This method will be providing an API for environment setting
	 * non-internal variables
	 *
	 * @param name the name of the variable to set
	 * @param obj - value to set. Usually it is a vector with
	 *			corresponding java objects.
	 * @return none
	 * @throws none
	 */
	public abstract void setEnv(String name, Object obj);
	
	/**
	 * This method will try to set environment variable with access check.
	 *
	 * @param name the name of the variable to set
	 * @param val - value to set. Usually it is a vector with
	 *			corresponding java objects or an output data buffer.
	 * @param wLevel write level
	 * @return none
     	 * @exception EnvChangeAccessDenideException thrown when environment change 
	 * is denaid.
	 */
	public abstract void setEnvWithAccessCheck(String name, Object val, byte wLevel) throws EnvChangeAccessDenideException;
	
	/**
	 * The corresponding get method
	 *
	 * @param name the name of the variable to get
	 * @return object - value of the variable
	 * @throws none
	 */
	public abstract Object getEnv(String name);

	/**
	 * This method will be providing an API for environment setting
	 * non-internal variables
	 *
	 * @param name the name of the variable to set
	 * @param obj - value to set. Usually it is a vector with
	 *			corresponding java objects.
	 * @return none
	 * @throws none
	 */
	public abstract void setEnvRefVar(String name, Object obj);

	/**
	 * The corresponding get method
	 *
	 * @param name the name of the variable to get
	 * @return object - value of the variable
	 * @throws none
	 */
	public abstract Object getEnvRefVar(String name);


	public abstract void setExitStat(Object obj);
	public abstract void setExitStat(int status);

	public abstract void setInitParam(Hashtable table);

	/**
	 * Sets the flag that the variable is exported.
	 * @param	key	the variable name to be exported
	 */
	public abstract void setExported(String key);

	/**
	 * Unsets the flag that the variable is exported.
	 * @param	key	the variable name to be unexported
	 */
	public abstract void unsetExported(String key);

	/**
	 * Unsets environment variable
	 * @param	key	the variable name to be unset
	 */
	public abstract void unset(String key);

	/**
	 * Returns the shallow clone of the variables table which was set as exported.
	 * @return	hashtable with variable names and environment object interfaces
	 */
	public abstract Hashtable getExportedEnv();

	/**
	 * Returns the shallow clone of the variables table which was set as exported.
	 * @param	tab	the table to use for variables hastable
	 * @return	hashtable	with the exported variable names and environment object interfaces
	 */
	public abstract Hashtable getExportedEnv(Hashtable tab);

	/**
	 * Returns the corresponding env object interface
	 * @param	key	the name of the variable
	 * @return	EnvObject the environment object interface
	 */
	public abstract EnvObject getEnvObject(String key);

	/**
	 * Returns the table used for user environment variables.
	 *
	 * @return	Hashtable	the table for user variables
	 */
	public abstract Hashtable getUserTable();

	/**
	 * Returns the table used for predefined environment variables.
	 *
	 * @return	Hashtable	the table for predefined variables
	 */
	public abstract Hashtable getPrsTable();

	/** 
	 *
	 * Returns the clone of this EnvTable
	 * @return EnvTable cloned environment table
	 */
	public abstract EnvTable cloneEnv();

	/**
	 * Method getOutputCollector
	 *
	 * @param    envName             a  String
	 *
	 * @return   an OutputDataBufferDumper
	 *
	 */
	public OutputDataBufferDumper getOutputCollector( String envName ) {
		// Each call creates a new collector bound to this table and variable name.
		return new EnvOutputCollectorThread(this, envName);
	}

	/**
	 * Abstraction which will be changed to tune java. Substitutes the
	 * environment variables in the arguments.
	 * @param	ar	the arguments to convert
	 * @return	Object[]	the converted arguments
	 */
	public Object[] convertToEnvValue(Vector ar) throws EnvTableUnresolvedException {
		return convertToEnvValueJava(ar);
	}

	/**
	 * Abstraction which will be changed to tune java. Substitutes the
	 * environment variables in the arguments.
	 * @param	ar	the arguments to convert
	 * @return	Object[]	the converted arguments
	 */
	public Object[] convertToEnvValueJava(Vector ar) throws EnvTableUnresolvedException {
		Object[] retObj = adjustParamClass(ar);
		return retObj;
	}

	/**
	 * Abstraction which will be changed to tune native client. Substitutes the
	 * environment variables in the arguments.
	 * @param	ar	the arguments to convert
	 * @return	String[]	the converted arguments
	 */
	public String[] convertToEnvValueNative(Vector ar) throws EnvTableUnresolvedException {
		String[] retObj = adjustParamNativ(ar);
		return retObj;
	}

	/**
     * Converts and substitutes the given argument
     * 
     * @param arg arg to take care of.
     * @throws EnvTableUnresolvedException
     * @return argument which was processed.
     */
    public String[] convertToEnvValueNative(String arg) throws EnvTableUnresolvedException {
        Vector vec = new Vector();
        
        vec.add(arg);
        
        String[] retObj = adjustParamNativ(vec);
        
        return retObj;
    }
    
	/**
	* Returns the channel id
	* @return	long
	*/
	public long getChannelId() {
		return channelId;
	}

	/**
	 * Sets the current channel object for transfering data.
	 * @param	id	the new channel record id
	 */
	public void setChannelId(long id) {
		channelId = id;
	}

	/**
	 * Prints the values into the stream. Variables without a value are
	 * printed as "name="; object arrays are printed one element per line.
	 * @param	table	the table which to print out
	 * @param	stream	the printstream where to output the values
	 */
	public void printOutEnv(Hashtable table, PrintStream stream) {
		if (table == null || stream == null) return;
		Enumeration e = table.keys();

		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			// Every value in table must be an EnvObject, and every key a String.
			Object objValue = ( (EnvObject)table.get(key)).envObject;

			if(objValue == null)
			{
				stream.println(key + "=");
			}
			else
			{
				// String[] and other reference arrays pass this test, since they are instances of
				// Object[]. Values that are neither null nor such arrays are not printed.
				if(objValue.getClass().isArray() && ((objectArrayClass!=null)?objectArrayClass:(objectArrayClass = classForName("[Ljava.lang.Object;"))).isInstance(objValue) )
				{
					for(int i = 0; i < ( (Object[])objValue).length; i++ )
						stream.println(key + "=" + ( (Object[])objValue)[i].toString());
				}
			}
		}
		stream.flush();
		return;
	}

	/**
	 * Returns the result object, waiting until it has been received.
	 */
	protected Object getObject(long objectId) throws IOException {
		// Blocks until the object with this id is received. It is removed under the table lock, so
		// each result is handed out once. The labelled break leaves the block to reach the wait
		// when the id is absent or no table exists yet.
		while(true)
		{
			lookup:
			if (receivedObjects != null) {
				Object result;
				synchronized(receivedObjects) {
					EnvTransferObj obj = (EnvTransferObj) receivedObjects.get(new Long(objectId));
					if (obj == null) break lookup; // not received yet
					receivedObjects.remove(new Long(objectId));
					result = obj.getObject();
				}
				return result;
			}
			//wait for the element

			ThreadsSync.startWaiting(this);
		}
	}

	/**
	* Get the environment object with stated object id, waiting until it has been received.
	* @param	objectId	an object id
	* @return	EnvObject the environment object
	* @exception	IOException
	*/
	protected EnvObject getEnvObject(long objectId) throws IOException {
		while(true)
		{
			lookup:
			if (receivedObjects != null) {
				EnvObject result;
				synchronized(receivedObjects) {
					EnvTransferObj obj = (EnvTransferObj) receivedObjects.get(new Long(objectId));
					if (obj == null) break lookup; // not received yet
					receivedObjects.remove(new Long(objectId));
					result = obj.getEnvObject();
				}
				return result;
			}
			//wait for the element

			ThreadsSync.startWaiting(this);
		}
	}

	/**
	 * Adjust the parameters according to the java parser rules.
	 * The environment variables in each argument are substituted.
	 * @param	vec	the arguments as strings
	 * @return	Vector	the substituted arguments
	 */
	public Vector adjustParamClassV(Vector vec) throws EnvTableUnresolvedException {
		if (vec == null) return new Vector();
		Vector argVector = new Vector();

		for(int vecCnt = 0; vecCnt < vec.size(); vecCnt++ )
		{
			// Elements must be non-null Strings.
			Object[] obj = extractArgument( (String) vec.get(vecCnt));

			for(int i = 0; i < obj.length; i++ )
			{
				Logger.debugMessage("adjustParamClass " + i + ": Adding: " + obj[i] + " : " + (String) vec.get(vecCnt) );
				argVector.add(obj[i]);
			}
		}
		return argVector;
	}

	public Object[] adjustParamClass(Vector vec) throws EnvTableUnresolvedException {
		return adjustParamClassV(vec).toArray();
	}

	/**
	 * Verify the arguments classes with the parameter classes
	 * if the classes does not comply, then the ClassCastException
	 * will be thrown
	 */
	public Vector verifyParamClass(Vector objVec, Class[] clsParam) throws EnvTableUnresolvedException, ClassCastException {
		Object[] arr = verifyParamClass(objVec.toArray(), clsParam);
		Vector vec = new Vector();
		for (int i = 0; i < arr.length; i++) vec.add(arr[i]);
		return vec;
	}

	public Object[] verifyParamClass(Object[] objArr, Class[] clsParam) throws EnvTableUnresolvedException, ClassCastException {
		if (clsParam == null || clsParam.length == 0) return new Object[]{};

		Vector finalVector = new Vector();

		// No arguments: each parameter gets null, unless an array type yields an instance through
		// newInstance.
		if (objArr == null || objArr.length == 0) {

		  	for(int i = 0; i < clsParam.length; i++ ) {
				if (clsParam[i].isArray()) {
					try {
						finalVector.add(Array.newInstance(clsParam[i].getComponentType(), 0));
					} catch (Exception ie) {
						finalVector.add(null);
					}
				} else finalVector.add(null);
			}
			return finalVector.toArray();
		}

		// we have a set of things to do
		if (objArr.length < clsParam.length - 1)
			throw new ClassCastException("Can not cast object null to class " + clsParam[objArr.length]);
		for (int i = 0; i < clsParam.length - 1; i++) {
			Logger.debugMessage("For class: " + objArr[i]);
			if (!clsParam[i].isInstance(objArr[i])) {
				throw new ClassCastException("Can not cast object " + objArr[i] + " to class " + clsParam[i]);
			}
			finalVector.add(objArr[i]);
		}
		// what about the last parameter ?
		// if it is a string array, then the rest should be collected into it
		 if (((stringArrayClass!=null)?stringArrayClass:(stringArrayClass = classForName("[Ljava.lang.String;"))).equals(clsParam[clsParam.length - 1])) {
			// this is an array, so we need to pack everything into it
			Logger.debugMessage("Trying to make an array: " + clsParam[clsParam.length - 1]);
			// Remaining arguments from position clsParam.length - 1 on are packed into the
			// String[]. With 5 arguments and 3 parameters, it gets 3 elements.
			String[] arr = new String[objArr.length - clsParam.length + 1];

			for (int i = 0; i < objArr.length - clsParam.length + 1; i++) {
				arr[i] = objArr[clsParam.length - 1 + i].toString();
				Logger.debugMessage("added to array: " + arr[i]);
			}
			finalVector.add(arr);
			Logger.debugMessage("FinalVector size: "  + finalVector.size() );
		} else {

			ArrayOps.printArr(objArr, System.out);
			// now filter the last element as it seems appropriate
			if (((stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String"))).equals(clsParam[clsParam.length - 1])) {
				// then pack everything into a string
				String str = "";

				// Remaining arguments are joined with single spaces, without a trailing space.
				for (int i = 0; i < objArr.length - clsParam.length + 1; i++) {
					str += objArr[clsParam.length - 1 + i].toString();
					if (i + 1 != objArr.length - clsParam.length + 1)
						str += " ";
				}
				finalVector.add(str);
			} else {
				// only try the class
				if (objArr.length < clsParam.length)
					throw new ClassCastException("Can not cast object null to class " + clsParam[clsParam.length - 1]);
				if (!clsParam[clsParam.length - 1].isInstance(objArr[clsParam.length - 1])) {
					throw new ClassCastException("Can not cast object " + objArr[clsParam.length - 1] + " to class " + clsParam[clsParam.length - 1]);
				}
				finalVector.add(objArr[clsParam.length - 1]);
			}
		}
		return finalVector.toArray();
	}

	/**
	 * Placeholder standing for a '*' wildcard in native arguments. Matching file names replace it.
	 */
	public static final int AST_SUB_LEN = "(ASTERISK_SUBST)".length();
	public static final String AST_SUB = "(ASTERISK_SUBST)";

	/**
	 * Converts the arguments for a native command, substituting the
	 * environment variables and expanding the asterisks.
	 * @param	vec	the arguments
	 * @return	String[]	the array which represent native command
	 */  
	public String[] adjustParamNativ(Vector vec) throws EnvTableUnresolvedException {
ArrayOps.printVec(vec);
		if (vec == null) return new String[]{};

		Vector argVector = new Vector();

		for(int vecCnt = 0; vecCnt < vec.size(); vecCnt++ )
		{
			// A null argument is treated as an empty string.
			Object[] obj = extractArgument( (vec.get(vecCnt)!=null)?vec.get(vecCnt).toString():"");

			for(int i = 0; i < obj.length; i++ )
			{
				argVector.add(obj[i]);
			}
		}

		// Wildcard expansion runs after substitution, so placeholders coming from variable values
		// are expanded too.
		Object[] arr = argVector.toArray();
		argVector.removeAllElements();
		for (int i = 0; i < arr.length; i++) {
			Object[] fromAstRep = checkForAsterisks(arr[i].toString());

			if (fromAstRep != null) {
				for (int j = 0; j < fromAstRep.length; j++) {
					argVector.add(fromAstRep[j].toString());
				}
			} else
				argVector.add(arr[i]);
		}

		// convert to an array

		String[] retStrArr = new String[argVector.size()];

		for (int i = 0; i < retStrArr.length; i++) {
			retStrArr[i] = argVector.get(i).toString();
		}
ArrayOps.printArr(retStrArr);
		return retStrArr;
	}

	/**
	 * Now, checking the asterisks naming.
	 */
	private Object[] checkForAsterisks(String str) {
		// A string shorter than the placeholder cannot contain it.
		if (str == null || str.length() < AST_SUB_LEN) {
			return null;
		}

		// possible free sign asterisks
		Vector res = new Vector();
		// -1 means no placeholder, so the argument is kept. 0 means nothing matched, so the
		// placeholder becomes a literal '*'. Otherwise the matched paths replace the argument.
		switch (findFiles(str, res)) {
			case -1:
			return null;

			case 0:
			String[] sarr = new String[]{replace(str, AST_SUB, "*")};
			return sarr;

			default:
			return res.toArray();
		}
	}

	private String replace(String str, String template, String newStr) {
		StringBuffer sb = new StringBuffer(str);

		int res = -1;
		int from = 0;
		String sbmirror = sb.toString();

		while ((res = sbmirror.indexOf(template,from)) != -1) {
			// The replaced length is always AST_SUB_LEN, so template must be AST_SUB.
			sb.replace(res, res + AST_SUB_LEN, newStr);
			from = res + 1;
			sbmirror = sb.toString();
		}
		return sbmirror;
	}

	/**
	 * Finds the files from the specified template
	 * @param	template	the template by which to find the files
	 * @param	res	the result vector of the strings to which files names
	 * will be added
	 * @return	the number of files found, or -1 if the template has no asterisk
	 */
	private int findFiles(String template, Vector res) {
		int index = 0;
		if ((index = template.indexOf(AST_SUB)) == -1) { //<-- we do not have asterisk sign there

			// An empty res here means no placeholder was found at all, so the caller keeps the
			// argument unchanged.
			if (res.size() == 0) return -1; //<-- no changes, use default
			Object[] arr = res.toArray();

			res.removeAllElements(); //<--purge the results from obsolete stuff which was used for output
			// we need to extend the path which we had
			for (int i = 0; i < arr.length; i++) {
				String prePathStr = (String) arr[i] + "/" + template;
				File fl = new File(prePathStr);
				if (fl.exists()) res.add(fl.toString());
			}
			return res.size();
		}

		// Only the first placeholder of a segment is a wildcard. preStr is the text between the
		// preceding '/' and it, and postStr is the text after it up to the next '/'.
		int prePathInd = template.lastIndexOf('/', index);
		String preStr = null;

		if (prePathInd + 1 != index) // text before the asterisk, unless it goes immediately after the slash
			preStr = template.substring(prePathInd + 1, index);

		int postPathInd;
		String postStr = null;

		if (template.length() > index + AST_SUB_LEN) {
			postPathInd = template.indexOf('/', index);
			if (postPathInd == -1) {
				postStr = template.substring(index + AST_SUB_LEN);
			} else {
				postStr = template.substring(index + AST_SUB_LEN, postPathInd);
			}
		} else postPathInd = -1;

		// extract the prepath from here

		if (res.size() == 0) {
			// With no slash before the segment, listing starts at "." and results carry a "./"
			// prefix.
			String prePathStr = (prePathInd < 0) ? "." : template.substring(0,prePathInd);

			File fl = new File(prePathStr.length() == 0 ? "/" : prePathStr);
			FNFilter fnf = new FNFilter(preStr,postStr);
			String[] flList = fl.list(fnf);

			for (int i = 0; flList != null && i < flList.length; i++) {
				res.add(prePathStr + "/" + flList[i]);
			}
		} else {
			Object[] arr = res.toArray();
			res.removeAllElements();
			// we need to extend the path which we had
			for (int i = 0; i < arr.length; i++) {
				String prePathStr =
						(prePathInd <= 0) ?
						((String) arr[i]) :
						(((String) arr[i]) + "/" + template.substring(0,prePathInd));
				File fl = new File(prePathStr);
				FNFilter fnf = new FNFilter(preStr,postStr);
				String[] flList = fl.list(fnf);

				for (int j = 0; flList != null && j < flList.length; j++) {
					res.add(prePathStr + "/" + flList[j]);
				}
			}
		}
		if (postPathInd == -1 || res.size() == 0) {
			return res.size();
		}
		return findFiles(template.substring(postPathInd + 1),res);
	}

	/**
	 * Substitutes the environment variables in a single argument.
	 * @param	arg	the argument
	 * @return	String[]	th the array which represent native command
	 */
	public String[] adjustParamNativ(String arg) throws EnvTableUnresolvedException {
		Object[] objArr = extractArgument(arg);

		String[] retStrArr = new String[objArr.length];
		for (int i = 0; i < retStrArr.length; i++)
			retStrArr[i] = objArr[i].toString();
		return retStrArr;
	}

	/**
	 * Splits one argument into words, substituting every "(GET_ENV:...)" descriptor. Text and
	 * values between descriptors are joined into accumStr. A variable that is null or an empty
	 * array contributes nothing.
	 */
	protected Object[] extractArgument(String arg) throws EnvTableUnresolvedException {
		Object objSave = null;
		Vector argCollection = new Vector();
		int pastIndex = 0;
		int index = 0;
		String accumStr = "";

		// The end-of-string branch sets pastIndex to length + 1, which ends the loop. Every other
		// pass moves pastIndex past the closing ')'.
		while(index < arg.length() + 1 && pastIndex < arg.length() + 1 )
		{
			index = (index = arg.indexOf("(GET_ENV:",pastIndex))==-1?arg.length():index;

			if(index == arg.length() )
			{
				// this is the end of the string
				if(pastIndex < index )
				{
					// extra string remains
					if(objSave != null)
					{
						accumStr += objSave.toString();
						objSave = null;
					}
					accumStr += arg.substring(pastIndex,index);
					argCollection.add(accumStr);
				}
				else
				{
					if(accumStr.length() != 0 )
					{
						argCollection.add(accumStr);
					}

					if(objSave != null)
					{
						Logger.debugMessage("Object " + objSave + " is added");
						argCollection.add(objSave);
					}
				}
				pastIndex = index + 1;
				continue;
			}

			if(index >= pastIndex )
			{
				if(objSave != null)
				{
					accumStr += objSave.toString();
					objSave = null;
				}
				accumStr += arg.substring(pastIndex,index);
			}

			// find next variable

			index += "GET_ENV:".length();

			// After the skip, index points at the colon ending "GET_ENV:", so the two characters
			// after it are flags: 'i' joins an array value into the current word with spaces, and
			// 'u' reads the user table instead of the reference table. A descriptor looks like
			// "(GET_ENV:iu:NAME)", with the name starting at index + 4.
			boolean included = (arg.charAt(index + 1) == 'i')?true:false;
			boolean fromUEnv = (arg.charAt(index + 2) == 'u')?true:false;

			pastIndex = arg.indexOf(')',index + 3);

			if( (arg.charAt(index+3) != ':')
				|| (pastIndex == -1) )
				throw new EnvTableUnresolvedException("Incomplete variable assignment: Probable parser error: " + arg);

			String varName = arg.substring(index + 4,pastIndex);
			Logger.debugMessage("Variable: " + varName + " : " + fromUEnv + " : " + included);
			Object obj = ( (fromUEnv) ? getEnv(varName) : getEnvRefVar(varName) );
			Logger.debugMessage("Variable value: " + obj);
			pastIndex ++;

			if(obj == null) continue;

			if(obj.getClass().isArray() && ((objectArrayClass!=null)?objectArrayClass:(objectArrayClass = classForName("[Ljava.lang.Object;"))).isInstance(obj) )
			{
				Object[] objArr = (Object[]) obj;

				if(objArr.length == 0 ) continue;

				if(included )
				{
					for(int cnt = 0; cnt < objArr.length; cnt++ )
					{
						accumStr += (cnt == 0 ) ? objArr[cnt].toString() : " " + objArr[cnt].toString();
					}
				}
				else
				{
					// Without 'i', an array value spreads over several words. For "a" + [1,2,3] +
					// "b" the words are "a1", 2 and "3b": the first element joins the text before
					// it, middle elements stay objects, and the last starts the next word.
					if(objArr.length > 1 )
					{
						// all but the last element are added
						argCollection.add(accumStr + objArr[0].toString());
						for(int cnt = 1; cnt < objArr.length - 1; cnt++ ) argCollection.add(objArr[cnt]);
						accumStr = objArr[objArr.length - 1].toString();
					}
					else
					{
						accumStr += objArr[0].toString();
					}
				}
			}
			else
			{
				// this is an object
				if(accumStr.length() != 0 || included )
				{
					accumStr += obj.toString();
				}
				else
				{
					// A lone non-array value with nothing accumulated is held back as an object.
					// It is turned into text only if more text follows; otherwise it is added as
					// the object itself.
					objSave = obj;
				}
			}
		}
		return argCollection.toArray();
	}

	protected Object[] extractArgumentJava(String arg) throws EnvTableUnresolvedException {
		Vector argCollection = new Vector();
		int pastIndex = 0;
		int index = 0;
		String accumStr = "";

		while(index < arg.length() + 1 && pastIndex < arg.length() + 1)
		{
			index = (index = arg.indexOf("(GET_ENV:", pastIndex)) == -1?arg.length():index;

			if(index == arg.length() )
			{
				// this is the end of the string
				if(pastIndex < index )
				{
					// extra string remains
					accumStr += arg.substring(pastIndex,index);
				}

				if(accumStr.length() != 0 )
				{
					argCollection.add(accumStr);
				}

				pastIndex = index + 1;
				continue;
			}

			if(index > pastIndex )
			{
				accumStr += arg.substring(pastIndex,index);
			}

			// find next variable.

			pastIndex = arg.indexOf(')',index + "GET_ENV:".length() + 4);

			// True unless the descriptor's ')' is the last character of arg. When nothing follows,
			// a value can be added as an object instead of being turned into text.
			boolean haveMoreToGo = !( (arg.length() - 1) == pastIndex);

			boolean included = getVariableFlag(arg.substring(index,pastIndex + 1));
			boolean fromUEnv = getEnvTypeFlag(arg.substring(index,pastIndex + 1));
			String varName = getVariableName(arg.substring(index,pastIndex + 1));
			Logger.debugMessage("Variable: " + varName);
			Object obj = ( (fromUEnv) ? getEnv(varName) : getEnvRefVar(varName) );
			Logger.debugMessage("Variable value: " + obj);
			pastIndex ++;

			if(obj == null) continue;

			if(obj.getClass().isArray() && ((objectArrayClass!=null)?objectArrayClass:(objectArrayClass = classForName("[Ljava.lang.Object;"))).isInstance(obj) )
			{
				Object[] objArr = (Object[]) obj;

				if(objArr.length == 0 ) continue;

				if(included )
				{
					for(int cnt = 0; cnt < objArr.length; cnt++ )
					{
						accumStr += (cnt == 0 ) ? objArr[cnt].toString() : " " + objArr[cnt].toString();
					}
				}
				else
				{
					// With nothing accumulated, every element becomes its own word. The last one
					// stays open only if text follows.
					if(accumStr.length() == 0 )
					{
						// we have something like "$(ENV_A) $(ENV_B)" or ENV_A=$(ENV_B)B
						for(int i = 0; i < objArr.length - 1; i++ )
						{
							argCollection.add(objArr[i]); // no need to worry about square brackets as we have object already
						}

						if(haveMoreToGo )
						{
							accumStr = objArr[objArr.length - 1].toString();
						}
						else
						{
							argCollection.add(objArr[objArr.length - 1]);
						}
					}
					else
					{
						// AB $(ENV_A)
						if(objArr.length == 1 && haveMoreToGo )
						{
							accumStr += objArr[0].toString();
							continue;
						}
						argCollection.add(accumStr + objArr[0].toString());
						accumStr = "";
						for(int i = 1; i < objArr.length - 1; i++ )
						{
							// no need to worry about square brackets as we have object already
							argCollection.add(objArr[i]);
						}
						if(haveMoreToGo )
							// we have something like "$(ENV_A)B"
						{
							accumStr = objArr[objArr.length - 1].toString();
						}
						else if(objArr.length > 1 )
						{
							argCollection.add(objArr[objArr.length - 1]);
						}
					} //else
				} //else
			}
			else
			{
				// this is an object
				if(accumStr.length() == 0 && !included && !haveMoreToGo )
				{
					Logger.debugMessage("Adding as object: " + obj);
					argCollection.add(obj);
					continue;
				}
				Logger.debugMessage("Adding as astring: " + obj);
				accumStr += obj.toString();
			}
		}
		return argCollection.toArray();
	}

	/**
	 * Transfer the object to running class
	 */
	protected long transfer(EnvTransferObj obj) throws IOException {
		// The returned id is the key later passed to getObject or getEnvObject to collect the
		// answer.
		if(chOperator==null) throw new IOException("DataTransfer was not initialized");
		chOperator.writeObject(obj); 
		return obj.getObjectId();
	}

	/**
	 * arg starts with "(GET_ENV:" (9 characters), so index 9 is the first flag, index 10 the
	 * second, and the name starts at index 12 after the separating colon.
	 */
	private static boolean getVariableFlag(String arg) {
		return (arg.charAt("GET_ENV:".length() + 1) == 'i') ? true : false;
	}

	private static boolean getEnvTypeFlag(String arg) {
		return (arg.charAt("GET_ENV:".length() + 2) == 'u') ? true : false;
	}

	private static String getVariableName(String arg) throws EnvTableUnresolvedException {
		Logger.debugMessage("varDesc: " + arg);

		if(arg.indexOf("(GET_ENV:") != 0 )
			throw new EnvTableUnresolvedException("Bad veriable descriptor: " + arg);
		int index = "(GET_ENV:".length() + 3;
		int pastIndex = arg.indexOf(')' , index );

		if(pastIndex == - 1 )
			throw new EnvTableUnresolvedException("Bad veriable descriptor: " + arg);

		return (arg.substring(index , pastIndex));
	}

	protected void copyEnvTable(Hashtable tbl1, Hashtable tbl2) {
		copyEnvTable(tbl1, tbl2, false);
	}

	protected void copyEnvTable(Hashtable tbl1, Hashtable tbl2, boolean filterLog) {
		if(tbl2 == null ) tbl2 = new Hashtable();
		if (tbl1 == null) return;
		Enumeration keys = tbl1.keys();
		while (keys.hasMoreElements()) {
			String keyName = (String) keys.nextElement();
			// Keys starting with "LOG_" are not copied when filterLog is set.
			if (filterLog && keyName.indexOf("LOG_") == 0) continue; // skip the log variables
			tbl2.put(keyName, clone(tbl1.get(keyName)));
		}
	}

	protected void convertEnvTable(Hashtable tbl1, Hashtable tbl2, byte access) {
		if(tbl2 == null ) tbl2 = new Hashtable();
		if (tbl1 == null) return;
		Enumeration keys = tbl1.keys();
		while (keys.hasMoreElements()) {
			String keyName = (String) keys.nextElement();
			// Each copied value is wrapped in an EnvObject carrying the given access level.
			tbl2.put(keyName, new EnvObject(clone(tbl1.get(keyName)), access));
		}
	}

	protected void convertFromEnvToEnvTable(Hashtable tbl1, Hashtable tbl2) {
		if(tbl2 == null ) tbl2 = new Hashtable();
		if (tbl1 == null) return;
		Enumeration keys = tbl1.keys();
		while (keys.hasMoreElements()) {
			String keyName = (String) keys.nextElement();
			tbl2.put(keyName, clone(tbl1.get(keyName)));
		}
	}

	/**
	 * inObj must not be null, since getClass would throw. Strings and String arrays are copied.
	 * Other objects are cloned only if they expose a public clone(). Object.clone is protected, so
	 * getMethod fails for classes that do not override it, and the same reference is returned.
	 */
	public static Object clone(Object inObj) {
		if( ((stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String"))).isInstance(inObj) ) return new String((String) inObj);

		if((inObj.getClass().isArray()) && ((stringArrayClass!=null)?stringArrayClass:(stringArrayClass = classForName("[Ljava.lang.String;"))).isInstance(inObj) )
		{
			String[] strArr = new String[((String[]) inObj).length];

			for(int i = 0; i < ((String[]) inObj).length; i++ )
			{
				strArr[i] = new String(((String[]) inObj)[i]);
			}
			return strArr;
		}

		if(inObj.getClass().isArray() && ((objectArrayClass!=null)?objectArrayClass:(objectArrayClass = classForName("[Ljava.lang.Object;"))).isInstance(inObj) )
		{
			Object[] objArr = new Object[((Object[]) inObj).length];

			for(int i = 0; i < ((Object[]) inObj).length; i++ )
			{
				if( ((stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String"))).isInstance( ( (Object[]) inObj)[i]) )
				{
					objArr[i] = new String(( (String) ((Object[]) inObj)[i]));
				}
				else
				{
					try
					{
						// A null element makes getClass throw inside the try, so it stays null in
						// the copy.
						Method md = ( (Object[]) inObj)[i].getClass().getMethod("clone");
						objArr[i] = md.invoke( ( (Object[]) inObj)[i]);
					} catch (Exception e) {
						objArr[i] = ( (Object[]) inObj)[i];
					}
				}
			}
			return objArr;
		}

		if( ((stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String"))).isInstance(inObj)) return new String((String) inObj);

		try {
			Object retObj = null;
			Method md = inObj.getClass().getMethod("clone");
			retObj = md.invoke(inObj);
			return retObj;
		} catch (Exception e) { // not cloneable, use the object itself
			return inObj;
		}
	}

	public void close() {
		// Drops the ThreadsSync record that getObject and getEnvObject wait on.
		ThreadsSync.deleteThreadInfo(this);
	}

     static Class classForName(final String className) {
         try {
             return Class.forName(className);
         } catch (ClassNotFoundException cnfe) {
             throw new NoClassDefFoundError(cnfe.getMessage());
         }
     }
	
	class FNFilter implements FilenameFilter {
		String preStr = null;
		String postStr = null;

		FNFilter(String pre, String post) {
			preStr = pre;
			postStr = post;
		}

		/**
		 * preStr must be a prefix and postStr a suffix of the name. A null part places no
		 * constraint.
		 */
		public boolean accept(File dir, String fileName) {
			if (preStr != null && fileName.indexOf(preStr) != 0) return false;
			if (postStr != null &&
					(postStr.length() > fileName.length() ||
					fileName.lastIndexOf(postStr) != fileName.length() - postStr.length()))
				return false;
			return true;
		}
	}
}
