package tonga.util.parser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 *  Reads script text and hands EnvParser its items: single words (keywords,
 *  the first word of a statement) or the rest of a statement up to a given
 *  separator. Quotes, back quotes and backslashes are kept verbatim for
 *  ArgumentParser. A statement ends at a newline, or also at an unquoted ';'
 *  when not in Tonga mode. '#' after a blank or at an item start begins a
 *  comment up to the end of line. A backslash before a newline joins lines.
 */
class DataSuplier {

	private BufferedReader reader = null;
	private boolean tongaBehavior = false;
	// one char read ahead, -2 if none
	private int pushBack = -2;
	private boolean eof = false;
	// last char consumed, a comment starts at '#' only after a blank
	private int lastCh = '\n';

	DataSuplier( String fileName, boolean tongaBhv ) throws FileNotFoundException, EOFException {
		this( new File( fileName ), tongaBhv );
	}

	DataSuplier( File f, boolean tongaBhv ) throws FileNotFoundException, EOFException {
		this( new BufferedReader( new FileReader( f ) ), tongaBhv );
	}

	DataSuplier( File f, String enc, boolean tongaBhv )
		throws FileNotFoundException, UnsupportedEncodingException, EOFException {
		this( new BufferedReader( new InputStreamReader( new FileInputStream( f ), enc ) ), tongaBhv );
	}

	DataSuplier( BufferedReader br, boolean tongaBhv ) throws EOFException {
		reader = br;
		tongaBehavior = tongaBhv;
	}

	private int read() throws ParserException {
		if ( pushBack != -2 ) {
			int c = pushBack;
			pushBack = -2;
			return c;
		}
		if ( eof ) {
			return -1;
		}
		try {
			int c = reader.read();
			if ( c == '\r' ) {
				c = reader.read();
				if ( c != '\n' ) {
					pushBack = c;
					c = '\n';
				}
			}
			if ( c == -1 ) {
				eof = true;
				reader.close();
			}
			return c;
		}
		catch ( IOException ioe ) {
			throw new ParserException( "Cannot read script: " + ioe );
		}
	}

	private void unread( int c ) {
		pushBack = c;
	}

	private boolean isEndOfStatment( int c ) {
		return c == '\n' || c == -1 || ( !tongaBehavior && c == ';' );
	}

	private void skipComment() throws ParserException {
		int c;
		while ( ( c = read() ) != '\n' && c != -1 );
		unread( c );
	}

	/**
	 *  Appends a quoted text, the opening quote q already read and appended,
	 *  up to its closing quote (or the end of line, left for ArgumentParser
	 *  to report).
	 */
	private void readQuoted( int q, StringBuffer sb ) throws ParserException {
		int c;
		while ( ( c = read() ) != -1 && c != '\n' ) {
			sb.append( ( char )c );
			if ( c == q ) {
				return;
			}
			if ( c == '\\' && q == '"' ) {
				if ( ( c = read() ) == -1 || c == '\n' ) {
					break;
				}
				sb.append( ( char )c );
			}
		}
		unread( c );
	}

	/**
	 *  Gives the next item of the script.
	 *
	 *@param  sep       the char that ends the item besides the end of statement
	 *      (and a blank in word mode)
	 *@param  wordMode  <code>true</code> for one word, skipping empty
	 *      statements and comments before it; <code>false</code> for the text
	 *      up to sep or the end of line
	 *@return           the item, its separator is '\n' when the statement ended
	 *@exception  EOFException  if no item is left
	 */
	ReturnStruct getNextItem( char sep, boolean wordMode ) throws EOFException, ParserException {
		StringBuffer sb = new StringBuffer();
		int c;
		// skip blanks, and in word mode also empty statements and comments
		while ( ( c = read() ) == ' ' || c == '\t' || ( c == '#' && isBlank( lastCh ) )
				|| ( wordMode && c != -1 && isEndOfStatment( c ) ) ) {
			lastCh = c;
			if ( c == '#' ) {
				skipComment();
			}
		}
		// "NAME=" at the very end is still a statement
		if ( ( c == -1 ) && ( wordMode || lastCh != '=' ) ) {
			throw new EOFException( "End of script" );
		}
		for ( ; ; c = read() ) {
			if ( c == '#' && isBlank( lastCh ) ) {
				skipComment();
				continue;
			}
			if ( wordMode && ( c == ' ' || c == '\t' ) ) {
				// a word followed by blanks (and a comment) only ends the statement
				while ( ( c = read() ) == ' ' || c == '\t' );
				if ( c == '#' ) {
					skipComment();
					c = read();
				}
				if ( !isEndOfStatment( c ) ) {
					unread( c );
					c = ' ';
				}
			}
			if ( isEndOfStatment( c ) ) {
				lastCh = '\n';
				return new ReturnStruct( sb, '\n' );
			}
			lastCh = c;
			if ( c == sep || c == ' ' && wordMode ) {
				return new ReturnStruct( sb, ( char )c );
			}
			sb.append( ( char )c );
			if ( c == '\\' ) {
				if ( ( c = read() ) == '\n' ) {
					// line continuation
					sb.setLength( sb.length() - 1 );
				}
				else if ( c != -1 ) {
					sb.append( ( char )c );
				}
				lastCh = 'x';
			}
			else if ( c == '"' || c == '\'' || c == '`' ) {
				readQuoted( c, sb );
			}
		}
	}

	private boolean isBlank( int c ) {
		return c == ' ' || c == '\t' || c == '\n' || ( !tongaBehavior && c == ';' );
	}
}
