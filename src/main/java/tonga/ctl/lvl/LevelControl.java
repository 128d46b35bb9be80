/*
 * Base for one level of a scripted test run. It loads the level's optional .nt name table and .cfg
 * script into a command tree. It binds itself to a service channel and runs that tree on its own
 * thread as the executor's callback listener, so built-in commands such as post, wait, shift,
 * deploy, killprs, getenv, export, '.', exit, return and annotate are handled here rather than run
 * as programs. prepareToRun must come before the returned thread starts, because run uses the
 * executor it creates. Deployed applications become child ApplicationLevelControl levels,
 * registered in deployedAppThreadInfos for later wait, killprs, getenv and status collection. The
 * work directory name and the annotate default maps are static, so all levels in the VM share
 * them.
 */
package tonga.ctl.lvl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceRequestTimeoutException;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppEndedException;
import tonga.util.appctl.AppWaitStatTimeOutException;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.svm.SameVMConnector;

/**
 * Abstract class that is a parent class for all levels of tonga.
 */
public abstract class LevelControl
	implements Runnable, ExecCallBackListener
{
	/* names of all files */
	protected String levelName = null;
	/**
	 * Base directory for this level's output and for deployed applications' work directories;
	 * neither constructor shown assigns it, yet prepareToRun and the directory-based
	 * deployApplication build paths from it.
	 */
	protected String levelWorkDirName = null;
	/**
	 * Directory holding this level's init files, built by the parent-based constructor from the
	 * parent's init dir plus an optional sub-name.
	 */
	protected String levelInitDirName = null;

	/* this is resource provider that can provide basic service and resources */
	protected ServiceProvider levelSrvProvider = null; 
	
	//object that are instansiated via service provider methodes
	protected Output levelOutput = null; 
	/**
	 * Starts as the parent's table, shared by reference, and is replaced in prepareToRun by the
	 * table the service provider associates with this level's channel.
	 */
	protected EnvTable levelEnvTable = null; 
	protected ObjectExecutor levelExecutor = null;
	
	//command tree
	protected CommandTreeStorage levelCmdTree = null;
	
	/**
	 * Maps a function name to its CommandTreeStorage; deploy checks it for a deploy-from-function
	 * and the fallback branch of checkExecItem calls functions through it.
	 */
	protected HashMap levelFunctionMap = null;
	
	//infos about deployed applications
	protected Hashtable deployedAppThreadInfos = null; 
	
	/**
	 * 5 is also the tree type the '.' include uses when this level has no parsed tree yet.
	 */
	protected int levelConfigFileType = 5;
	/**
	 * Channel obtained from the service provider in prepareToRun; env, output and executor are all
	 * created against it.
	 */
	protected long levelChannelId = 0;
	
	/**
	 * Static, so setWorkDir changes the name for every level in the VM.
	 */
	protected static String mainWorkDir = null;

	static
	{
		// Joins user name, OS name and architecture with dots, turning spaces into underscores;
		// user "qa", OS "My OS", arch "x86" give "qa.My_OS.x86".
		mainWorkDir = 
			System.getProperty("user.name") + "." +
			System.getProperty("os.name").replace(' ', '_') + "." +
			System.getProperty("os.arch").replace(' ', '_');
	}

	//default sw and env settings
	protected static HashMap defaultEnv = null;
	/**
	 * Filled only by annotate DEF_SW (and defaultEnv by DEF_ENV), created on first use; being
	 * static, entries persist across all levels.
	 */
	protected static HashMap defaultSw = null;

	//will be called right after EnvInit,
	//may throw an exception
	protected abstract void postEnvInit()
		throws Exception;

	/**
	 * Leaves every field at its declared default; callers using it must set env table, function
	 * map and names themselves.
	 */
	public LevelControl()
	{
		
	}
	
	
	/**
	 * Requires a non-null parent: the env table is taken from it and the function map is a fresh
	 * copy of the parent's map, so functions added here stay out of the parent.
	 */
	public LevelControl(
		String _levelName,
		String _levelInitName,
		String _parentInitDir,
		LevelControl parent,
		int configFileType)
		throws Exception
	{
		Logger.debugMessage("Init with name: " + _levelName);
		levelName = _levelName;

		levelEnvTable = parent.getEnvTable();
		levelFunctionMap = parent.getFunctionMap();

		levelConfigFileType = configFileType;
		// Parent dir "/cfg" with init name "suite1" gives "/cfg/suite1"; a null init name gives
		// "/cfg" unchanged.
		levelInitDirName =
		_parentInitDir +
		(_levelInitName == null ? "" : "/" + _levelInitName);
		
	}

	/**
	 * Shorthand for the full postInitConfig with tongaBhv false and this level's own name.
	 */
	protected void postInitConfig(boolean reportFNFException, String cfgFileDir)
		throws Exception
	{
		postInitConfig(reportFNFException, cfgFileDir, false);
	}

	protected void
	postInitConfig(boolean reportFNFException, String cfgFileDir, boolean tongaBhv)
		throws Exception
	{
		postInitConfig(reportFNFException, cfgFileDir, levelName, tongaBhv);
	}
	
	/**
	 * The .nt file, if present, updates the global ObjectNameTable before the .cfg is parsed. The
	 * .cfg is parsed with levelConfigFileType into levelCmdTree, and its functions are merged in.
	 * When no .cfg exists and reportFNFException is false, levelCmdTree keeps its current value,
	 * so run may do nothing.
	 */
	protected void
		postInitConfig(boolean reportFNFException, String cfgFileDir, String levelName, boolean tongaBhv)
		throws Exception
	{
		File ntFile = getNTFile(levelName, cfgFileDir);
		if (ntFile != null)
		{
			ObjectNameTable.updateNameTable(ntFile);
		}
		
		File cfgFile = getCfgFile(levelName, cfgFileDir);
		// TONGA_ENCODING is stored as an array and joined into one string by ArrayOps.arrToStr;
		// levelEnvTable must already be set at this point.
		String enc =
			ArrayOps.arrToStr(
				(Object[]) levelEnvTable.getEnv("TONGA_ENCODING"));

		if (cfgFile != null)
		{
			EnvParser parser = new EnvParser(cfgFile, enc, tongaBhv);
			levelCmdTree = parser.parseIt(levelConfigFileType);
			// Merging overwrites any inherited function of the same name with the one defined in
			// this .cfg.
			mergeFunctionMaps(parser.getFunctionMap());
		}
		else if (reportFNFException)
			throw new FileNotFoundException(
				"No " + levelName + ".cfg was found in " + cfgFileDir + " directory");

	}

	/**
	 * -1 is the sentinel createLevelThread maps to Thread.NORM_PRIORITY.
	 */
	public Thread prepareToRun(ServiceProvider sp)
		throws Exception
	{
		return prepareToRun(sp, -1);
		
	}
	
	/**
	 * The order matters: the channel id is needed to associate env, output and executor.
	 * postEnvInit runs before any output exists. The output lands under
	 * levelWorkDirName/levelName, and the executor is built from the already associated env and
	 * output. The returned thread is not started.
	 */
	public Thread prepareToRun(ServiceProvider sp, int priority)
		throws Exception
	{
		levelSrvProvider = sp;
		levelChannelId = sp.getNewServiseChannel();

		levelEnvTable = sp.createAssociatedEnv(levelEnvTable, levelChannelId);
		this.postEnvInit();
		levelOutput =
			sp.createAssociatedOutput(levelWorkDirName + "/" + levelName, levelChannelId);
		// Default postOutputInit writes a lone "#" line to the tlog; subclasses may override it.
		this.postOutputInit();
		
		// Any value for OUTPUT_TO_TLOG, whatever its content, switches tlog mirroring on.
		if (levelEnvTable.getEnv("OUTPUT_TO_TLOG") != null)
		{
			levelOutput.updateTlogWithOutput();	
		}

		levelExecutor =
			sp.createAssociatedObjExecutor(levelEnvTable, levelOutput, levelChannelId);
			
		// Already-exported variable names are passed to the executor as used variables, so they
		// are known before the tree runs.
		Hashtable ht = levelEnvTable.getExportedEnv();
		if (ht != null)
		{
			levelExecutor.updateUsedVarSet(ht.keySet(), null);
		}
		
		// Registering as listener is what routes every executed component through checkExecItem.
		levelExecutor.addCallBackListener(this);
		return createLevelThread(this, priority);
	}

	/**
	 * Executes the whole command tree with this level's executor; any exception is only logged and
	 * ends the thread, so callers see failure through exit statuses, not through run.
	 */
	public void run()
	{
		try
		{
			if (levelCmdTree != null)
			{
				levelCmdTree.executeTree(levelExecutor);
			}

		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}
	}

	//exec method processing
	//return codes: 0 - continue normal execution, 5 - handled here,
	//1 - exit, 2 - return from function
	public long checkExecItem(LangComponent component, int execPoint)
	{
		// At START_EXEC only post, wait and shift are intercepted; every other component
		// continues, and the remaining built-ins are handled when checkExecItem is called with any
		// other exec point.
		if (execPoint == ObjectExecutor.START_EXEC)
		{
			if (ExecStatment.class.isInstance(component))
			{
				// post: parameters are expanded against the env table first; an unresolved
				// variable gives status 106, otherwise status is 0 even when
				// postEventToApplication found too few arguments or no such application.
				if (((ExecStatment) component).getModuleName().equals("post"))
				{
					try
					{
						postEventToApplication(
							(ExecStatment) component,
							((ExecStatment) component).getAjustedParam(
								levelEnvTable));					
						levelEnvTable.setExitStat(new Integer(0));
					}
					catch (EnvTableUnresolvedException etue)
					{
						Logger.reportException(etue);
						try
							{ levelOutput.printlnToError(etue.toString()); }
						catch (IOException ioe) {}
						levelEnvTable.setExitStat(new Integer(106));
					}

					// The statement is fully handled here, so the executor must not also run it as
					// a program.
					return ObjectExecutor.ABORT_STAT_EXECUTION;
				}				
				else if (((ExecStatment) component).getModuleName().equals("wait"))
				{
					try
					{
						// This start-point wait uses waitForApplicationEvent; each failure kind
						// has its own status: 101 unresolved variable, 102 timeout, 103
						// application ended, 104 unknown application.
						waitForApplicationEvent(
							(ExecStatment) component,
							((ExecStatment) component).getAjustedParam(
								levelEnvTable));						
						levelEnvTable.setExitStat(new Integer(0));
					}
					catch (EnvTableUnresolvedException etue)
					{
						Logger.reportException(etue);
						try
							{ levelOutput.printlnToError(etue.toString()); }
						catch (IOException ioe) {}
						levelEnvTable.setExitStat(new Integer(101));
					}
					catch (AppWaitStatTimeOutException awte)
					{
						Logger.reportException(awte);
						try
							{ levelOutput.printlnToError(awte.toString()); }
						catch (IOException ioe) {}
						levelEnvTable.setExitStat(new Integer(102));
					}
					catch (AppEndedException aee)
					{
						Logger.reportException(aee);
						try
							{ levelOutput.printlnToError(aee.toString()); }
						catch (IOException ioe) {}
						levelEnvTable.setExitStat(new Integer(103));
					}
					catch (NoSuchAppException nsae)
					{
						Logger.reportException(nsae);
						try
							{ levelOutput.printlnToError(nsae.toString()); }
						catch (IOException ioe) {}
						levelEnvTable.setExitStat(new Integer(104));
					}
					
					return ObjectExecutor.ABORT_STAT_EXECUTION;
				}
				else if (
					((ExecStatment) component).getModuleName().equals("shift")
					)
				{
					try
					{
						printComponentToTlog(component);
						// Without an argument shift moves by one; a non-numeric argument sets
						// status 1 and prints a bash-like message to the statement's output.
						int shiftTo = 1;
						String[] arr =
							((ExecStatment) component).getAjustedParam(
								levelEnvTable);
						if (arr != null && arr.length > 0)
						{
							try
							{
								shiftTo = Integer.parseInt(arr[0]);
							}
							catch (Exception e)
							{
								levelEnvTable.setExitStat(new Integer(1));
								((ExecStatment) component).writeToPrsOutput(
									"dtonga: shift: " + arr[0] + ": numeric argument required");
								return ObjectExecutor.ABORT_STAT_EXECUTION;
							}
						}
	
						// "@" holds the current positional parameters; with @ = {a,b,c} and shift
						// 2 the cut keeps {c}, the same cut that drops the leading name in the '.'
						// and function branches.
						String[] funParam = (String[]) levelEnvTable.getEnv("@");							
						if (funParam != null && funParam.length >= shiftTo)
						{
							funParam = ArrayOps.cut(funParam, 0, shiftTo);
							levelEnvTable.setExitStat(new Integer(0));
						}
						else
						{
							// Shifting by more than there are parameters sets status 1 but still
							// resets the positional parameters from the unchanged array.
							levelEnvTable.setExitStat(new Integer(1));								
						}
							
						setFunctionParam(funParam);
						return ObjectExecutor.ABORT_STAT_EXECUTION;
						
					}
					catch (Exception e)
					{
						levelEnvTable.setExitStat(new Integer(1));
						e.printStackTrace();						
					}

					return ObjectExecutor.ABORT_STAT_EXECUTION;
				}
			}

			// Non-built-in statements at START_EXEC proceed to normal execution.
			return ObjectExecutor.CONTINUE_EXECUTION;
		}

		if (ExecStatment.class.isInstance(component))
		{

			// deploy: params[0] is the name the application is registered under and params[1]
			// either names a function in levelFunctionMap, deployed from that tree, or goes to
			// makeDeployment.
			if (((ExecStatment) component).getModuleName().equals("deploy"))
			{
				try
				{
					String[] params =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);
					ServiceProvider sp = null;
					if (levelFunctionMap.get(params[1]) != null)
					{
						sp =
							deployApplication(
								(ExecStatment) component,
								params,
								(CommandTreeStorage) levelFunctionMap.get(params[1]));
					}
					else
					{
						sp =
							makeDeployment((ExecStatment) component,
								params);
					}

					// The reference variable receives the host name of the provider that took the
					// deployment.
					String refVar = component.getRefVar();
					if (refVar != null)
						levelEnvTable.setEnv(
							refVar,
							(String) sp.getChannelProperty("network.name"));

					// The tlog records a copy of the statement with the host name inserted as its
					// first argument, leaving the original component unchanged.
					LangComponent newComp = component.cloneComponent();
					((ExecStatment) newComp).addArgument(
						(String) sp.getChannelProperty("network.name"),
						0);
					printComponentToTlog(newComp);
				}
				catch (Exception e)
				{
					// a deploy that no provider matches keeps its status 110
					if (!(e instanceof ServiceRequestTimeoutException))
						levelEnvTable.setExitStat(new Integer(105));
					try
						{ levelOutput.printlnToError((ExecStatment) component + ":" + e.toString()); }
					catch (IOException ioe) {}
					Logger.reportException(e);
				}

				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals("killprs"))
			{
				try
				{
					// Logged under the name dt_killprs; the value returned by killApplicationPrs
					// is not used, success always sets status 0 and any failure 112.
					printComponentToTlog(component, "dt_killprs");
					killApplicationPrs(
						((ExecStatment) component).getAjustedParam(
							levelEnvTable));
					redirectOutput((ExecStatment) component, "");
					levelEnvTable.setExitStat(new Integer(0));
				}
				catch (Exception e)
				{
					levelEnvTable.setExitStat(new Integer(112));
					try
						{ levelOutput.printlnToError((ExecStatment) component + ":" + e.toString()); }
					catch (IOException ioe) {}
					Logger.reportException(e);
				}

				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals("getenv"))
			{
				try
				{
					printComponentToTlog(component);
					// getenv reads a variable from a registered application's env table, converts
					// it with ArrayOps.objectToStr and stores it in the reference variable if one
					// is given; failures set 111.
					Object value =
						getApplicationEnv(
							((ExecStatment) component).getAjustedParam(
								levelEnvTable));
					value = ArrayOps.objectToStr(value);
					String rVar = ((ExecStatment) component).getRefVar();
					if (rVar != null)
						levelEnvTable.setEnv(rVar, value);

					levelEnvTable.setExitStat(new Integer(0));
				}
				catch (Exception e)
				{
					levelEnvTable.setExitStat(new Integer(111));
					try
						{ levelOutput.printlnToError((ExecStatment) component + ":" + e.toString()); }
					catch (IOException ioe) {}
					Logger.reportException(e);
				}

				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (((ExecStatment) component).getModuleName().equals("wait"))
			{
				try
				{
					// The non-start wait handles timeout and completion forms and can hand other
					// forms back to the executor; its failures map to the same statuses 101 to 104
					// as the start-point wait.
					return waitForApplicationGenEvent(
						(ExecStatment) component,
						((ExecStatment) component).getAjustedParam(
							levelEnvTable));
				}
				catch (EnvTableUnresolvedException etue)
				{
					Logger.reportException(etue);
					try
						{ levelOutput.printlnToError(etue.toString()); }
					catch (IOException ioe) {}
					levelEnvTable.setExitStat(new Integer(101));
				}
				catch (AppWaitStatTimeOutException awte)
				{
					Logger.reportException(awte);
					try
						{ levelOutput.printlnToError(awte.toString()); }
					catch (IOException ioe) {}
					levelEnvTable.setExitStat(new Integer(102));
				}
				catch (AppEndedException aee)
				{
					Logger.reportException(aee);
					try
						{ levelOutput.printlnToError(aee.toString()); }
					catch (IOException ioe) {}
					levelEnvTable.setExitStat(new Integer(103));
				}
				catch (NoSuchAppException nsae)
				{
					Logger.reportException(nsae);
					try
						{ levelOutput.printlnToError(nsae.toString()); }
					catch (IOException ioe) {}
					levelEnvTable.setExitStat(new Integer(104));
				}

				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (((ExecStatment) component).getModuleName().equals("svm"))
			{
				((ExecStatment) component).setSameVMFlag(true);				
				// svm, sync and interactive only flag the statement and let the executor run it
				// with those flags.
				return ObjectExecutor.CONTINUE_EXECUTION;
			}
			else if (((ExecStatment) component).getModuleName().equals("sync"))
			{
				((ExecStatment) component).setDSepFlag(ExecStatment.CMD_SYNC);				
				return ObjectExecutor.CONTINUE_EXECUTION;
			}
			else if (((ExecStatment) component).getModuleName().equals("interactive"))
			{
				((ExecStatment) component).setDSepFlag(ExecStatment.CMD_INTER);				
				return ObjectExecutor.CONTINUE_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals("export"))
			{
				printComponentToTlog(component);
				// export, unexport and unset take the raw names from getParam, not the expanded
				// getAjustedParam used by other built-ins.
				String[] varNames = ((ExecStatment) component).getParam();
				for (int i = 0; i < varNames.length; i++)
				{
					levelEnvTable.setExported(varNames[i]);
				}
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals("unexport"))
			{
				printComponentToTlog(component);
				String[] varNames = ((ExecStatment) component).getParam();
				for (int i = 0; i < varNames.length; i++)
				{
					levelEnvTable.unsetExported(varNames[i]);
				}
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if ( ((ExecStatment) component).getModuleName().equals("unset") )
			{
				printComponentToTlog(component);
				String[] varNames = ((ExecStatment) component).getParam();
				for (int i = 0; i < varNames.length; i++)
				{
					levelEnvTable.unset(varNames[i]);
				}
				return ObjectExecutor.ABORT_STAT_EXECUTION;				
			}
			else if (
				((ExecStatment) component).getModuleName().equals("."))
			{
				// fileName is declared outside the try so the error log can name the file that
				// failed to parse.
				String fileName = null;
				
				try
				{

					String[] params =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);

					// params[0] is used as a path as given, with no directory or suffix added.
					File cfgFile = getFile(fileName = params[0], null, null);
					if (cfgFile == null)
					{
						throw new FileNotFoundException("File was not found: " + params[0]);
					}
					
					// The included file is parsed with the current tree's type, or 5 when there is
					// none, and the parser receives this level's function map.
					EnvParser parser = new EnvParser(cfgFile);
					CommandTreeStorage cts = 
						parser.parseIt(
							levelCmdTree == null
								? 5
								: levelCmdTree.getType());
					parser.updateFunctionMap(levelFunctionMap);
						
					// The remaining arguments become $1..$9 and "@" while the file runs; the
					// caller's "@" is restored afterwards.
					params =
						ArrayOps.cut(params, 0, 1);
					String[] savedParams =
						(String[]) levelEnvTable.getEnv("@");
					setFunctionParam(params);
					long status = cts.executeTree(levelExecutor);
					setFunctionParam(savedParams);
					// Only ABORT_CFG_EXECUTION from the included file propagates, so exit inside
					// it ends the caller's config too; any other outcome counts as a handled
					// statement.
					return status == ObjectExecutor.ABORT_CFG_EXECUTION? status: ObjectExecutor.ABORT_STAT_EXECUTION;
				}
				catch (Exception e)
				{
					// Any failure while including sets status 107 and aborts the rest of the
					// config.
					levelEnvTable.setExitStat(new Integer(107));
					try
						{ levelOutput.printlnToError(e.toString()); }
					catch (IOException ioe) {}
					Logger.reportError(
						"ERROR: unable to parse included file: " + fileName);
					Logger.reportException(e);
					return ObjectExecutor.ABORT_CFG_EXECUTION;
				}
			}
			else if (
				((ExecStatment) component).getModuleName().equals("exit"))
			{
				printComponentToTlog(component);
				String[] par = null;
				try
				{
					par =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);
				}
				catch (EnvTableUnresolvedException etue) {}
				// exit without an argument is a syntax error with status 107; both branches abort
				// the whole config.
				if (par == null
					|| par.length == 0
					|| par[0] == null)
				{
					levelEnvTable.setExitStat(new Integer(107));
					try
						{ levelOutput.printlnToError("ERROR: incorrect `exit' syntax"); }
					catch (IOException ioe) {}
					Logger.reportError("ERROR: incorrect `exit' syntax");
					return ObjectExecutor.ABORT_CFG_EXECUTION;
				}
				else
				{
					try
					{
						// exit 3 sets status 3; a non-numeric argument sets 108 instead.
						levelEnvTable.setExitStat(new Integer(par[0]));
					}
					catch (NumberFormatException nfe)
					{
						levelEnvTable.setExitStat(new Integer(108));
						try
							{ levelOutput.printlnToError(nfe.toString()); }
						catch (IOException ioe) {}
						Logger.reportError("ERROR: incorrect `exit' syntax");
						Logger.reportException(nfe);
					}
					return ObjectExecutor.ABORT_CFG_EXECUTION;
				}

			}
			else if (((ExecStatment) component).getModuleName().equals("return"))
			{
				printComponentToTlog(component);
				String[] par = null;
				try
				{
					par =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);
				}
				catch (EnvTableUnresolvedException etue) {}
				if (par == null
					|| par.length == 0
					|| par[0] == null)
				{
					// return without an argument succeeds with status 0; a non-numeric argument
					// gives 255, like a shell.
					levelEnvTable.setExitStat(new Integer(0));
					return ObjectExecutor.ABORT_R_CFG_EXECUTION;
				}
				else
				{
					Logger.debugMessage("Array 0: " + par[0]);
					Logger.debugMessage( component.toString() );
					
					try
					{
						levelEnvTable.setExitStat(new Integer(par[0]));
					}
					catch (NumberFormatException nfe)
					{
						levelEnvTable.setExitStat(new Integer(255));
						try
							{ levelOutput.printlnToError(nfe.toString()); }
						catch (IOException ioe) {}
						Logger.reportError("ERROR: return:  numeric argument required");
						Logger.reportException(nfe);
					}
					return ObjectExecutor.ABORT_R_CFG_EXECUTION;
				}

			}
			else if (
				((ExecStatment) component).getModuleName().equals("svmclose"))
			{
				printComponentToTlog(component);
				SameVMConnector.close();
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals("annotate"))
			{
				String[] par = null;
				try
				{
					par =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);
				}
				catch (EnvTableUnresolvedException etue) {}

				// annotate needs a category word and at least one more token; otherwise it is
				// silently ignored.
				if (par == null || par.length < 2)
					return ObjectExecutor.ABORT_STAT_EXECUTION;

				// Tokens after the category are split on the first '='; {"TEST","k=v"} sets
				// LOG_TEST_k to v.
				String[] par1 = splitToPairEqual(par, 1);
				if (par[0].equals("TEST"))
				{
					this.levelEnvTable.setEnvRefVar(
						"LOG_TEST_" + par1[0],
						par1[1]);
				}

				if (par[0].equals("ENV"))
				{
					this.levelEnvTable.setEnvRefVar(
						"LOG_ENV_" + par1[0],
						par1[1]);
				}

				if (par[0].equals("SW"))
				{
					this.levelEnvTable.setEnvRefVar(
						"LOG_SW_" + par1[0],
						par1[1]);

				}

				// DEF_ENV and DEF_SW write to the static maps rather than the env table, so these
				// defaults outlive this level.
				if (par[0].equals("DEF_ENV"))
				{
					if (defaultEnv == null)
						defaultEnv = new HashMap();
					defaultEnv.put(par1[0], par1[1]);
				}

				if (par[0].equals("DEF_SW"))
				{
					if (defaultSw == null)
						defaultSw = new HashMap();
					defaultSw.put(par1[0], par1[1]);
				}
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (((ExecStatment) component).getModuleName().equals("cd"))
			{
				// cd is refused with status 1, so scripts must use absolute paths.
				levelEnvTable.setExitStat(new Integer(1));
				Logger.reportError(
					"cd is not allowed in config files. Please use full path instead.");
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if (
				((ExecStatment) component).getModuleName().equals(
					"add_bin_ext"))
			{
				printComponentToTlog(component);
				try
				{
					FileOps.addBinExtentions(
						((ExecStatment) component).getAjustedParam(
							levelEnvTable));
				}
				catch (Exception e)
				{
					Logger.reportException(e);
					// A failure to register binary extensions aborts the whole config, not just
					// this statement.
					return ObjectExecutor.ABORT_CFG_EXECUTION;
				}
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if ( ((ExecStatment) component).getModuleName().equals(
					"setParam"))
			{
				
				// Copies the SHIFT_TAB variable into funct.param.
				this.levelEnvTable.setEnvRefVar("funct.param", this.levelEnvTable.getEnv("SHIFT_TAB"));				
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else if ( ((ExecStatment) component).getModuleName().equals("tlinfo"))
			{
				printComponentToTlog(component);
				String[] par = null;
				try
				{
					par =
						((ExecStatment) component).getAjustedParam(
							levelEnvTable);
				}
				catch (EnvTableUnresolvedException etue) {}

				// Without an option tlinfo prints usage and leaves the exit status unchanged.
				if (par == null || par.length < 1)
				{
					String usage = "Usage:\n\ttlinfo [option ]\n" +
							"Where option is one of:\n" +
							"\tFor suite level:\n" +
							"\t\ttotal_suites: Get total number of suites.\n" +
							"\t\tcurrent_suite: Get current suite number.\n" +
							"\t\tisfirst_suite: Returns 0 if it is the first suite, else returns 1.\n" +
							"\t\tislast_suite: Returns 0 if it is the last suite, else returns 1.\n" + 
							"\tfor test level:\n" +
							"\t\ttotal_tests: Get total number of tests.\n" +
							"\t\ttotal_tests_suite: Get total number of tests within suite.\n" + 
							"\t\tcurrent_test_total: Get current test number.\n" +
							"\t\tcurrent_test_suite: Get current test number within suite.\n";
					Logger.reportError(usage);
					return ObjectExecutor.ABORT_STAT_EXECUTION;
				}
				
				// The exit status becomes whatever getTestlistInfo returns for the option.
				levelEnvTable.setExitStat(new Integer( getTestlistInfo(par[0]) ));
				return ObjectExecutor.ABORT_STAT_EXECUTION;
			}
			else
			{
				try
				{
					// Fallback: a module name that is a defined function is called; anything else
					// continues as an ordinary command.
					String[] params =
						((ExecStatment) component).getAjustedModuleName(
							levelEnvTable);

					if (params.length == 0
						|| levelFunctionMap.get(params[0]) == null)
						return ObjectExecutor.CONTINUE_EXECUTION;

					CommandTreeStorage cts =
						(CommandTreeStorage) ((CommandTreeStorage) levelFunctionMap.get(
							params[0]))
							.cloneList();

					// Functions whose names start with zkill_ get the zombie-kill flag on the tree
					// returned by cloneList, not on the stored tree.
					if (params[0].indexOf("zkill_") == 0)
						cts.setZobieKillFlag(true);

					// Module name and arguments are joined then the name is dropped: module f with
					// args x y gives {f,x,y}, then {x,y} as $1 and $2.
					params =
						ArrayOps.add(
							params,
							((ExecStatment) component).getAjustedParam(
								levelEnvTable),
							params.length);
					params =
						ArrayOps.cut(params, 0, 1);
					String[] savedParams =
						(String[]) levelEnvTable.getEnv("@");
					setFunctionParam(params);
								
					long status = cts.executeTree(levelExecutor);
					setFunctionParam(savedParams);
					// As with '.', only ABORT_CFG_EXECUTION from the function propagates; a return
					// inside it stays local.
					return status == ObjectExecutor.ABORT_CFG_EXECUTION? status: ObjectExecutor.ABORT_STAT_EXECUTION;
				}
				catch (Exception e)
				{
					// Any failure during a function call sets 115 and aborts the config.
					levelEnvTable.setExitStat(new Integer(115));
					try
						{ levelOutput.printlnToError(e.toString()); }
					catch (IOException ioe) {}
					Logger.reportError(
						"ERROR: problem with function execution");
					Logger.reportException(e);
					return ObjectExecutor.ABORT_CFG_EXECUTION;
					
				}
			}

		}

		return ObjectExecutor.CONTINUE_EXECUTION;
	}

	//functions and tools to utilize exec method return values
	protected void setFunctionParam(String[] arr)
	{
		// $0 is always this level's name, whatever the arguments.
		levelEnvTable.setEnv(new String("0"), levelName);
		if (arr == null)
		{
			// A null array clears $1..$9 and sets "@" to an empty array rather than null.
			for (int i = 1;	i < 10;	i++)
				levelEnvTable.setEnv(i + "", null);
			levelEnvTable.setEnv("@", new String[0]);
			return;
		}

		// Only nine positional variables exist; with eleven arguments $1..$9 take the first nine,
		// while "@" still holds all eleven.
		for (int i = 1;	i < 10;	i++)
		{
			if (i - 1 < arr.length)
				levelEnvTable.setEnv(i + "", arr[i - 1]);
			else
				levelEnvTable.setEnv(i + "", null);
		}

		levelEnvTable.setEnv("@", arr);
	}
	
	/**
	 * Default for levels that do not support tlinfo: it reports an error and returns 3, which
	 * tlinfo stores as the exit status.
	 */
	protected int getTestlistInfo(String param)
	{
		Logger.reportError("Operation tlinfo is not permited on this level of execution.\n");
		return 3;
	}
	
	/**
	 * Marks the start of this level's tlog with a "#" line; a tlog write failure is ignored.
	 */
	protected void postOutputInit()
		throws Exception
	{
		try
		{
			levelOutput.printlnToTlog("#");
		}
		catch(IOException ioe) {}
	}
	
	//getters
	public CommandTreeStorage getCommandTree()
	{ return levelCmdTree; }
	
	public EnvTable getEnvTable()
	{ return levelEnvTable; }
	
	
	//VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV//
	//                                                                              VVV//
	//                              Deployment tools                                VVV//
	//                                                                              VVV//
	//VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV//
	
	protected ServiceProvider makeDeployment(
		ExecStatment component,
		String[] param)
		throws Exception
	{ return deployApplication(component, param); }

	
	//single directory deployment
	protected ServiceProvider deployApplication(
		ExecStatment component,
		String[] parameters)
		throws Exception
	{
		// Single-directory deployment uses parameters[0] directly as the application directory.
		return deployApplication( component, parameters, (String)null);	
	}

	//double directory (file1) deployment (dir1/file1)
	protected ServiceProvider deployApplication(
		ExecStatment component,
		String[] parameters,
		String initDir)
		throws Exception
	{
		Logger.debugMessage("Diploying application. Sleep 3 * 1000. System memory:");
		Logger.debugMessage("Memory info: " + Runtime.getRuntime().freeMemory() + " : " + Runtime.getRuntime().totalMemory());
		
		try
		{
			// parameters[0] is both the directory name and, later, the key the application is
			// registered under; parameters[1] is the application name.
			String dirName = parameters[0];
			if(initDir != null)
			{
				// With an init dir, the work directory is prepared from initDir/parameters[1]
				// inside levelWorkDirName under parameters[0], using TONGA_PREP_ENCODING, and its
				// returned path replaces dirName.
				dirName = FileOps.prepareWorkDir(initDir + "/" + parameters[1] , levelWorkDirName , parameters[0] , ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_PREP_ENCODING")),true);
			}
			
			ApplicationLevelControl alc = new ApplicationLevelControl(parameters[1], dirName, 
					levelWorkDirName, this);
			return _continueAppDeployment(component, parameters, alc);
		}
		catch (Exception e)
		{
			// Status 110 is set before rethrowing; the deploy branch in checkExecItem may
			// overwrite it with 105.
			levelEnvTable.setExitStat(new Integer(110));
			try
				{ levelOutput.printlnToError(e.toString()); }
			catch (IOException ioe) {}
			throw e;
		}

		
	}

	//deployment from a function
	protected ServiceProvider deployApplication(
		ExecStatment component,
		String[] parameters,
		CommandTreeStorage cmdList)
		throws Exception
	{
	Logger.debugMessage("Diploying application. Sleep 3 * 1000. System memory:");
	Logger.debugMessage("Memory info: " + Runtime.getRuntime().freeMemory() + " : " + Runtime.getRuntime().totalMemory());

	try
	{
		String dirName = parameters[0];
		// The function's command tree is wrapped as an application tree, and the application level
		// is built from it instead of from files.
		AppCommandTreeStorage acts = new AppCommandTreeStorage(cmdList);
		acts.getAppParametrs();
		ApplicationLevelControl alc = new ApplicationLevelControl(parameters[1], dirName, 
				levelWorkDirName, acts, this);
				return _continueAppDeployment(component, parameters, alc);
		}
		catch (Exception e)
		{
			levelEnvTable.setExitStat(new Integer(110));
			try
				{ levelOutput.printlnToError(e.toString()); }
			catch (IOException ioe) {}
			throw e;
		}
	}

	/**
	 * Shared tail of both deployment forms: it obtains a service provider matching the
	 * application's parameters and this env, prepares and starts the child thread, and reports the
	 * host. A provider timeout gets its own message but the same status 110 as other failures.
	 */
	private ServiceProvider _continueAppDeployment(
		ExecStatment component,
		String[] parameters,
		ApplicationLevelControl alc)
		throws Exception
	{
		try
		{
			ServerFlowControl.getServerFlowControl();
			ServiceProvider sp =
				ServerFlowControl.getServiceProvider(
					alc.getApplicationParameters(), this.levelEnvTable);
			Thread th = alc.prepareToRun(sp);
			// Registration comes before start so the application is already visible to wait,
			// killprs and getenv once its thread runs.
			registerChildThread(parameters[0], alc, th);	
			th.start();

			// The message goes to the statement's output file, its reference variable or standard
			// output, in that order of preference.
			redirectOutput(
				component,
				"Application \""
					+ parameters[1]
					+ "\" has been deployed on host "
					+ (String)sp.getChannelProperty("network.name"));
			return sp;

		} //no resourse exception
		catch (ServiceRequestTimeoutException sre)
		{
			levelEnvTable.setExitStat(new Integer(110));
			try
			{
				levelOutput.printlnToError(
					"Can not find resource provider to deploy application \""
						+ parameters[1]
						+ "\" due to exception: "
						+ sre);
			}
			catch (IOException ioe) {}
			throw sre;
		}
		catch (Exception e)
		{
			levelEnvTable.setExitStat(new Integer(110));
			try
				{ levelOutput.printlnToError(e.toString()); }
			catch (IOException ioe) {}
			throw e;
		}

	}

	/**
	 * Entries are keyed by name, so deploying a second application under the same name replaces
	 * the earlier entry; the table is created on first registration.
	 */
	protected void registerChildThread(
		String appName,
		ApplicationLevelControl alc,
		Thread th)
	{
		ApplicationData ad = new ApplicationData(alc, th);
		if (this.deployedAppThreadInfos == null)
			this.deployedAppThreadInfos = new Hashtable();
		Logger.debugMessage("Register " + appName);
		synchronized (this.deployedAppThreadInfos)
		{
			this.deployedAppThreadInfos.put(appName, ad);
		}
	}

	/**
	 * Expects exactly one argument, the registered application name; it stops that application's
	 * currently executing component and returns the executor's result.
	 */
	protected int killApplicationPrs(String[] param)
		throws Exception
	{
		if (this.deployedAppThreadInfos == null)
			throw new Exception("There is no running applications");

		if (param == null || param.length != 1)
			throw new Exception(
				"Wrong usage of killprs. Insufficient number of parameters");

		String appName = param[0];
		ApplicationData ad = null;
		synchronized (this.deployedAppThreadInfos)
		{
			ad = (ApplicationData) this.deployedAppThreadInfos.get(appName);
		}

		if (ad == null)
			throw new Exception("Application " + appName + " was not regestred.");
		return ad.applInfo.getLevelObjExec().stopCurrComponentExec();
	}

	/**
	 * Expects exactly two arguments, application name and variable name, and returns the raw env
	 * value from that application's table.
	 */
	protected Object getApplicationEnv(String[] param)
		throws Exception
	{
		if (this.deployedAppThreadInfos == null)
			throw new Exception("There is no running applications");

		if (param == null || param.length != 2)
			throw new Exception(
				"Wrong usage of getenv. Insufficient number of parameters");

		String appName = param[0];
		ApplicationData ad = null;
		synchronized (this.deployedAppThreadInfos)
		{
			ad = (ApplicationData) this.deployedAppThreadInfos.get(appName);
		}

		if (ad == null)
			throw new Exception("Application " + appName + " was not regestred.");
		return ad.applInfo.getEnvTable().getEnv(param[1]);
	}

	/**
	 * A statement's output file takes precedence and is opened, written and closed per call; if
	 * that fails, the text falls back to the reference variable, or to standard output when none
	 * is set.
	 */
	protected void redirectOutput(ExecStatment component, String output)
	{
		String fileName = component.getOutputFileName();

		if (fileName != null)
		{

			try
			{
				levelOutput.addStreamAbsPath(fileName);
				levelOutput.printToStream(fileName, output);
				levelOutput.closeStream(fileName);
				return;
			}
			catch (IOException ioe)
			{
				Logger.reportException( "Can not print to output file: ",	ioe);
			}
		}

		String refVar = component.getRefVar();
		if (refVar != null)
			this.levelEnvTable.setEnv(refVar, output);
		else
		{
			try
			{
				levelOutput.printlnToOutput(output);
			}
			catch (IOException ioe) 
			{
				Logger.reportException( "Can not print to output", ioe );
			}				
		}
	}

	/**
	 * With at least two arguments: "timeout N" sets the global wait timeout, keeping the default
	 * if N is not numeric; "completion pattern" blocks until matching applications finish. Any
	 * other first word returns CONTINUE_EXECUTION so the executor runs the statement itself; fewer
	 * than two arguments are handled as a no-op.
	 */
	protected long waitForApplicationGenEvent(ExecStatment component, String[] strArr)
		throws
			NoSuchAppException,
			AppEndedException,
			AppWaitStatTimeOutException
	{
		if (strArr != null && strArr.length >= 2)
		{
			if (strArr[0].equals("timeout"))
			{
				try
				{
					AppControl.setGlobalTimeout(strArr[1]);
				}
				catch (NumberFormatException nfe)
				{
					try
						{ levelOutput.printlnToError("Can not set global timeout "+nfe+": using default."); }
					catch (IOException ioe) {}
				}
			}
			else if (strArr[0].equals("completion"))
			{
				// Logged to the tlog as wait with the original arguments.
				printComponentToTlog(component , "wait");
				waitForComplition(strArr[1]);
			}
			else
			{
				return ObjectExecutor.CONTINUE_EXECUTION;
			}
		}
		
		return ObjectExecutor.ABORT_STAT_EXECUTION;	
	}
	
	protected void waitForApplicationEvent(
		ExecStatment component,
		String[] strArr)
		throws
			NoSuchAppException,
			AppEndedException,
			AppWaitStatTimeOutException
	{
		// Three arguments are application, expected status and a numeric timeout; a non-numeric
		// timeout falls back to the default wait and its context is not written.
		if (strArr.length == 3)
		{
			try
			{
				String context =
					AppControl.checkForStatusOrWait(
						strArr[0],
						strArr[1],
						Integer.parseInt(strArr[2]));
				component.writeToPrsOutput(context);
			}
			catch (NumberFormatException ex)
			{
				try
					{ levelOutput.printlnToError(ex.toString() + ": using default timeout."); }
				catch (IOException ioe) {}
				AppControl.checkForStatusOrWait(strArr[0], strArr[1]);
			}
			catch (IOException ioe) 
			{
				Logger.reportException( "Got IOException: ", ioe );
			}
		}
		else
		{
			try
			{
				String context = AppControl.checkForStatusOrWait(strArr[0], strArr[1]);
				component.writeToPrsOutput(context);
			}
			catch (IOException ioe) 
			{
				Logger.reportException( "Got IOException: ", ioe );
			}
		}
	}

	/**
	 * Fewer than two arguments do nothing. "-e app event" with three or more arguments passes the
	 * extra true flag; otherwise the first two are application and event. Failures are only
	 * reported, so the caller's status stays 0.
	 */
	protected void postEventToApplication(
		ExecStatment component,
		String[] strArr)
	{
		if (strArr == null || strArr.length < 2)
			return;

		try
		{
			if (strArr.length > 2 && "-e".equals(strArr[0]))
			{
				AppControl.postEventToApplication(strArr[1], strArr[2], true);
				redirectOutput(
					component,
					"Event \""
						+ strArr[2]
						+ "\" has been posted to "
						+ strArr[1]);
			}
			else
			{
				AppControl.postEventToApplication(strArr[0], strArr[1]);
				redirectOutput(
					component,
					"Event \""
						+ strArr[1]
						+ "\" has been posted to "
						+ strArr[0]);

			}
		}
		catch (NoSuchAppException nsae)
		{
			Logger.reportError( nsae.getMessage() );
			try
				{ levelOutput.printlnToError( nsae.toString() ); }
			catch (IOException ioe) {}
		}
		catch (IOException ioe) 
		{	
			Logger.reportError( ioe.getMessage() );
		}

	}


	//VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV//
	//                                                                              VVV//
	//                              file services                                   VVV//
	//                                                                              VVV//
	//VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV//
	protected static File getNTFile(String _levelName, String _levelDirName)
		throws FileNotFoundException
	{
		// Name table file is <dir>/<name>.nt; null when absent.
		File fl = new File(_levelDirName + "/" + _levelName + ".nt");
		if (fl.exists())
			return fl;
		return null;
	}   

	protected static File getCfgFile(String _levelName, String _levelDirName)
		throws FileNotFoundException
	{ return getFile(_levelName, _levelDirName, ".cfg"); }
		
	
	/**
	 * Builds [dir/]name[suffix], skipping null parts; getCfgFile("suite", "/cfg") gives
	 * "/cfg/suite.cfg". A missing file yields null rather than an exception.
	 */
	protected static
		File getFile(String _levelName, String _levelDirName, String suff)
		throws FileNotFoundException
	{
		Logger.debugMessage("Construction file: " + (_levelDirName != null? _levelDirName + "/" : "") + _levelName + (suff != null? suff: ""));	
		File fl =
			new File(
				(_levelDirName != null? _levelDirName + "/" : "") + _levelName + (suff != null? suff: ""));
		if (fl.exists())
			return fl;
			
		return null;
	}

	/**
	 * Accepts an existing writable directory and otherwise creates it with mkdir, which makes only
	 * the last path element and whose result is not checked.
	 */
	protected void checkForDirExistance(String _dir)
		throws Exception
	{
		File dir = new File(_dir);
		if (dir.exists())
		{
			if (dir.isFile() || !dir.canWrite())
				throw new Exception(
					"Dir exists and not writable or it is a file: " + dir);
		}
		else
			dir.mkdir();
	}

	//this methode creates thread wrapper for given Runnable
	protected Thread createLevelThread(Runnable rn, int priority)
	{
		// -1 means no explicit priority and gives a normal-priority thread.
		if (priority == -1)
			return createLevelThread(rn);
			
		Thread th = new Thread(rn);
		th.setPriority(priority);					
		return th;
	}
	
	//this method creates thread wrapper for given Runnable
	protected Thread createLevelThread(Runnable rn)
	{
		Thread th = new Thread(rn);
		th.setPriority(Thread.NORM_PRIORITY);					
		return th;
	}


	/**
	 * null or "all" waits for every registered application; any other value is a substring match,
	 * so "srv" waits for both srv1 and mysrv. The table lock is held while waiting, so
	 * registration and lookups by other threads block until all waits return.
	 */
	protected void waitForComplition(String appPatern)
	{
		if (appPatern == null || appPatern.equals("all"))
		{
			Logger.debugMessage("Waiting for everyone");
			if (this.deployedAppThreadInfos == null)
				return;

			synchronized (this.deployedAppThreadInfos)
			{				
				for (java.util.Enumeration e = this.deployedAppThreadInfos.keys(); e.hasMoreElements(); )
				{
					String appName = (String)e.nextElement();
					ApplicationData ad = (ApplicationData)this.deployedAppThreadInfos.get(appName);
					ad.applInfo.waitForComplition();						
				}
			}
		}
		else
		{
			Logger.debugMessage("Waiting for " + appPatern);
			if (this.deployedAppThreadInfos == null)
				return;

			synchronized (this.deployedAppThreadInfos)
			{				
				for (java.util.Enumeration e = this.deployedAppThreadInfos.keys(); e.hasMoreElements(); )
				{
					String appName = (String)e.nextElement();
					if (appName.indexOf(appPatern) == -1)									
						continue;
					
					Logger.debugMessage(")(@&^@&#$^@)#@)_#@$@# Waiting for " + appName);
					ApplicationData ad = (ApplicationData)this.deployedAppThreadInfos.get(appName);
					ad.applInfo.waitForComplition();						
				}
			}
		}

	}

	/**
	 * Blocks until each registered application reports an exit status, without taking the table
	 * lock.
	 */
	protected void waitForApplicationsToFinish()
	{
		if (this.deployedAppThreadInfos != null)
		{
			for (java.util.Enumeration e = this.deployedAppThreadInfos.keys(); e.hasMoreElements(); )
			{
				String appName = (String)e.nextElement();
				Logger.debugMessage("Application: "+appName);
				ApplicationData ad = (ApplicationData)this.deployedAppThreadInfos.get(appName);
				ad.applInfo.getExitStatusOrWait();				
			}
		}
	}
	
	/**
	 * An explicit TEST_STATUS convertible to an Integer wins: it is stored back as Integer and
	 * logged, and application statuses are only logged. Otherwise the last exit status "?" is
	 * combined with every application's status and stored as TEST_STATUS.
	 */
	protected void setTestStatus()
	{
		Logger.debugMessage("!}!}!@}@}@}@}#}#}$#}$in setTestStatus");
		Object testStat = null;
		
		if( (testStat = this.levelEnvTable.getEnv("TEST_STATUS")) != null )
		{
			Integer intNum = null;
			if( testStat.getClass().isArray() )
			{
				intNum = ArrayOps.objArrToInteger( (Object[]) testStat );				
			}
			else
			{
				intNum = ArrayOps.objToInteger(testStat);
			}
			
			if(intNum != null)
			{
				levelEnvTable.setEnv("TEST_STATUS", intNum);
				int stat = intNum.intValue();
				
				try
				{
					levelOutput.printlnToTlog("# Test level exit status: "+stat);	
				}
				catch (IOException e)
				{
					Logger.reportException(e);
				}

				// Still waits for each application so their statuses appear in the tlog, even
				// though they do not change the result.
				if (this.deployedAppThreadInfos != null)
				{
					for (java.util.Enumeration e = this.deployedAppThreadInfos.keys(); e.hasMoreElements(); )
					{
						String appName = (String)e.nextElement();
						ApplicationData ad = (ApplicationData)this.deployedAppThreadInfos.get(appName);

						int appStat = ad.applInfo.getExitStatusOrWait();
						try
						{
							levelOutput.printlnToTlog("# Application: "+appName+"; exit status: "+appStat);					
						}
						catch (IOException ioe)
						{
							Logger.reportException(ioe);
						}
						
					}
				}
				return;
			}
		}

		// Reaching here requires "?" to hold an Integer.
		int stat = ((Integer)levelEnvTable.getEnv("?")).intValue();

		Logger.debugMessage("Level exit status: "+stat);
		try
		{
			levelOutput.printlnToTlog("# Test level exit status: "+stat);	
		}
		catch (IOException e)
		{
			Logger.reportException(e);
		}
			
				
		if (this.deployedAppThreadInfos != null)
		{
			for (java.util.Enumeration e = this.deployedAppThreadInfos.keys(); e.hasMoreElements(); )
			{
				String appName = (String)e.nextElement();
				Logger.debugMessage("Application: "+appName);			
				ApplicationData ad = (ApplicationData)this.deployedAppThreadInfos.get(appName);

				int appStat = ad.applInfo.getExitStatusOrWait();
				Logger.debugMessage("!}!}!@}@}@}@}#}#}$#}$" + "Application: "+appName+"; exit status: "+appStat);				
				try
				{
					levelOutput.printlnToTlog("# Application: "+appName+"; exit status: "+appStat);					
				}
				catch (IOException ioe)
				{
					Logger.reportException(ioe);
				}
				
				// Any nonzero status among the level and its applications makes the result 1:
				// level 0 with applications 0 and 3 gives 1. A nonzero level status such as 5
				// stays 5 only when no applications are registered.
				stat = (appStat == 0 && stat == 0)? 0: 1;
			}
		}

		levelEnvTable.setEnv("TEST_STATUS", new Integer(stat) );				
	}


	/**
	 * Requires levelFunctionMap to be non-null; entries from fMap overwrite existing ones with the
	 * same name, and a null fMap changes nothing.
	 */
	protected void mergeFunctionMaps(HashMap fMap)
	{
		if (fMap == null)
			return;
			
		for (java.util.Iterator it = fMap.keySet().iterator();it.hasNext();)
		{
			String key = (String) it.next();
			levelFunctionMap.put(key, fMap.get(key));	
		}
	}

	/**
	 * Returns a new map each call, so callers can add entries without touching this level's map,
	 * though the command trees inside are the same objects.
	 */
	public HashMap getFunctionMap()
	{
		if (levelFunctionMap == null)
			return new HashMap();

		HashMap newMap = new HashMap();
		for (java.util.Iterator it = levelFunctionMap.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			newMap.put( key, levelFunctionMap.get(key) );
		}
		
		return newMap;
	}
	
	public abstract Object getLogDescription();

	/**
	 * Pair of static accessors for the shared work directory name set by the static initializer.
	 */
	public static String constructWorkDirName()
	{ return mainWorkDir; }
	public static void setWorkDir(String wdName)
	{ mainWorkDir = wdName; }
	
	/**
	 * Deletes levelWorkDirName on a new background thread and returns at once, so the directory
	 * may still exist when this method returns.
	 */
	public void workdirCleanUp()
	{
		Thread th = new Thread()
		{
			public void run()
			{
				try
				{ FileOps.deleteDir(levelWorkDirName); }
				catch(IOException ioe) 
				{
					ioe.printStackTrace();
					Logger.reportException(ioe);
				}
			}
		};
		
		th.start();
	}


	public void printComponentToTlog(LangComponent comp)
	{ printComponentToTlog(comp, null); }

	/**
	 * With mdName the first word is replaced: "killprs app1" with "dt_killprs" gives "dt_killprs
	 * app1", two spaces because the kept substring starts at the space. A null rendering prints
	 * nothing and tlog failures are ignored.
	 */
	public void printComponentToTlog(LangComponent comp, String mdName)
	{
		String str = comp.toString(levelEnvTable);
		
		if (str == null)
			return;

		if (mdName != null)
		{
			int pos = -1;
			if ((pos = str.indexOf(' ')) != -1)
			{	
				str = mdName + " " + str.substring(pos);
			}
			else 
			{
				str = mdName;
			}
		}
		
		try
		{
			levelOutput.printlnToTlog(str);					
		}
		catch(IOException ioe) {}
	}
	
	/**
	 * Joins tokens from startPos into a name until one contains '=', takes the text after that '='
	 * as the start of the value and appends all later tokens to it.
	 * {"TEST","name","=","foo","bar"} from 1 gives "name" and "foo bar" after trimming. The value
	 * defaults to "" when no '=' is found.
	 */
	protected String[] splitToPairEqual(String[] strArr, int startPos)
	{
		String[] ret = new String[2];
		ret[1] = "";
		int pos;
		int i = startPos;
		
		for (; i < strArr.length; i++)
		{
			if ((pos = strArr[i].indexOf('=')) == -1)
				ret[0] = (ret[0] == null
					? strArr[i]: ret[0] + " " + strArr[i]);
			else 
			{
				ret[0] = (ret[0] == null
					? strArr[i].substring(0, pos)
					: ret[0] + " " + strArr[i].substring(0, pos));
				// A token ending in '=' leaves the value empty so far, avoiding substring past the
				// end.
				if (pos+1 < strArr[i].length())
					ret[1] = strArr[i].substring(pos+1); 
	 				
				break;				
			}			
		}
		
		// the rest after the element holding '=' belongs to the value
		for (i++; i < strArr.length; i++)
		{
			ret[1] = (ret[1] == null? strArr[i]: ret[1] + " " + strArr[i]);
		}
		
		// Only spaces are trimmed, not tabs.
		ret[0] = trimString(ret[0]);
		ret[1] = trimString(ret[1]);
		return ret;
	}

	/**
	 * Splits at the first '='; without one the value stays null, and trimString passes null
	 * through.
	 */
	protected String[] splitToPairEqual(String str)
	{
		String[] ret = new String[2];
		int pos;
		if((pos = str.indexOf('=')) != -1)
		{
			ret[0] = str.substring(0, pos);
			ret[1] = str.substring(pos+1);
		}
		else
		{
			ret[0] = str.substring(0); 		
		}

		ret[0] = trimString(ret[0]);
		ret[1] = trimString(ret[1]);
		return ret;		
	}

	/**
	 * Strips leading and trailing spaces only; an all-space string returns "". The right-hand scan
	 * cannot run past the start because a non-space character exists at bPos.
	 */
	private String trimString(String str)
	{
		if (str == null)
			return null;
			
		int pos = 0;
		for (; pos < str.length() && str.charAt(pos) == ' '; pos++);
		if (pos == str.length())
			return "";
		int bPos = pos;
		for (pos = str.length(); str.charAt(pos-1) == ' '; pos--);
		return str.substring(bPos, pos);
	}
}
