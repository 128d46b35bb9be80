package tonga.util.svm;
// SKELETON (to be replaced by the start work)
class ExecThread extends Thread {
    SVMExecStatus status;
    ExecThread(SVMExecRequest req) throws Exception { }
}
