package tonga.util.svm.interfaces;

/**
 * Is told of the events of the separate VM's side (2: the connection closed).
 */
public interface SVMEventReciever
{
    void eventRecieved (int event);
}
