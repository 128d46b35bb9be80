package tonga.util.output.interfaces;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer of output data that may separate it (by type, markers) before it passes it on.
 */
public interface OutputStreamDataSeparator
{
    void writeBytes(char[] buff, int offset, int length) throws IOException;

    void writeString(String str) throws IOException;

    void setStream(Writer wr);

    void close() throws IOException;
}
