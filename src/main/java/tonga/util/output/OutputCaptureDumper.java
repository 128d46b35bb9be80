package tonga.util.output;

import java.io.IOException;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.tsync.ThreadsSync;

/**
 * Collects characters of the selected data types and splits them into strings at spaces and line
 * ends.
 */
public class OutputCaptureDumper implements OutputDataBufferDumper{
	protected int dataType;
	protected Vector byteArrBuffer;
	protected boolean unixOs;
	protected boolean closed;
	protected int numWriters;
	public OutputCaptureDumper(String type){
		dataType = 1;
		byteArrBuffer = null;
		unixOs = true;
		closed = false;
		numWriters = 0;
		//true only for 'unix'
		unixOs = type.equals("unix");
	}
	
	public OutputCaptureDumper(String type, int dataType){
		this(type);
		this.dataType = dataType;
		// numWriters starts as the dataType mask, and each end marker reduces it until it reaches
		// zero.
		numWriters = dataType;
	}
	
	/**
	 * Captures output data and saves as vector of Strings.
	 */
	public int writeBytesFromBuffer(DataArray da) throws IOException {
		synchronized(this){
			// Only data whose type shares a bit with dataType is taken.
			if((da.getDataType()&dataType) > 0){
				int itemNum = da.getItemNumber();
				if(itemNum == -1){
					numWriters = adjastWriterNum(numWriters);
					if(numWriters == 0){
						close();
						return -1;
					}
					else{
						return 0;
					}
				}
				// The data is treated as char[], and the item number is the char count from offset
				// 0.
				splitToString((char[])da.getDataArray(), 0, itemNum);
			}
			return 0;
		}
	}
	
	public void close() throws IOException {
		synchronized(this){
			closed = true;
			ThreadsSync.deleteThreadInfo(this);
		}
	}
	
	public void setExecThreadWait(){
		synchronized(this){
			if(!closed){
				// Waits only while not closed. close() deletes this object's thread info.
				ThreadsSync.startWaiting(this);
			}
		}
	}
	
	public String[] getStringArr(){
		if(byteArrBuffer == null){
			return new String[0];
		}
		String[] strArr = new String[byteArrBuffer.size()];
		for(int i = 0; i < byteArrBuffer.size(); i++){
			strArr[i] = ((StringBuffer)byteArrBuffer.get(i)).toString();
			Logger.debugMessage("String "+i+" : "+strArr[i]);
		}
		return strArr;
	}	
	/**
	 * Splits array of char to array of Strings
	 * @param arr
	 * @param offset
	 * @param length
	 */
	protected void splitToString(char[] arr, int offset, int length){
		if (arr == null || length == 0 || offset+length > arr.length){
			return;
		}
		if(byteArrBuffer == null){
			byteArrBuffer = new Vector();
			byteArrBuffer.add(new StringBuffer());
		}
		//first we need complete buffer from previos filling
		StringBuffer lastBuff = null;
		
		int counter = offset;
		while(counter < offset+length){
			// Each separator starts a new string, so repeated separators give empty strings: "a
			// b" gives "a", "", "b". Text split across calls continues the last string.
			lastBuff = (StringBuffer)byteArrBuffer.get(byteArrBuffer.size()-1);
			boolean continueFor = true;
			while(counter < offset+length && continueFor){
				switch(arr[counter]){
				//free space and line feed finish this buffers missions :)
				case ' ': {
					byteArrBuffer.add(new StringBuffer());
					continueFor = false;
				}
					break;
				//win platform end of line symbol
				case '\r': {
					//the following to steps simulate this new line: read two next symbols.
					if(counter+1 < offset+length && arr[counter+1] == '\n'){
						byteArrBuffer.add(new StringBuffer());
						continueFor = false;
						counter++;
					}
					else{
						lastBuff.append(arr[counter]);
					}
				}
					break;
				//unix platform eof symbol
				case '\n': {
					byteArrBuffer.add(new StringBuffer());
					continueFor = false;
				}
					break;
				//all other symbols
				default: {
					lastBuff.append(arr[counter]);
				}
				}
				counter++;
			}			
		}
	}
	
	/**
	 * Drops the lowest set bit and shifts the rest down. It reaches zero after as many calls as
	 * the mask has set bits, e.g. 6 gives 1, then 0.
	 */
	protected int adjastWriterNum(int num){
		if (num == 0) {
			return num;
		}
		while((num&1) != 1){
			num = num>>1;
		}
		return (num>>1);
	}
}
