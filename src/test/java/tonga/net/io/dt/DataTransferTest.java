package tonga.net.io.dt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The Java half of the agent and svm link reads the harness's own types and refuses others. */
class DataTransferTest {
    @Test
    void javaObjectsOfOtherTypesAreRefused() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataTransfer out = new DataTransfer(null, wire);
        Vector v = new Vector();
        v.add("x");
        v.add(new String[] {"y"});
        out.writeObject(v);
        out.writeObject(new File("f"));
        DataTransfer in = new DataTransfer(new ByteArrayInputStream(wire.toByteArray()), null);
        assertEquals("x", ((Vector) in.readObject()).get(0));
        assertThrows(InvalidClassException.class, in::readObject);
    }
}
