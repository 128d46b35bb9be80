package tonga.util.svm;

import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * One prepared call of a request: the static (or instance) method
 * <class>.<method>(PrintWriter out, PrintWriter err, <args>) with its argument objects.
 */
class ExecQueueItem {
	private Method method = null;
	private Object target = null;
	private Object[] args = null;

	/**
	 * Looks the method up by the argument classes. Failing that (the svm statement hands its
	 * arguments one by one), takes the (PrintWriter, PrintWriter, String[]) method of that name and
	 * packs the arguments into the String[].
	 */
	ExecQueueItem(SVMExecRequest req) throws Exception {
		Class cls = Class.forName(req.getClassName(), true, Thread.currentThread().getContextClassLoader());
		args = req.getArgsObjects();
		try {
			method = cls.getMethod(req.getMethodName(), req.getArgsClasses());
		} catch (NoSuchMethodException nsme) {
			method = cls.getMethod(req.getMethodName(),
					new Class[] {PrintWriter.class, PrintWriter.class, String[].class});
			String[] strArgs = new String[args.length - 2];
			for(int i = 2; i < args.length; i++) strArgs[i-2] = (String) args[i];
			args = new Object[] {args[0], args[1], strArgs};
		}
		if(!req.isStatic()) target = cls.newInstance();
	}

	static ExecQueueItem[] initAndPrepareForExec(SVMExecRequest req, int n) throws Exception {
		ExecQueueItem[] items = new ExecQueueItem[n];
		for(int i = 0; i < n; i++) items[i] = new ExecQueueItem(req);
		return items;
	}

	/**
	 * Runs the call and returns its result; both writers are closed afterwards, which sends their
	 * last data and the end marker.
	 */
	Object exec() throws Exception {
		try {
			return method.invoke(target, args);
		} finally {
			((PrintWriter) args[0]).close();
			((PrintWriter) args[1]).close();
		}
	}
}
