package tonga.util.svm;
// SKELETON (to be replaced by the start work)
class ExecQueueItem {
    static ExecQueueItem[] initAndPrepareForExec(SVMExecRequest req, int n) throws Exception { return new ExecQueueItem[0]; }
}
