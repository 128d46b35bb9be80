package tonga.util.output.interfaces;

import java.io.IOException;

/**
 * A buffer of output data with its type and owner, handed to dumpers.
 */
public interface DataArray
{
    int getItemNumber();

    long getObjectId();

    long getObjectOwnerId();

    int dumpData(OutputDataBufferDumper mover) throws IOException;

    int getDataType() throws IOException;

    Object getDataArray() throws IOException;
}
