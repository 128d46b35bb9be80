package tonga.util.svm.interfaces;

/**
 * Is offered each object that comes back from the separate VM; returns 1 when it took it.
 */
public interface SVMRespondListener
{
    int processObject (Object obj) throws Exception;
}
