package tonga.util.parser;

/*
 This class represents EnvParser return type from <code> getNextItem() </code> call.
 The <code> getNextItem() </code> allows to get a sequence of argument from a buffer
 enclosed by correct terminating pattern (whitespace, colon, etc.)
 */

class ReturnStruct {
	public StringBuffer buffer = null;
	/**
	 * '\0' means that no separator was recorded.
	 */
	public char separator = '\0';

/**
  * Constructs a ReturnStruct object
  */

public ReturnStruct ( StringBuffer _buffer, char _separator ) {
  buffer = _buffer;
  separator =  _separator;
}

/** Returns a string representation of this ReturnStruct object.
  * @return a string representation of this ReturnStruct object
  */
public String toString () {
  // The separator is appended as its character, so an item ended by ';' prints with ';'
  // appended; this text appears in syntax error messages.
  return String.valueOf( buffer ) + separator;
}
}
