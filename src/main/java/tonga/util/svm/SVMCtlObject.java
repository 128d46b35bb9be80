package tonga.util.svm;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * Control message between the harness and the separate VM: a status (2: close) and its source
 * (1: the harness side, 2: the external side closes and is destroyed, 3: the external side
 * closes and keeps its process).
 */
public class SVMCtlObject implements Serializable
{
    int svmStatus = 0;
    int svmSource = 0;

    public SVMCtlObject ()
    {}

    public SVMCtlObject (int status, int source)
    {
        svmStatus = status;
        svmSource = source;
    }

    public SVMCtlObject (int status)
    {
        this (status, 0);
    }

    public int getStatus ()
    {
        return svmStatus;
    }

    public int getSource ()
    {
        return svmSource;
    }

    public void writeObject (ObjectOutputStream oos) throws IOException
    {
        oos.writeInt (svmStatus);
        oos.writeInt (svmSource);
    }

    public void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        svmStatus = ois.readInt ();
        svmSource = ois.readInt ();
    }
}
