package tonga.external.appsync;

/**
 * The class is the input bufer imlemented for input operations
 * synchronizing in separate threads.
 */
class InputBuffer {

    private char[] buff = null;
    private int lastCharRead = -1;
    private int lastCharWrite = -1;

    public InputBuffer() {
        // Capacity is fixed at 10 characters. Both positions only grow, so a buffer is filled once
        // and read once. When it is full, putChars returns 0 and the caller must start a new
        // buffer.
        buff = new char[10];
        lastCharRead = 0;
        lastCharWrite = 0;
    }

    /**
     * Gets all posible cjaracter from the buffer to output buffer.
     *
     * @param _buff the output buffer for reading from local buffer.
     * @param offset the offset of the char buffer.
     * @param length the length of the char buffer.
     * @return the number of bytes read.
     */
    public int getChars(char[] _buff, int offset, int length) {
        int i = 0;
        // Returns 0 once every written character has been read, and SyncInputStream then treats
        // the buffer as used up.
        for (i = 0; ((i + lastCharRead < lastCharWrite) && (i < length)); i++) {
            _buff[i + offset] = buff[i + lastCharRead];
        }
        lastCharRead += i;
        return i;
    }
    
    /**
     * Fills local buffer by any number of characters (not more than length)
     * from the input buffer.
     *
     * @param _buff the input buffer for writing into local buffer.
     * @param offset the offset of the char buffer.
     * @param length the number of characters to be written.
     * @return the number of characters written.
     */
    public int putChars(char[] _buff, int offset, int length) {
        int i = 0;
        for (i = 0; ((i + lastCharWrite < buff.length) && (i < length)); i++) {
            buff[i + lastCharWrite] = _buff[i + offset];
        }
        lastCharWrite += i;
        return i;
    }

}
