package tonga.util.output.interfaces;

import java.io.IOException;
import java.util.HashMap;

import tonga.util.output.OutputConnectionThread;

/**
 * Output of one level (LocalOutput, ServerOutput, ClientOutput): its files and streams, and the
 * dumpers and connection threads that bring command output into them.
 */
public interface Output
{
    void updateTlogWithOutput() throws Exception;

    OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType) throws IOException;

    OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag) throws IOException;

    OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag, Object extObj) throws IOException;

    void addOutputDumper(OutputDataBufferDumper odbd, long id) throws Exception;

    void waitUntilAllDDClosed() throws Exception;

    void addStream(String stName) throws IOException;

    void addStreamAbsPath(String stName) throws IOException;

    void closeStream(String stName) throws IOException;

    tonga.util.output.FileOutputStream getStream(String stName) throws IOException;

    void printlnToOutput(String text) throws IOException;

    void printlnToError(String text) throws IOException;

    void printlnToTlog(String text) throws IOException;

    void printlnToLog(String text) throws IOException;

    void printlnToStream(String stName, String text) throws IOException;

    void printToStream(String stName, String text) throws IOException;

    void flushErr() throws IOException;

    void close();

    void close(HashMap varMap);

    long getChannelId() throws Exception;
}
