package tonga.util.parser;
// SKELETON (to be replaced by the parser work)
import java.io.*;
class DataSuplier {
    DataSuplier(String fileName, boolean tongaBhv) throws FileNotFoundException, EOFException { }
    DataSuplier(File f, boolean tongaBhv) throws FileNotFoundException, EOFException { }
    DataSuplier(File f, String enc, boolean tongaBhv) throws FileNotFoundException, UnsupportedEncodingException, EOFException { }
    DataSuplier(BufferedReader br, boolean tongaBhv) throws EOFException { }
    ReturnStruct getNextItem(char sep, boolean wordMode) throws EOFException { throw new EOFException(); }
}
