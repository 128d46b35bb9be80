package tonga.util.objexec.interfaces;

import tonga.util.parser.lcomponent.LangComponent;

public interface ExecCallBackListener
{
	/**
	 * Command identifiers are compared as plain strings, so each value must stay distinct.
	 * ZKILL_FUNCTION_IDENT ends with an underscore, unlike the others, and INCLUDE_CFG_FILE_IDENT
	 * is a single dot.
	 */
	public static final String DEPLOY_APPLICATION_IDENT = "deploy";
	public static final String KILL_APPLICATION_PRS_IDENT = "killprs";
	public static final String EXIT_APPLICATION_IDENT = "exit";
	public static final String RETURN_APPLICATION_IDENT = "return";
	public static final String GET_APPLICATION_ENV = "getenv";
	public static final String WAIT_APPLICATION_STATUS = "wait";
	public static final String SAMEVM_MODE_IDENT = "svm";
	public static final String POST_STATUS_TO_APPLICATION = "post";
	public static final String SYNC_APPLICATION_IDENT = "sync";
	public static final String INTER_APPLICATION_IDENT = "interactive";
	public static final String EXPORT_VARIABLE_IDENT = "export";
	public static final String UNEXPORT_VARIABLE_IDENT = "unexport";
	public static final String UNSET_VARIABLE_IDENT = "unset";
	public static final String SET_TO_LOG_IDENT = "annotate";
	public static final String HARNESS_PWD = "pwd";
	public static final String HARNESS_CD = "cd";
	public static final String INCLUDE_CFG_FILE_IDENT = ".";
	public static final String SHUTDOWN_SVM_IDENT = "svmclose";
	public static final String TEST_LIST_INFO_IDENT = "tlinfo";
	public static final String SET_BINARY_FILE_EXT = "add_bin_ext";
	public static final String SHIFT_COMMAND = "shift";
	/**
	 * The trailing underscore is part of the value, so any comparison against this constant has to
	 * include it.
	 */
	public static final String ZKILL_FUNCTION_IDENT = "zkill_";
	public static final String SET_TO_SUITE_ENV = "setenv";
	
	
	/**
	 * Interface to be used when a specific object wants to be notifyed when Exec class 
	 * finishes execution of a specific Object and to perform specific operationg over its returned data.
	 * 
	 * @param obj Object to check if it should be treated differently
	 * 
	 * @param objId id of the object that can be used to identify the object in question.
	 */
	public long checkExecItem(LangComponent obj, int objId);
	
	
}
