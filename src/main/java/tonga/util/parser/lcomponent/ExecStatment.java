package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.nametable.ObjectItemJava;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ClientOutput;
import tonga.util.output.FileOutputStream;
import tonga.util.output.OutputCaptureDumper;
import tonga.util.output.OutputConnectionThread;
import tonga.util.output.OutputPrintWriter;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.SVMExecRequest;
import tonga.util.svm.SVMExecStatus;
import tonga.util.svm.SameVMConnector;
import tonga.util.svm.interfaces.SVMRespondListener;
import tonga.util.tsync.ThreadsSync;

/**
 * The ExecStatment class implements the single statements of a program
 */


public class ExecStatment
	extends LangComponent
	implements Serializable
	                          , SVMRespondListener
{
    /**
     * Signals this is handler for standard output
     */
    public static final int OUTPUT = 0;
    
    /**
     *  Signals this is handler for standard error
     */ 
    public static final int ERROR = 0;
    
    /**
     * The number of visits to a line of an output reader after which the output 
     * stream buffer is flushed
     */  
    public static final long STREAM_FLUSH_NUMBER = 100;

    /** 
     * The corresponding stream is NOT merged to the other
     */
    public static final int DO_NOT_MERGE = 0;

    /** 
     * The error stream is merged to the output stream. 
     */
    public static final int MERGE_TO_OUT = 1;
    
    /** 
     * The output stream is merged to the error stream. 
     */
    public static final int MERGE_TO_ERR = 2;
    
    /** 
     * The output stream and the error stream are merged crosswise.
     * Has almost the same effect as {@link #MERGE_TO_ERR}, 
     * {@link #MERGE_TO_OUT} but it does not actually act as a merge flag. 
     */
    public static final int CROSS = 3;
    
    
    public static final boolean SVM_ON = true;
    public static final boolean SVM_OFF = false;
    
    public static final boolean DO_SYNC = true;
    public static final boolean DO_NOT_SYNC = false;
    
    /** The command is not delayed */
    public static final int CMD_NO_ACT = -1;
    /** The command is for synch delayed output */
    public static final int CMD_SYNC = 0;
    /** The command is for interleaved delayed output */
    public static final int CMD_INTER = 1;


    /**
     * The errorcode, returned by the exec statement when the timeout is reached
     */
    public static final int EXEC_TIMEOUT = 151;
    
    /**
     * Read once when the class loads; it is true only when the property noOutputThreadSync equals
     * "true", ignoring case.
     */
    static boolean noSyncWaitOnOutputThread = Boolean.getBoolean( "noOutputThreadSync" );
 
    /**
     * On any execution, except this is same VM execution 
     * isDTongaExecution = True.
     */
    public static boolean isDTongaExecution = true;

    /* module name */
    protected String moduleName = null;

    /* first  parameters for module - if existing */
    protected Vector parameters = null;

    /* this flag informs the creator which mode of execution will be used */
    protected boolean sameVMFlag = false;

    /* output and error stream redirections */
    protected RedirectComponent mergeOutObj = null;
    protected RedirectComponent mergeErrObj = null;
    
    /* the delayed output separation flag. -1 means default - none */ 
    protected int sepFlag = CMD_NO_ACT;

    /* Environment for Executor */
    private Hashtable exportedEnv = null;

    /* exit status of the execution */
    protected int exitStatus = -1;

    /** reference variable for the exec statement */
    protected String execRefVar = null;

    /** default timeout for an exec statement is half an hour */
    protected long timeout = 30 * 60 * 1000;
    
    /** If execution was cancelled by timeout                     */
    protected boolean timeoutReached = false;
	
    protected boolean useOutputs = false;

    /**
     * thread reading for the parser;s output stream 
     */
    protected OutputConnectionThread outThread = null;

    /**
     * thread reading for the parser;s error stream 
     */
    protected OutputConnectionThread errThread = null;

    /**
     * ID of the output destination of the standard output
     */ 
    protected long outputId = componentId;

    /**
     * ID of the output destination of the standard error
     */
    protected long errorId = componentId;

    /**
     * dumper for the exec output
     */
    protected OutputCaptureDumper outputCapture = null;

    /* command line of the native process */
    Object execObject = null;

    private Vector execParam = null;

    /**
     * the running native process
     */ 
    Process pr = null;

    /** found module unit in Published Modules */
    private ObjectItemJava pubModule = null;

    public ExecStatment()
    {
    }
	
    public ExecStatment( String _mName )
    { 
    	moduleName = _mName;
    }

    public ExecStatment( 
			String _mName, 
			Vector _vec
			) 
	{
		moduleName = _mName;
		parameters = _vec;
	}

	public ExecStatment( 
			String _mName, 
			String arg
			) 
    {
		moduleName = _mName;
		parameters = new Vector();
		parameters.add( arg );
    }
	
 	/**
	 * returns the module name
	 * @return the module name
	 */ 
    public String getModuleName()
    {
	return moduleName;
    }
    
    /**
     * Builds the pattern of the command from its first one or two tokens, joined by whitespace.
     * Example: {"/bin/sleep","10"} gives "/bin/sleep\s+10". It has no effect for published or same
     * VM modules, which start no native process. It also sets no pattern before
     * prepareToExecuteComponent has filled execObject.
     */
    public void setZombieKillFlag( boolean flag, boolean isWindows )
    {
	if ( ( pubModule != null) || sameVMFlag  )
	    return;
		
	if ( ! flag )
	    zkillPattern = null;
	else {
	    if ( execObject == null || ((String[])execObject).length == 0 )
		return; // can't get anything. Be careful about UNIX95 = 2 for ps
	    
	    String patternStr = 
		(isWindows && ((String[])execObject)[0].indexOf( ' ' ) != -1
		 ? "\"" : "")
		+ ((String[])execObject)[0]
		+ (isWindows && ((String[])execObject)[0].indexOf( ' ' ) != -1
		   ? "\"" : ""); 
	    if ( ((String[])execObject).length > 1 )
		patternStr +=
		    "\\s+" 
		    + (isWindows && ((String[])execObject)[1].indexOf( ' ' ) != -1
		       ? "\"" : "")
		+ ((String[])execObject)[1]
		+ (isWindows && ((String[])execObject)[1].indexOf( ' ' ) != -1
		   ? "\"" : "");
	    zkillPattern = Pattern.compile( 
		patternStr,
		Pattern.DOTALL);  
	    return;
	}
	
    }
    
	/**
	 * gets the module name after any subsitution and running some operations on it
	 * May throw EnvTableUnresolvedException
	 */ 
	public String[] getAjustedModuleName( EnvTable env )
	throws EnvTableUnresolvedException
	{
		return env.adjustParamNativ( moduleName );
	}

	/**
	 * @return parameters for this statement component
	 */
	public String[] getParam() 
	{
		return ArrayOps.vectorToStrArr(parameters);
	}
	
	/**
	 * gets the parameters Vector of <String>
	 */ 
    public Vector getParamVec() 
    { return parameters; }
	
	/**
	 * gets the parameters for the statement component
	 * May throw EnvTableUnresolvedException
	 */ 
	public String[] getAjustedParam( EnvTable env ) 
		throws EnvTableUnresolvedException
		{ return env.adjustParamNativ( parameters ); }
		

	/**
	 * Shifts the first argument into the module name. With no arguments the name becomes null,
	 * which prepareToExecuteComponent rejects.
	 */
	public void revertParameters()
	{
		if ( parameters == null  
				|| parameters.size() == 0 
		)
		{
			moduleName = null;
		}
		else {
			moduleName = (String) parameters.remove( 0 );
		}
	}

	/**
	 * add agument in statement Component
	 */
	public void addArgument( String str )
        {
		if ( parameters == null ) 
		{
			parameters = new Vector();
		};
		parameters.add( str );
	}

	/**
	 * add agument in statement Component
	 */
	public void addArgument( String str, int position )
        {
		if ( parameters == null ) 
		{
			parameters = new Vector();
		};
		parameters.add( position, str );
	}
	
	/**
	 * set the reference variable name, if existing
	 * @param varName the component's reference variable name
	 */
    public void setRefVar( String varName ) 
    { this.execRefVar = varName; }
	
	/**
	 * get the reference variable name, if existing
	 * @return component's the reference variable name
	 */ 
    public String getRefVar()
    { 
    	return this.execRefVar; 
    }

    /**
     * set the error output handler Id 
     * @param id error output handler Id
     */
    public void setErrorHandlId( long id )
    { errorId = id; }

    /**
     * set the output handler Id 
     * @param id output handler Id
     */
    public void setOutputHandlId( long id )
    { outputId = id; }
    
    /**
     *  returns the output redirection
     */ 
    public RedirectComponent getOutputRedir()
    {
        return mergeOutObj;
    }

    /**
     *  returns the name of the output redirection
     */ 
    public String getOutputFileName()
    {
        if ( mergeOutObj == null )
	    return null;
        return mergeOutObj.getToHandler() == null 
	    ? null
	    : mergeOutObj.getToHandler().toString();
    }

      /**
     *  returns the error redirection
     */ 
    public RedirectComponent getErrorRedir()
    {
        return mergeErrObj;
    }

     /**
     *  set the output redirection
     */ 
    public void setOutputRedir( RedirectComponent mergeOut )
    {
        mergeOutObj = mergeOut;
    }

    /**
     *  set the error redirection
     */ 
    public void setErrorRedir( RedirectComponent mergeErr )
    {
        mergeErrObj = mergeErr;
    }

	public LangComponent cloneComponent()
	{	
	    // Fields not passed here, such as timeout, flags and exported environment, keep their
	    // defaults in the copy.
	    ExecStatment es =
		new ExecStatment(this.moduleName, 
				 this.parameters == null ? null : (Vector) this.parameters.clone() );
	    es.setRefVar( this.execRefVar );	   
	    es.setOutputRedir( mergeOutObj ); // redirections are shared, not cloned
	    es.setErrorRedir( mergeErrObj );
	    return es;
	}
	
	public void setSameVMFlag(boolean svmFlag) 
	{
		sameVMFlag = svmFlag;
	}
	
	public void setDSepFlag( int flag )
	{
	    sepFlag = flag;
	}
	
	/**
	 * Builds the argument list for execution. For delayed output or same VM the module name is
	 * left out, and no arguments give null. Otherwise the module name is put first. Example: "ls"
	 * with {"-l"} gives {"ls","-l"}.
	 */
	public Vector removeIdentKey()
	{
		Vector ret = null;
		if ( sepFlag != CMD_NO_ACT 
		     || sameVMFlag
		){
				
			if ( parameters == null 
				|| parameters.size() == 0 
			)
				return null;
			else {
				ret = (Vector) parameters.clone();
			}
		}
		else {
			if ( parameters == null 
				|| parameters.size() == 0
			)
				ret = new Vector();
			else
				ret = (Vector) parameters.clone();
			ret.add( 0, moduleName );
		}
		
		return ret;
	}
	
	 /**
     * Set redirection directive
     * @param rc RedirectComponent object with directive
     */
    public void setRedirection( RedirectComponent rc )
    {
    	// Only redirections with direction set are taken. The from handler must be an Integer: 1
    	// selects standard output, any other value standard error.
    	if ( ! rc.getDirection()) 
    		return;
		int from = (Integer) rc.getFromHandler();
		if ( from == 1 )
			mergeOutObj = rc; 
		else
			mergeErrObj = rc; 
    }
	
	public void setExportedEnv( Hashtable ht ) { exportedEnv = ht;} 

	/**
     * Enriches the exported environment with 
     * params given
     */ 
    public void mergeExportedEnv( Hashtable ht )
    { 
    	// Entries of ht replace same-named ones already exported; null adds nothing.
    	if ( ht == null )
    		return;	
    	if ( exportedEnv == null ) 
    		exportedEnv = new Hashtable();
    	
    	for ( 
    			Enumeration e = ht.keys();
    			e.hasMoreElements();
    	)
    	{
    		String key = (String) e.nextElement();
    		exportedEnv.put( key, ht.get( key ) );
    	}
    }	
	
	/**
	 * set time out in minutes
	 * @param timeout timeout in minutes
	 */
	public void setTimeOut(int timeout) { this.timeout = timeout * 60* 1000; }
	
	/**
	 * set the parsers output stream connection thread
	 * @param _outTh the output stream reader
	 */
	public void setOutput( OutputConnectionThread _outTh ) { this.outThread = _outTh; }

	/**
	 * set the parsers error stream connection thread
	 * @param _errTh the error stream reader
	 */
	public void setError( OutputConnectionThread _errTh ) 
	    { 
		this.errThread = _errTh; 
	    }

	/**
	 * gets the exit status of the execution
	 * @return the exit status
	 */ 
	public int getExitStatus() { return exitStatus; }
	
	public void addNext( LangComponent comp ) { next = comp; }
	
	/** 
	 * gets module name and params
	 */
	public String [] getExecDescription()
	{
	    // Expects parameters to be non-null.
	    String[] ret = new String[parameters.size() + 1]; 
	    ret[0] = moduleName;
	    for ( int i = 0 ; i < parameters.size(); i++ )
		ret[i + 1] = (String) parameters.get( i );
	    return ret;
	}
	
	/**
	 * Receives responses from the same VM connector. Returns 1 and wakes the thread waiting on
	 * this component when the status carries this componentId, otherwise 2.
	 */
	public int processObject ( Object obj )
	{
	    if ( SVMExecStatus.class.isInstance(obj)
	            && (((SVMExecStatus)obj).requestId == componentId ) )
	        {
	            ThreadsSync.setObjectAndNotifyThread( this, obj );
	            return 1;
	        }
	    return 2; // we don't know what to do
	}
	
	/**
	 * Resolves the module name and sets up output handling before executeComponent. Returns 5 when
	 * the name is missing or resolves to nothing, or when a class module request is not accepted.
	 * A non-zero callback result is returned unchanged; otherwise componentId is returned. With
	 * execFlag false only the stream handlers are prepared.
	 */
	public long prepareToExecuteComponent( 
			ObjectExecutor objExec,
			boolean execFlag
			)
		throws Exception
	{
		if ( moduleName == null )
			return ObjectExecutor.ABORT_STAT_EXECUTION;
		
		super.prepareToExecuteComponent( objExec, execFlag );
		long res = objExec.executorCallBack( this );
		if ( res  != ObjectExecutor.CONTINUE_EXECUTION ) 
			return res;

		EnvTable env = objExec.getEnv();
		Output output = objExec.getOutput();

		PrintStream outStream = null;
		PrintStream errStream = null;
		boolean pipedOutput = false;
		String [] cmdArr = env.adjustParamNativ(moduleName); // must be handeled - if no name or if expression
		String _moduleName = null; // one more substitution has occured
		if ( cmdArr != null  && cmdArr.length > 0 && cmdArr[0] != null )
		    _moduleName = cmdArr[0];
		if ( _moduleName == null )
			return ObjectExecutor.ABORT_STAT_EXECUTION;
		// A published Java module is run as a class module instead of a native command.
		if ( ObjectNameTable.isPublishedJavaModule( _moduleName ) ) // now not null 
		    pubModule = ObjectNameTable.getPublishedJavaModule( _moduleName );

		if ( execFlag )
		{	 
			if ( pubModule != null 
					|| sameVMFlag
			){
				SVMExecRequest svmReq = null;
				Vector execParam = env.adjustParamClassV( removeIdentKey() );
				Object submitedStat = null;
	
				// With a redirection, output is keyed to this component instead of the handler ids
				// set from outside.
				if ( mergeOutObj != null )
					outputId = componentId;
				if ( mergeErrObj != null )
					errorId = componentId;        

				if ( ! sameVMFlag )
				{		
				    // The first element is dropped, so only the arguments are checked against the
				    // module's parameter classes.
				    String module = (String) execParam.remove(0);
				    Class[] paramClasses = pubModule.getParamArr( );
				    execParam = env.verifyParamClass( execParam, paramClasses );
				    svmReq  = new SVMExecRequest( 
				            1,
				            "",
				            pubModule.getClassName(), 
							pubModule.getModuleName(),
							pubModule.isStatic(),
							execParam,									
							0,
							componentId,  
							outputId,
							errorId,
							output.getChannelId(),
							false ); 
					svmReq.generateOutputHandlers( SameVMConnector.getConnector() );	
					submitedStat = SameVMConnector.submitExecRequest( svmReq );
				}
				else  { // Same VM connection
				    // Same VM parameters are laid out as static flag, class name, module name,
				    // then arguments from index 3. Example: {"static","pkg.Cls","run","x"}
				    // requests run of pkg.Cls as static with "x".
				    if ( execParam.size() < 3 )
					throw new Exception( "Insufficient number of params for SVM exec: " + this );
				    initSVMConnection( env );
				    svmReq = new SVMExecRequest(
				                    1,
				                    "",
				                    (String) execParam.get(1), 
							(String) execParam.get(2),
							((String) execParam.get(0)).equals("static"),
							execParam,									
							3,
							componentId,
							outputId,
							errorId,
							output.getChannelId(),
							true ); 

					// The listener is registered before submitting so the reply is not missed;
					// processObject hands it to the wait below.
					SameVMConnector.addRespondListener( this );
					SameVMConnector.submitExecRequest( svmReq );
					submitedStat = 
						ThreadsSync.getThRelaitedObjectOrWait( this );	// never sets timeouts
					SameVMConnector.removeRespondListener( this );
				}
		// Only result code 2 counts as accepted. Anything else sets exit status 7 and returns 5.
		if ( submitedStat == null 
				    || ( SVMExecStatus.class.isInstance( submitedStat )
				            && ( ( SVMExecStatus ) submitedStat ).execResCode 
                                                      != 2 )
				    ) {
					env.setExitStat( 7 );
					return ObjectExecutor.ABORT_STAT_EXECUTION; 
				}
				SameVMConnector.registerOutput( output.getChannelId(),
						(OutputDataBufferDumper) output );
				setPrsStreamMerge( env, output, pipedOutput, true );
				if ( execRefVar != null )
				{
					outputCapture = new OutputCaptureDumper( (String) env.getEnv( "os.type" ) ); // close must be done
					output.addOutputDumper( outputCapture, outputId );
					
				}
			}
			else { // usual execution
				setPrsStreamMerge( env, output, pipedOutput, false );
				// The native command line is the module name followed by the arguments.
				execObject = env.adjustParamNativ( removeIdentKey() );
				ArrayOps.printArr( (String[]) execObject );	
				
				if ( execRefVar != null )
				{
					outputCapture = new OutputCaptureDumper( (String) env.getEnv( "os.type" ) ); // close must be done
					output.addOutputDumper( outputCapture, outputId );
					
				}
			}
		}
		else {
			setPrsStreamMerge( env, output, pipedOutput, false );
		}
		return componentId;
	}

	public long executeComponent( ObjectExecutor objExec ) 
	throws Exception
	{
	    _executeComponent( objExec ) ;
	    return next == null ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
	}
	

	/**
	 * executes the module natively or as a class module and stores
	 * the captured output in the reference variable, if any
	 * @param objExec the executor
	 * @return the exit status
	 * @throws Exception 
	 */
	protected int _executeComponent( ObjectExecutor objExec )
	throws Exception
	{
		int exitStat = -1;
		if ( pubModule == null && ! sameVMFlag )
			{
				exitStat = execNativModule( objExec );
			}
		else
		{
			exitStat = execClassModule( objExec );
		};	
		// Runs after the module has finished. For class modules with a reference variable, this
		// replaces the result object stored by execClassModule with the captured output lines.
		if ( outputCapture != null )
		{
			EnvTable env = objExec.getEnv();
			outputCapture.setExecThreadWait();
			env.setEnvRefVar( execRefVar,
					  outputCapture.getStringArr() );
		}
		return exitStat;
	}

	
	/**
	 * @param objExec the executor
	 * @return the exit status
	 * @throws Exception 
	 */
	protected int execClassModule( ObjectExecutor objExec )
	throws Exception
	{
	    EnvTable env = objExec.getEnv();
	    // TODO - safe will be to control that the moduleName is not an expression - or to expect an exception
	    SVMExecRequest svmReq = null;
	    Object submitedStat = null;
	    Output output = objExec.getOutput(); 
			
		// Sends the run request for the one prepared earlier under the same componentId. In same
		// VM mode the reply arrives through processObject.
		if ( sameVMFlag )
		{
			SameVMConnector.addRespondListener( this );
			SameVMConnector.submitExecRequest( new SVMExecRequest(
				                                           4,
				                                           componentId, 
				                                           true ) );				
			submitedStat = 
				ThreadsSync.getThRelaitedObjectOrWait( this );
			SameVMConnector.removeRespondListener( this );
		}
		else {
			submitedStat =                                        
				SameVMConnector.submitExecRequest( new SVMExecRequest(
					                                                  4,
					                                                  componentId, 
					                                                  false ) );
		}						

		if ( ! ( SVMExecStatus.class.isInstance( submitedStat ) ) )
			throw new Exception( 
				                 "Arrived object is nor an SVMExecStatus as supposed to be: " + submitedStat );
		// An Integer result with code 0 becomes the exit status; otherwise the result code itself
		// is used.
		if ( ( ( SVMExecStatus ) submitedStat ).execResCode == 
			 0 
			&& Integer.class.isInstance(( ( SVMExecStatus ) submitedStat ).execRes )
		){
			exitStatus =
				( (Integer) ( ( SVMExecStatus ) submitedStat ).execRes ).intValue();
		}
		else
			exitStatus = ( ( SVMExecStatus ) submitedStat ).execResCode;
		env.setExitStat( exitStatus );
		( objExec.getEnv() ).setEnv( "svm.res.obj",
				( ( SVMExecStatus ) submitedStat ).execRes );
		if ( execRefVar != null )                   
			( objExec.getEnv() ).setEnvRefVar( execRefVar,
					( (SVMExecStatus) submitedStat ).execRes ); 
		return exitStatus;
	}

	/**
	 * @param objExec the executor
	 * @return the exit status, or EXEC_TIMEOUT if the timeout was reached
	 */
	protected int execNativModule( ObjectExecutor objExec )                                  
	{
	    EnvTable env = objExec.getEnv();
	    long res =
		objExec.executorCallBack( this, ObjectExecutor.START_EXEC  );
		if ( res  != ObjectExecutor.CONTINUE_EXECUTION )
		    {
			outThread.stopReading( );
			errThread.stopReading( );
			 return (int) res;
		}


		// Any os.type other than "unix" takes the Windows paths.
		final boolean isWindows = ! ((String) env.getEnv( "os.type" )).equals( "unix" ); 
		
		String ps0 = null;
		if ( zkillPattern != null ) 
		    {
			// Snapshot of all processes before the launch, compared later by zombieKiller.
			ps0 = getPsString( null, false );
		    }
		final String ps1 = ps0;
		Thread runThread = new Thread() {

			public void run()
			{
				String ps2 = null;
				try	
				{				
					// getExportedEnvArr never returns null, so the child never inherits this VM's
					// environment; with nothing exported it starts with an empty one.
					pr = Runtime.getRuntime().exec(
								       (String [])execObject, 
								       getExportedEnvArr( isWindows ) );
				}
				catch (Exception e) 
				{ 
					Logger.printlnToOut( "Got \"" + e + "\" during execution of \"" +
					printItself() + "\"" );
					Logger.reportWarning( "WARNING: got IOException; moduleName: " + moduleName );
					Logger.reportException( e );
					try 
					{
						objExec.getOutput().printlnToError(
						"Got \"" + e + "\" during execution of \"" +
						printItself() + "\"" );
						objExec.getOutput().flushErr();
					}
					catch (java.io.IOException ex) { }
					if ( pr != null )
						pr.destroy();
					pr = null;
					outThread.stopReading();
					errThread.stopReading();
					exitStatus = 127;
					return;
                }
				try {
				boolean noSyncOut = true; // used by stopReadingHack
				boolean noSyncErr = true; // used by stopReadingHack	
					outThread.setStream( pr.getInputStream() );
					outThread.setStream( pr.getOutputStream() );
					errThread.setStream( pr.getErrorStream() );
					outThread.startReading();
					errThread.startReading();
					// The wait runs on a helper thread polled every 100 ms, so timeoutReached set
					// by the outer thread ends the wait even when waitFor has not returned.
					if ( isWindows || isDTongaExecution )
					{
					    if ( zkillPattern != null )
						ps2 = getPsString( null, true ); 
					    Thread waitPrsTh = new Thread(){
						public void run(){
						    try{
							exitStatus = pr.waitFor();
						    }
						    catch( Exception e )
							{ }
						}
					    };
					    waitPrsTh.start();
					    boolean bl = false;
					    while ( ! timeoutReached && waitPrsTh.isAlive() ) {
						if ( ! bl ) {
						    bl = true;
						}
						try {
						    waitPrsTh.join( 100 );
						}
						catch ( Exception e1 ){}
					    }
					    // Gives the wait thread a last 200 ms to store the exit status.
					    if ( waitPrsTh.isAlive() )
						try { waitPrsTh.join( 200 ); }
						catch ( Exception e1 ){}
					    if (  zkillPattern != null )
						{						    
						    StringBuffer psAll = new StringBuffer();
						    getPsString( psAll, false );
						    zombieKiller( ps1, ps2, psAll.toString() );
						}
					    noSyncOut = outThread.stopReadingHack( noSyncWaitOnOutputThread ); 
					    noSyncErr = errThread.stopReadingHack( noSyncWaitOnOutputThread );
					} else 
					    // UNIX
					    exitStatus = pr.waitFor(); 			
					outThread.waitClose( noSyncWaitOnOutputThread || noSyncOut );
					errThread.waitClose( noSyncWaitOnOutputThread || noSyncErr);
					// Clearing pr tells the outer thread the run finished within the timeout.
					pr = null;
				}
				catch ( Exception ie )
				{
					if ( pr != null )
						pr.destroy();

					pr = null;
					exitStatus = 2;
				}
		    }
		    };	
		runThread.start();			
		// join(0) waits without limit, so a timeout of zero disables the timeout.
		try { runThread.join( timeout ); }
		catch( InterruptedException ie ) {
		}	
		// pr still set means the run thread has not finished.
		Process p = pr;
		if ( p != null ) 	    
		    {
			if ( zkillPattern == null ) // with zombie killing the process is killed there
			    p.destroy();
			timeoutReached = true;
		    }
		// Allows the run thread one more second to finish after a destroy.
		try { runThread.join( 1000 ); }
		catch( InterruptedException ie ) {
		}
		env.setExitStat( ! timeoutReached ? exitStatus 
				 : EXEC_TIMEOUT );
		return ! timeoutReached ? exitStatus : EXEC_TIMEOUT;
	}

	
	/**
	 * set correct principles of output stream processing
	 * @param env the current environment
	 * @param output the current output
	 * @param pipedOutput if the output is piped
	 * @param sameVM if the module is executed in the same VM
	 * @throws Exception
	 */
	private void setPrsStreamMerge( 
			EnvTable env, 
			Output output, 
			boolean pipedOutput,
			boolean sameVM
	)
		throws Exception
	{	
		boolean outToErr = false; // outputstrem will be redirected to error stream
        boolean errToOut = false; // errorstrem will be redirected to output stream
		String outFile = null;
		String errFile = null;
		
		Object mergeOutObj = this.mergeOutObj != null ? this.mergeOutObj.getToHandler() : null;
		Object mergeErrObj = this.mergeErrObj != null ? this.mergeErrObj.getToHandler() : null;
			
		boolean outAppend = this.mergeOutObj != null ? this.mergeOutObj.getAppendFlag() : false;
		boolean errAppend = this.mergeErrObj != null ? this.mergeErrObj.getAppendFlag() : false;
				
		if ( mergeOutObj != null )
			outputId = componentId;
		if ( mergeErrObj != null )
			errorId = componentId;       
		
		// An Integer target is a merge flag; any other target is a file name resolved through the
		// environment.
		if ( Integer.class.isInstance(mergeOutObj) )
		{
			int outTo = ( (Integer) mergeOutObj ).intValue();
			if (  outTo ==  MERGE_TO_ERR )
				outToErr = true; // outputstrem will be redirected to error stream
		}
		else if ( mergeOutObj != null ) {
			Vector vec = new Vector();
			vec.add( mergeOutObj );
			String [] redirParam = env.adjustParamNativ( vec );
			Object outfileTmp = redirParam != null ? (Object) redirParam[ 0 ] : null;
			outFile = outfileTmp == null ? null : new String( outfileTmp.toString() ); 
		}

		if ( Integer.class.isInstance(mergeErrObj) )
		{
			int errTo = ( (Integer) mergeErrObj ).intValue();
			if (  errTo ==  MERGE_TO_OUT )
				errToOut = true; // errorstrem will be redirected to output stream
		}
		else if ( mergeErrObj != null ) {
			Vector vec = new Vector();
			vec.add( mergeErrObj );
			String [] redirParam = env.adjustParamNativ( vec );
			Object outfileTmp = redirParam != null ? (Object) redirParam[ 0 ] : null;
			errFile = outfileTmp == null ? null : new String( outfileTmp.toString() );
		}
		// Native execution: each stream gets its own connection thread.
		if ( ! sameVM )
		{
			if ( errToOut && ! outToErr )
			{
			    // Both threads share one writer, so the merged streams go to one place.
			    OutputPrintWriter opw = new OutputPrintWriter();
				outThread = 
					output.getConnectionThread(outFile, outAppend, pipedOutput, 
							outputId, componentId, 1, sepFlag, opw );
				errThread = 
					output.getConnectionThread(errFile, errAppend, pipedOutput, 
							outputId, componentId, 1, CMD_NO_ACT, opw );
			}	
			else if ( ! errToOut && outToErr )
			{
				errThread = 
					output.getConnectionThread(errFile, errAppend, pipedOutput, 
							errorId, componentId, 2, sepFlag );
			    outThread = 
					output.getConnectionThread(outFile, outAppend, pipedOutput, 
							errorId, componentId, 2 );	
				
			}	
			else if ( errToOut && outToErr )
			{
				outThread = 
					output.getConnectionThread(outFile, outAppend, pipedOutput, 
							outputId, componentId, 2, sepFlag );
				errThread = 
					output.getConnectionThread(errFile, errAppend, pipedOutput,
							errorId, componentId, 1);
			}	
			else if ( outFile != null  && errFile != null 
					&& outFile.equals( errFile ) 
			)
			{
				outThread = 
					output.getConnectionThread(outFile, outAppend, pipedOutput, 
							outputId, componentId, CROSS, sepFlag );
				errThread = 
					output.getConnectionThread(null, errAppend, pipedOutput,
							errorId, componentId, 1);
			}
			else 
			{
				outThread = 
					output.getConnectionThread(outFile, outAppend, pipedOutput, 
								      outputId, componentId, 1, sepFlag );
				errThread = 
					output.getConnectionThread(errFile, errAppend, pipedOutput, 
								      errorId, componentId, 2);
			}
		} else if (   !((ClientOutput.class).isInstance(output))  )
		{			
			if ( errToOut && ! outToErr )
			{
				if ( outFile != null )
					output.addOutputDumper( new FileOutputStream( outFile,	
					3, outAppend ), outputId );
				
			}	
			else if ( ! errToOut && outToErr )
			{
				if ( errFile != null )
					output.addOutputDumper( new FileOutputStream( errFile,	
					3, errAppend ), errorId );
			}	
			else if ( errToOut && outToErr )
			{
				if ( outFile != null )
					output.addOutputDumper( new FileOutputStream( outFile,	
					2, errAppend ), outputId );
				if ( errFile != null )
					output.addOutputDumper( new FileOutputStream( errFile,	
					1, errAppend ), errorId );
			}	
			else
			{
				if ( outFile != null )
					output.addOutputDumper( new FileOutputStream( outFile,	
					1, outAppend ), outputId );
				if ( errFile != null )
					output.addOutputDumper( new FileOutputStream( errFile,	
					2, errAppend ), errorId );
			}
		}
		
	}
	
	/**
	 * Called when some data from Parser to enter its output 
	 * @param str the input string to enteer in output
	 * @throws IOException
	 */
	public void writeToPrsOutput( String str ) throws IOException
	{
	    // The threads are set up by prepareToExecuteComponent, which must run first.
	    if ( outThread == null )
		throw new IOException( "Attempt to write to uninitialized output handler" );
	    char[] buff = str.toCharArray();
	    outThread.updateSeparatorsWithBuffer( buff, 0, buff.length );
	}
		
	/**
	 * Called when some data from Parser to enter its error 
	 * @param str the input string to enteer in error
	 * @throws IOException
	 */
	public void writeToPrsError( String str ) throws IOException
	{
	    if ( errThread == null )
		throw new IOException( "Attempt to write to uninitialized error handler" );
	    char[] buff = str.toCharArray();
	    errThread.updateSeparatorsWithBuffer( buff, 0, buff.length );
	}
	
	/**
	 * initialize SVM connection. 
	 * @param env the current environment
	 * @throws Exception
	 */
	private void initSVMConnection( EnvTable env )
		throws Exception
	{
	    // Connects only once. When SVM_LAUNCH_COMMAND is set, it is used as given with the
	    // exported environment. Otherwise the VM path falls back to java.home/bin/java when unset
	    // or missing, the classpath to java.class.path, and the port to 31801 when unset or not a
	    // number.
	    if ( ! SameVMConnector.isConnected() )
            {
            	Object [] cmdArr = (Object []) env.getEnv( "SVM_LAUNCH_COMMAND" );
            	if ( cmdArr == null )
            	{
	                String vmLocation = 
	                    	ArrayOps.arrToStr( (Object []) env.getEnv( "SVM_VM_LOCATION" ) );
	                if ( vmLocation == null 
	                        || ! ( new File( vmLocation ) ).exists()  )
	                    vmLocation = 
	                        new String(
	                     (((String) env.getEnv( "java.home" ))) + "/bin/java"
	                     );		
	                String vmClsPath =
						ArrayOps.arrToStr( (Object []) env.getEnv( "SVM_VM_CLASSPATH" ) ); 	
	                if ( vmClsPath == null || vmClsPath.length() == 0 )
	                    vmClsPath = 
	                        (String) env.getEnv( "java.class.path" );
	                String vmPort =
						ArrayOps.arrToStr( (Object []) env.getEnv( "SVM_VM_PORT" ) );
	                int port = -1;
					if ( vmPort == null )
						port = 31801;
					else
						try{	port = Integer.parseInt( vmPort );	}
						catch ( NumberFormatException nfe ) {
							port = 31801;
						}
	                SameVMConnector.initConnector( vmLocation, vmClsPath, port );
            	}
            	else {
            		String expEnv []= getExportedEnvArr( false );
            		ArrayOps.printArr( expEnv );
            		SameVMConnector.initConnector( ArrayOps.objArrToStrArr(cmdArr), expEnv );
            	}	
            }
	}
	
	public void printOutTree( PrintStream ps )
	{
	    ps.println( "BEGIN_EXEC_STATEMENT----------------------------------------------" );
	    ps.println( "\t" + this );
	    ps.println( "\tModule Name: " + moduleName ); 
	    if ( parameters == null ) 
	    	{
	    	ps.println( "END_EXEC_STATEMENT------------------------------------------------" );
	        return;
	    	}
	    Object[] obj = parameters.toArray();
	    if ( obj == null ) 
	    	{
	    	ps.println( "END_EXEC_STATEMENT------------------------------------------------" );
	    	return;
	    	}
	    for ( int i = 0; i < obj.length; i++ ) 
	    	ps.println( "\tArgument: " + i + "; " + obj[ i ].toString() );
	    ps.println( "END_EXEC_STATEMENT------------------------------------------------" );
	}			

	public int stopComponentExecution() throws Exception 
	{
	    // Returns 1 when no native process is running, 0 after destroying it.
	    if ( pr == null )
		return ObjectExecutor.KILL_FAILED;
	    pr.destroy();
	    return ObjectExecutor.KILL_SUCCEED; // destroyed
	}

	public String toString()
	{
	    String ret = "";
	    if ( parameters != null )
		for ( int i = 0; i < parameters.size(); i++ )
		    ret += " " + reconstructVarString( (String) parameters.get(i) );
	    if ( execRefVar != null )
		ret = execRefVar + "=`" + reconstructVarString( moduleName ) + " " + ret + "`";
	    else
		ret = reconstructVarString( moduleName ) + " " + ret;

	    return ret + " sep=" + sepFlag +
		"; samevm=" + ( sameVMFlag ? "on" : "off" ) + 
		"; mrgOut: " + mergeOutObj +
		"; mrgErr: " + mergeErrObj +
		"; outputId " + outputId +	 
		" : errorId: " + errorId;

	}
	/**
     * This is used not for debug purpose but for copying lines
     */
    public String toString( Object env )
    {
    	Vector vec = null; 
    	if ( parameters != null )
            vec = (Vector) parameters.clone();
        else
        	vec = new Vector();
        vec.add( 0, moduleName );
    	try{
    		// Returns null when a variable cannot be resolved.
    		Object [] obj = ( (EnvTable) env ).convertToEnvValueNative( vec );
    		
    		if ( obj == null )
    			return null;
                
    		String ret = "";
    		for ( int i = 0; i < obj.length; i++ )
    		{
    			String str = obj[ i ].toString();
    			// Values containing a space are quoted so the line can be reused as a command; "a
    			// b" becomes "\"a b\"".
    			str = (	str.indexOf( ' ' ) != -1
                    		? "\"" + str + "\""
                    		: str );
    			ret += ( i == 0 ? "": " ") + str;	
    		}
    		if ( execRefVar != null )
    			ret = execRefVar + "=`" + ret + "`";
    		return ret;
    	}
    	catch( EnvTableUnresolvedException etue ){
    		return null;
    	}
    }
	    
	public String printItself()
	{
		return toString( new HashSet(), new StringBuffer() );
	}

	public String toString( HashSet refVarsSet, StringBuffer excludeVarName )
	{
	    String ret = "";
	    if ( parameters != null )
		for ( int i = 0; i < parameters.size(); i++ )
		    ret += " " + reconstructVarString( (String) parameters.get(i), refVarsSet );
	    if ( execRefVar != null )
		ret = execRefVar + "=`" + reconstructVarString( moduleName, refVarsSet ) + " " + ret + " " 
		    + ( mergeOutObj == null ? "" : mergeOutObj.toString( refVarsSet, excludeVarName ) ) + " " 
		    +  ( mergeErrObj == null ? "" : mergeErrObj.toString( refVarsSet, excludeVarName ) ) + "`";
	    else
		ret = reconstructVarString( moduleName, refVarsSet ) + " " + ret + " " 
		    + ( mergeOutObj == null ? "" : mergeOutObj.toString( refVarsSet, excludeVarName ) ) + " " 
		    +  ( mergeErrObj == null ? "" : mergeErrObj.toString( refVarsSet, excludeVarName ) );

	    return ret;
	}
	
	/**
	 * Builds "NAME=value" entries for the child environment. Returns an empty array, not null,
	 * when nothing was exported.
	 */
	final String [] getExportedEnvArr( boolean isWindows )
	throws Exception
	{
		if ( exportedEnv == null ) return new String[ 0 ];
		
		String [] arr = new String[ exportedEnv.size() ];
		Enumeration e = exportedEnv.keys();
		for ( int i = 0; e.hasMoreElements() && i < arr.length; i++ )
		{
		    String varName = (String) e.nextElement();
		    String val = ArrayOps.arrToStr( (Object[]) exportedEnv.get( varName ) );
		    // path lists get ';' separators on Windows; a ':' right after a drive letter is kept
		    if ( ! isDTongaExecution && isWindows
			 && ( varName.equals( "CLASSPATH" ) || varName.equals( "PATH" )
			      || varName.equals( "LD_LIBRARY_PATH" ) ) )
		    {
			// Example: "C:\a:D:\b" becomes "C:\a;D:\b". A ':' at index 1, or two places after a
			// ';', follows a drive letter and is kept.
			StringBuffer sb = new StringBuffer( val );
			int pos = 0;
			int length = sb.length();
			while ( pos < length ) {
			    if ( sb.charAt( pos ) == ':' ) {
				if ( pos < 2 || sb.charAt( pos - 2 ) == ';' ) {
				    pos++;
				    continue;
				}
				sb = sb.replace( pos, pos + 1, ";" );
			    }
			    pos++;
			}
			val = sb.toString();
		    }
		    arr[ i ] = varName + "=" + val;
		}
		return arr;
	}

	/**
	 * Fields are read in exactly the order writeObject writes them, so both methods must change
	 * together.
	 */
	public void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
	    componentId = ois.readObjLong();
	    outputId = ois.readObjLong();
	    errorId = ois.readObjLong();
	    
	    moduleName = ois.readObjString();
	    parameters = ArrayOps.strArrToVector(ois.readObjStringArray());
	    timeout = ois.readObjLong();
	    sameVMFlag = ois.readObjBoolean();
	    sepFlag = ois.readObjInt();
	    
	    mergeOutObj = (RedirectComponent) ois.readObject(); 
	    mergeErrObj = (RedirectComponent) ois.readObject();
	    
	    exitStatus = ois.readObjInt();
	    execRefVar = ois.readObjString();
 	    
	    exportedEnv = (Hashtable) ois.getObjectTransferControl().readObject();
	    pubModule = (ObjectItemJava) ois.getObjectTransferControl().readObject();	   
	}
	
	public void writeObject(ObjectOutputStream oos)
	throws IOException
	{
		oos.writeObjLong(componentId);
		oos.writeObjLong(outputId);
		oos.writeObjLong(errorId);
	    oos.writeObjString(moduleName);
	    oos.writeObjStringArray(ArrayOps.vectorToStrArr(parameters));
	    oos.writeObjLong(timeout);
	    oos.writeObjBoolean(sameVMFlag);
	    oos.writeObjInt(sepFlag);
   
	    oos.writeObject(mergeOutObj); 
	    oos.writeObject(mergeErrObj);
	            
	    oos.writeObjInt(exitStatus);
	    oos.writeObjString(execRefVar); 
	    
	    oos.getObjectTransferControl().writeObject( exportedEnv );
	    oos.getObjectTransferControl().writeObject(pubModule);
	}
	
    /** pattern of the command line used to find processes to kill */
    protected Pattern zkillPattern = null;
    /**
     * Runs ps and returns one "pid ppid" line per process, with the header dropped. With compare
     * set, args are read as well and only processes whose command line matches zkillPattern are
     * returned. fullList then receives every pair without args, so zombieKiller can parse it as
     * number pairs. Returns null on any exception.
     */
    final String getPsString( StringBuffer fullList, boolean compare )
    {
	try {	
	    StringBuffer out = new StringBuffer();
	    
	    Process psp = Runtime.getRuntime().exec( 
		new String[]{ "ps", "-eo",
			      "pid,ppid" + ( compare ? ",args" : "" ) },
		new String[]{ "UNIX95=0" } );
	    String line = null;
	    try{
		BufferedReader in = new BufferedReader( new InputStreamReader( 
		    psp.getInputStream() ));
		boolean first = true;
		while ( ( line = in.readLine() ) != null ) {
		    if ( first ) {
			first = false; // skip the header line
			continue;
		    }
		    out.append( line + "\n" );
		    if ( fullList != null && ! compare ) // because of pattern comparing afterwards
			{
			    fullList.append( line + "\n" );
			}
		}
	    }
	    catch( IOException ioe ) {} 
	    // Output is read fully before waiting, so ps cannot stall on a full pipe.
	    psp.waitFor();
	    psp.getInputStream().close();
	    psp.getErrorStream().close();
	    psp.getOutputStream().close();
	    
	    if ( ! compare )
		{
		    return out.toString();
		}
	    
	    BufferedReader br = new BufferedReader( new StringReader( out.toString()) );
	    out = new StringBuffer();
	    String str = null;
	    while ( ( str = br.readLine() ) != null ) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer( str );
		sb.append( st.nextToken() );
		sb.append( ' ' );
		sb.append( st.nextToken() );
		Logger.debugMessage( "Checking: " + sb + " with pattern: " + 
				     zkillPattern );
		if ( fullList != null ) {
		    fullList.append( sb );
		    fullList.append( '\n' );
		}
		// The rest of the line after pid and ppid is the command line tested against the pattern.
		String cmd = st.nextToken( "\n" );
		Matcher matcher = zkillPattern.matcher( cmd );
		if ( matcher.find() ) {
		    out.append( sb );
		    out.append( '\n' );
		}
	    }
	    return out.toString();
	} catch ( Exception e ) {
	    Logger.reportException( e );
	    return null;
	}
    }
	
    /**
     * Kills processes that appeared after the launch and whose command line matched zkillPattern,
     * plus their direct children. Each argument is a list of "pid ppid" pairs. psbefore holds
     * every process before the launch, psafter only the matching ones after it, and psAll every
     * process after the wait. Example: before "10 1 20 10", after "35 20", all "35 20 40 35" gives
     * "kill -9 35 40". A non-numeric token returns before anything is killed.
     */
    final void zombieKiller( final String psbefore, 
			     final String psafter,               final String psAll 
			     )
    {
	Logger.debugMessage( "psbefore=\n" + psbefore );
	Logger.debugMessage( "psafter=\n" + psafter );
	Logger.debugMessage( "psAll=\n" + psAll );
	StringTokenizer st = new StringTokenizer( psbefore );
	int nBefore = st.countTokens();
	int[] [] beforepids = new int [nBefore/2][2];
	for ( int i=0;i<nBefore/2;i++ ) { 
	    try {
		beforepids[i][0]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PID to number: " + psbefore, e );
		return;
	    }
	    try {
		beforepids[i][1]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PPID to number: " + psbefore, e );
		return;
	    }
	}
	
	st = new StringTokenizer( psafter );
	int nAfter = st.countTokens();
	int[] [] afterpids = new int [nAfter/2][2];
	for ( int i=0;i<nAfter/2;i++ ) { 
	    try { 
		afterpids[i][0]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PID to number: " + psafter, e );
		return;
	    }
	    try {
		afterpids[i][1]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PPID to number: " + psafter, e );
		return;
	    }
	}	   
	
	st = new StringTokenizer( psAll );
	int nAll = st.countTokens();
	int[] [] allpids = new int [nAll/2][2];
	for ( int i=0;i<nAll/2;i++ ) { 
	    try {
		allpids[i][0]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PID to number: " + psAll, e );
		return;
	    }
	    try {
		allpids[i][1]=Integer.parseInt( st.nextToken() ); 
	    } catch ( NumberFormatException e ) {
		Logger.reportException( "Can't convert PPID to number: " + psAll, e );
		return;
	    }
	}
	
	StringBuffer kills = new StringBuffer( "kill -9" );
	for ( int i = 0; i < afterpids.length; i++ ) {
	    int checkPid = afterpids[i][0];
	    int j;
	    for ( j=0;j<beforepids.length;j++ )
		if ( beforepids[j][0] == checkPid ) {
		    break;
		}
	    // j reaches the end only when checkPid was not running before the launch, so processes
	    // that already existed are spared.
	    if ( j >= nBefore/2 ) { // no such number
		kills.append( " " + checkPid );
		// Only direct children of a new process are added; their own children are not looked up.
		for ( int k = 0; k < allpids.length; k++ )
		    if ( allpids[k][1] == checkPid ) {
			kills.append( " " + allpids[k][0] );		
		    }    
	    }    
	}
	try {
	    Runtime.getRuntime().exec( kills.toString() );
	} catch ( Exception e ) {
	    Logger.reportException( e );
	}
	// Pauses two seconds after issuing the kill before returning.
	try { Thread.sleep( 2000 ); } catch ( InterruptedException e ){}
    }
}
