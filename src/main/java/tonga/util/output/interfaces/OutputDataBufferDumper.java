package tonga.util.output.interfaces;

import java.io.IOException;

/**
 * Takes the data of a DataArray (command output) and writes it on.
 */
public interface OutputDataBufferDumper
{
    int writeBytesFromBuffer(DataArray da) throws IOException;
}
