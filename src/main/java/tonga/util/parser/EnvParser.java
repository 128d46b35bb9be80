package tonga.util.parser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.parser.ltree.TestListTreeStorage;
import tonga.util.parser.util.VarNameGenerator;


/**
 *  EnvParser is class representing simple parsing and execution of shell like
 *  script.<br>
 *  <br>
 *  Syntax of script:<br>
 *  if-list=<execute command list><br>
 *  condition=if-list { if-list}<br>
 *  condition=["if" "if" if-list "; then" if-list [ "else" if-list] " fi"]<br>
 *  <br>
 *  for-list= 'for' VAR 'in' ( VAR | *<wildcard> | item.. ) ";" 'do'
 *  if-list;'done'<br>
 *  for statment pattern - for example "a in b where c = d" - is treated as for
 *  a in b and if c = d { do something }<br>
 *  <br>
 *  while-list= 'while' if-list ";" 'do'<br>
 *  if-list 'done'<br>
 */
public class EnvParser {

	/**
	 * Indexes into langWordTable and langHashTable, so the order must match that table;
	 * FUNCTION_END is the index of "}".
	 */
	public final static int IF_BEGIN = 0;
	public final static int IF_THEN = 1;
	public final static int IF_ELSE = 2;
	public final static int IF_END = 3;
	public final static int FOR_BEGIN = 4;
	public final static int FOR_IN = 5;
	public final static int WHILE_BEGIN = 6;
	public final static int LOOP_DO = 7;
	public final static int LOOP_END = 8;
	public final static int FUNCTION_END = 9;
	//NONE_STATMENT 0, IF_STATMENT 1 FOR_STATMENT 2 and WHILE_STATMENT 3
	public final static int NONE_STATMENT = 0;
	public final static int IF_STATMENT = 1;
	public final static int FOR_STATMENT = 2;
	public final static int WHILE_STATMENT = 3;
	public final static int FUNCTION_STATMENT = 4;

	public final static String AST_SUB = "(ASTERISK_SUBST)";
	public final static int AST_SUB_LEN = AST_SUB.length();
	//Input stream supplier

	private DataSuplier dtSupl = null;
	//Keyword hashtable
	private static String[] langWordTable =
			{"if", "then", "else", "fi", "for", "in", "while", "do", "done", "}"};
	/**
	 * Keywords are recognised by equal getHash values, not by string equality, so any item with a
	 * keyword's hash counts as that keyword.
	 */
	private static long[] langHashTable = null;
	private CommandTreeStorage cts = null;
	private ArgumentParser argParser = null;
	private boolean tongaBehavior = false;
	private HashMap functionMap = new HashMap();


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  _fileName               a String object representing parsed script
	 *      name
	 *@exception  FileNotFoundException  if the file was not found
	 */
	public EnvParser( String _fileName ) throws FileNotFoundException {
		this( _fileName, false );
	}


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  _fileName               a String object representing parsed script
	 *      name
	 *@param  tongaBhv                <code> true </code> on passed file contain
	 *      Tonga like data, <code> false </code> otherwise.
	 *@exception  FileNotFoundException  if the file was not found
	 */
	public EnvParser( String _fileName, boolean tongaBhv ) throws FileNotFoundException {
		tongaBehavior = tongaBhv;
		makeLangHashtable();
		try {
			dtSupl = new DataSuplier( _fileName, tongaBhv );
		}
		catch ( EOFException eofe ) {
			Logger.reportException( eofe );
		}
		argParser = new ArgumentParser( tongaBhv );
	}


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  dataFile                a File object representing parsed script
	 *@exception  FileNotFoundException  if the file was not found
	 */
	public EnvParser( File dataFile ) throws FileNotFoundException {
		this( dataFile, null, false );
	}


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  dataFile                a File object representing parsed script
	 * @param enc                    a String object represents file encoding
	 *@exception  FileNotFoundException  if the file was not found
	 */
	public EnvParser( File dataFile, String enc ) throws FileNotFoundException {
		this( dataFile, enc, false );
	}


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  dataFile                a File object representing parsed script
	 *@param  tongaBhv                <code> true </code> on passed file contain
	 *      Tonga like data, <code> false </code> otherwise.
	 *@exception  FileNotFoundException  if the file was not found
	 */
	public EnvParser( File dataFile, boolean tongaBhv ) throws FileNotFoundException {
		this( dataFile, null, tongaBhv );
	}


	/**
	 *  Constructor for the EnvParser object, if Parser runs in embedded mode on
	 *  previous BufferedReader
	 *
	 *@param  br         Previous data reader
	 *@exception  EOFException  Exception raised if there is no data to be read out of
	 *      BufferedReader
	 */
	public EnvParser( BufferedReader br ) throws EOFException {
		makeLangHashtable();
		dtSupl = new DataSuplier( br, false );
		argParser = new ArgumentParser();
	}

	public EnvParser( File dataFile, String enc, boolean tongaBhv ) throws FileNotFoundException {
		tongaBehavior = tongaBhv;
		makeLangHashtable();
		try {
			if ( enc == null || enc.length() <= 0 ) {
				dtSupl = new DataSuplier( dataFile, tongaBhv );
			}
			else {
				try {
					dtSupl = new DataSuplier( dataFile, enc, tongaBhv );
				}
				catch ( UnsupportedEncodingException uee ) {
					Logger.reportException( uee );
					dtSupl = new DataSuplier( dataFile, tongaBhv );
				}
			}
		}
		catch ( EOFException eofe ) {
			Logger.reportException( eofe );
		}
		argParser = new ArgumentParser( tongaBhv );
	}


	/**
	 *  Constructs an EnvParser object
	 *
	 *@param  bufferedReader  a BufferedReader object representing input, which
	 *      will be parsed
	 *@param  tongaBhv        <code> true </code> on passed file contain Tonga
	 *      like data, <code> false </code> otherwise.
	 */
	public EnvParser( BufferedReader bufferedReader, boolean tongaBhv ) {
		tongaBehavior = tongaBhv;
		makeLangHashtable();
		try {
			dtSupl = new DataSuplier( bufferedReader, tongaBhv );
		}
		catch ( EOFException eofe ) {
			Logger.reportException( eofe );
		}
		argParser = new ArgumentParser( tongaBhv );
	}


	/**
	 *  Create binary representation of input file.
	 *
	 *@param  _storageType            an int value selecting the kind of tree
	 *      storage which will be created
	 *@return                         binary representation of input file
	 *@exception  ParserException     if input file content was read out the
	 *      expected way
	 */
	public CommandTreeStorage parseIt( int _storageType ) throws ParserException {
		// FUNCTION_STATMENT selects suite storage, and the literals 6 and 3 select the other
		// kinds; any other value is passed on as the CommandTreeStorage type.
		if ( _storageType == FUNCTION_STATMENT ) {
			cts = new SuiteCommandTreeStorage();
		}
		else if ( _storageType == 6 ) {
			cts = new AppCommandTreeStorage();
		}
		else if ( _storageType == 3 ) {
			cts = new TestListTreeStorage();
		}
		else {
			cts = new CommandTreeStorage( _storageType );
		}

		// Only this storage type restarts VarNameGenerator at 10000.
		if ( _storageType == FOR_STATMENT ) {
			//Init generator nextValue TO 10000
			VarNameGenerator.initGenerator( 10000 );
		}
		int state = 0;
		// State 0 is NONE_STATMENT, so end of file ends the parse normally and a closing keyword
		// at top level is a syntax error.
		parseIt( cts, state );

		if ( _storageType == 6 ) {
			( ( AppCommandTreeStorage )cts ).getAppParametrs();
		}

		printOutTree( this, cts );
		return cts;
	}


	/**
	 *  Create binary representation of input file.
	 *
	 *@param  masterComp              a CommandTreeStorage object represents upper
	 *      level of binary structure
	 *@param  statmentType            an int value representing last token within
	 *      input file - parser trys to treat it as end of current block (if,
	 *      for, while etc.)
	 *@return                         the item which closed the current block, or
	 *      <code>null</code> at the end of input
	 *@exception  ParserException     if input file content was read out the
	 *      expected way
	 */
	public ReturnStruct parseIt( LangComponentList masterComp, int statmentType ) throws ParserException {
		ReturnStruct operSb = null;
		try {
			if ( dtSupl == null ) {
				throw new EOFException();
			}
			while ( ( operSb = dtSupl.getNextItem( '=', true ) ) != null ) {
				Logger.debugMessage( "Ret stat: " + operSb.buffer.toString() );
				switch ( isLangComponent( operSb.buffer ) ) {
					case IF_BEGIN:
						parseIf( masterComp );
						break;
					case FOR_BEGIN:
						parseFor( masterComp );
						break;
					case WHILE_BEGIN:
						parseWhile( masterComp );
						break;
					// parseIf passes IF_ELSE (2) for the else branch, which equals FOR_STATMENT,
					// so that branch is accepted here and closed by "fi".
					case IF_ELSE:
					case IF_END:
						if ( ( statmentType == IF_STATMENT ) || ( statmentType == FOR_STATMENT ) ) {
							return operSb;
						}
						else {
							//Error
							throw new ParserException( "syntax error near unexpected token `" +
									operSb.buffer + "'" );
						}
					case LOOP_END:
						if ( ( statmentType == WHILE_STATMENT ) || ( statmentType == FOR_STATMENT ) ) {
							return operSb;
						}
						else {
							//Error
							throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
						}
					case FUNCTION_END:
						if ( statmentType == FUNCTION_STATMENT ) {
							return operSb;
						}
						else {
							//Error
							throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
						}

					default:
						// If the item stopped at '=' or another separator before the line end, the
						// rest of the command up to ';' (or up to newline in Tonga mode) is
						// appended after the consumed separator, rebuilding the full command text.
						if ( operSb.separator != '\n' ) { //The item continues up to the end of the command
							ReturnStruct operSbArg = dtSupl.getNextItem( ( tongaBehavior ? '\n' : ';' ), false );
							operSb.buffer.append( operSb.separator );
							operSb.buffer.append( operSbArg.buffer.toString() );
						}
						String fname = null;
						// Function headers are recognised only outside a function body; inside
						// one, a header is parsed as an ordinary command.
						if ( ( statmentType != FUNCTION_STATMENT ) && ( ( fname = isFunctionDeclaration( operSb ) ) != null ) ) {
							parseFunction( operSb, fname );
						}
						else {
							parseCmdAssignment( operSb, masterComp );
						}
				}
			}
		}
		catch ( EOFException eofe ) {
			// End of file is normal only at top level; inside a block it means the closing keyword
			// is missing.
			if ( statmentType == NONE_STATMENT ) {
				return null;
			}
			else {
				throw new ParserException( "Unexpected end of file" );
			}
		}
		return null;
	}


	/**
	 *  Method deals with if themself (and most complex) language component. If
	 *  block is realized by inserting new LangComponentList within
	 *  CommandTreeStorage one.
	 *
	 *@param  masterComp           list which will accept the if statment
	 *@exception  ParserException  if the statment is malformed
	 */
	private void parseIf( LangComponentList masterComp ) throws ParserException {
		try {
			// The condition is everything up to ';', and the next item must be "then".
			ReturnStruct operSb = dtSupl.getNextItem( ';', false );
			IfStatment statment = new IfStatment();
			parseLogStatment( statment, operSb.buffer );

			operSb = dtSupl.getNextItem( ';', true );
			if ( getHash( operSb.buffer ) != langHashTable[IF_THEN] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}

			// The then-branch returns the item that closed it, either "else" or "fi".
			operSb = parseIt( statment.getList( true ), IF_STATMENT );
			//We have if-then-else-fi statment?
			if ( getHash( operSb.buffer ) == langHashTable[IF_ELSE] ) {
				operSb = parseIt( statment.getList( false ), IF_ELSE );
			}
			if ( getHash( operSb.buffer ) != langHashTable[IF_END] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}

			masterComp.addNext( statment );
		}
		catch ( EOFException eofe ) {
			throw new ParserException( "Unexpected end of file while in `if' statment" );
		}
	}


	/**
	 *  Method deals with statment dependeding which is placed between if or
	 *  while statment (if is common use, while is some less common (useable
	 *  mainly in servers while true ; do something; done).<br>
	 *
	 *
	 *@param  statment             IfStatment or LoopStatment container
	 *@param  condition            String object, which represents source of
	 *      condition (done by true for while and whole if statment for if and
	 *      for
	 *@exception  ParserException  if the condition cannot be parsed
	 */
	private void parseLogStatment( LangComponent statment, StringBuffer condition ) throws ParserException {
		RecurResult rr = argParser.parseCondition( condition.toString(), false );
		statment.addCondition( rr.comp );
		statment.setRefVar( rr.varName );
	}


	/**
	 *  Realization of for-list statment
	 *
	 *@param  masterComp           CommandTreeStorage which will accept statment
	 *      set
	 *@exception  ParserException  ParserException if there is expected token
	 *      structure
	 */
	private void parseFor( LangComponentList masterComp ) throws ParserException {
		try {
			LoopStatment statment = new LoopStatment( true );
			// Expects "for VAR in LIST; do", with VAR and "in" each ended by a space.
			ReturnStruct operSb = dtSupl.getNextItem( ' ', false );
			statment.setEnvVarName( operSb.buffer.toString() );

			operSb = dtSupl.getNextItem( ' ', false );
			if ( getHash( operSb.buffer ) != langHashTable[FOR_IN] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}

			operSb = dtSupl.getNextItem( ';', false );
			parseLoopListStatment( operSb.buffer, statment );

			operSb = dtSupl.getNextItem( ';', true );
			if ( getHash( operSb.buffer ) != langHashTable[LOOP_DO] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}

			operSb = parseIt( statment.getList(), FOR_STATMENT );

			if ( getHash( operSb.buffer ) != langHashTable[LOOP_END] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}
			masterComp.addNext( statment );
		}
		catch ( EOFException eofe ) {
			throw new ParserException( "Unexpected end of file while in `if' statment" );
		}
	}


	/**
	 *  This method parse for-list condition.<br>
	 *  Multiple conditions and execute commands should be placed in loop body.
	 *
	 *@param  listGen              StringBuffer object with listPattern
	 *@param  statment             current LoopStatment for-list reference
	 *@exception  ParserException  Exception linked to syntax error
	 */
	private void parseLoopListStatment( StringBuffer listGen, LoopStatment statment ) throws ParserException {
		// true selects the for-list form; parseLogStatment passes false for if and while
		// conditions.
		RecurResult rr = argParser.parseCondition( listGen.toString(), true );
		statment.addCondition( rr.comp );
		statment.setRefVar( rr.varName );
	}


	/**
	 *  Subroutine responsible for while-list execution.<br>
	 *  Condition within while-list is unboundable.
	 *
	 *@param  masterComp           LangComponentList binary storage
	 *@exception  ParserException  Parser Exception is resulting from unexpected
	 *      end of file
	 */
	private void parseWhile( LangComponentList masterComp ) throws ParserException {
		try {
			// false marks a while loop; parseFor builds with true.
			LoopStatment statment = new LoopStatment( false );
			ReturnStruct operSb = dtSupl.getNextItem( ';', false );
			parseLogStatment( statment, operSb.buffer );

			operSb = dtSupl.getNextItem( ';', true );
			if ( getHash( operSb.buffer ) != langHashTable[LOOP_DO] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}
			operSb = parseIt( statment.getList(), WHILE_STATMENT );
			if ( getHash( operSb.buffer ) != langHashTable[LOOP_END] ) {
				throw new ParserException( "syntax error near unexpected token `" + operSb.buffer + "'" );
			}
			masterComp.addNext( statment );
		}
		catch ( EOFException eofe ) {
			throw new ParserException( "Unexpected end of file while in `if' statment" );
		}
	}


	/**
	 *  Determines if the item is a function declaration of the form
	 *  <code>name(){ ...</code>. If so, the declaration header is removed
	 *  from the item buffer.
	 *
	 * @param  rs                       item which could contain a function
	 *      declaration
	 * @return                          function name, or <code>null</code> if
	 *      the item is no function declaration
	 * @exception  ParserException      on parse error
	 */
	private String isFunctionDeclaration( ReturnStruct rs ) throws ParserException {
		// Works on a copy, so the spaces removed while scanning change rs.buffer only when a
		// header is confirmed.
		StringBuffer strBuff = new StringBuffer( rs.buffer.toString() );
		Logger.debugMessage( "Have string to check: " + strBuff );
		int num = strBuff.length();
		if ( num < 3 ) {
			return null;
		}
		int pos = 0;
		// The name is the leading run of letters, digits and '_'; an item starting with any other
		// char is no declaration.
		for ( ; ( pos < num ) && ( Character.isLetterOrDigit( strBuff.charAt( pos ) ) || strBuff.charAt( pos ) == '_' ); pos++ );
		int nameEndPos = pos;
		if ( pos < 1 ) {
			return null;
		}
		String name = strBuff.substring( 0, pos );
		Logger.debugMessage( "Have name: " + name );
		// Spaces after the name are dropped up to the first '{', so "f ( ) {" reduces to "f(){".
		while ( pos < num ) {
			if ( strBuff.charAt( pos ) == ' ' ) {
				strBuff.deleteCharAt( pos );
				num--;
			}
			else if ( strBuff.charAt( pos ) == '{' ) {
				pos++;
				break;
			}
			else {
				pos++;
			}
		}
		Logger.debugMessage( "Suffix: " + strBuff.substring( nameEndPos, pos ) );
		// Only the exact suffix "(){" after the name counts; "f(x){" does not.
		if ( ( pos > ( nameEndPos + 1 ) ) && strBuff.substring( nameEndPos, pos ).equals( "(){" ) ) {
			// Removes everything through the first '{' after the name, plus leading spaces,
			// leaving only the start of the body.
			rs.buffer = rs.buffer.delete( 0, rs.buffer.indexOf( "{", nameEndPos ) + 1 );
			while ( ( rs.buffer.length() > 0 ) && ( rs.buffer.charAt( 0 ) == ' ' ) ) {
				rs.buffer.deleteCharAt( 0 );
			}
			return name;
		}
		return null;
	}


	/**
	 *  This method parse function declaration. Function is parsed in its own
	 *  CommandTreeStorage, which is accepted as outgoing list.
	 *
	 * @param  rs                    Argument Struct
	 * @param  fname                 Function Name
	 * @exception  ParserException   if the function body cannot be parsed
	 */

	private void parseFunction( ReturnStruct rs, String fname ) throws ParserException {
		Logger.debugMessage( "Function Item to PARSE: " + rs.buffer.toString() );
		// Each function gets its own storage of type 7. It is registered before its body is
		// parsed, and a later declaration with the same name replaces it.
		CommandTreeStorage cts = new CommandTreeStorage( 7 );
		functionMap.put( fname, cts );
		// Text following '{' on the header line becomes the first commands; the body then runs
		// until "}" (FUNCTION_END).
		cts.addNextAll( argParser.parseArgument( rs.buffer.toString() ) );
		parseIt( cts, FUNCTION_STATMENT );
	}

	/**
	 *  This method consume single shell command item (i.e. command or
	 *  assignment) and place it into correct CommandTreeStorage block.
	 *
	 *@param  rs                   ReturnStruct return value of getNextItem call
	 *@param  masterComp           CommandTreeStorage storage responsible for
	 *      current structure editing
	 *@exception  ParserException  Parser Exception will be raised if command is
	 *      badly formated
	 */
	private void parseCmdAssignment( ReturnStruct rs, LangComponentList masterComp ) throws ParserException {
		Logger.debugMessage( "Item to PARSE: " + rs.buffer.toString() );
		masterComp.addNextAll( argParser.parseArgument( rs.buffer.toString() ) );
	}


	/**
	 *  checks input String against Language component table
	 *
	 *@param  strBuff  StringBuffer object representing current Parsed item
	 *@return          an int value representing presence on element within
	 *      table.
	 */
	private static int isLangComponent( StringBuffer strBuff ) {
		// Returns the keyword index, which matches the IF_BEGIN to FUNCTION_END constants, or -1
		// for a non-keyword.
		long buffHash = getHash( strBuff );
		for ( int pos = 0; pos < langHashTable.length; pos++ ) {
			if ( langHashTable[pos] == buffHash ) {
				return pos;
			}
		}
		return -1;
	}


	/**
	 *  Lazy initialisation of langHashTable.
	 */
	private static void makeLangHashtable() {
		// Built once per class; later constructors reuse the table.
		if ( langHashTable != null ) {
			return;
		}
		langHashTable = new long[langWordTable.length];
		for ( int i = 0; i < langWordTable.length; i++ ) {
			langHashTable[i] = getHash( new StringBuffer( langWordTable[i] ) );
		}
	}


	/**
	 *  a static function which computes StringBuffer hash
	 *
	 *@param  text  StringBuffer object representing the data which will be
	 *      hashed
	 *@return       a long value representing data hash code
	 */
	private static long getHash( StringBuffer text ) {
		long res = 0;
		int offset;
		if ( text == null ) {
			return -1L;
		}
		int length = text.length();
		for ( int pos = 0; pos < length; pos++ ) {
			// The char is cut to a signed byte, then shifted by 32 and squared. For example, "if"
			// gives 73*73*10 + 2 = 53292 and 70*70*11 + 1 = 53901, totalling 107193. An empty
			// buffer gives 0 and null gives -1.
			offset = ( ( byte )text.charAt( pos ) ) - 32;
			res += offset * offset * ( pos + 10 ) + ( length - pos );
		}
		return res;
	}


	/**
	 *  Method which parse shell arguments to the LangComponent(needed to be
	 *  added to one) and returns actual pushed LangComponent
	 *
	 *@param  args                    String object with shell arguments
	 *@param  initComp                LangComponent for parsing
	 *@return                         LangComponent representing parsed arguments
	 *@exception  ParserException     exception when try to create hierarchies
	 *      from primitive data.
	 */
	public static LangComponent parseArguments( String args, LangComponent initComp ) throws ParserException {
		ArgumentParser argParser = new ArgumentParser();
		return argParser.parseArgument( args, initComp );
	}


	/**
	 *  Main program entry point for the EnvParser program
	 *
	 *@param  argv
	 */
	public static void main( String[] argv ) {
		if ( argv.length == 0 ) {
			return;
		}
		else if ( ( argv.length > 1 ) && ( argv[0].charAt( 0 ) == '-' ) ) {
			runParserAndLog( argv[1], argv[0] );
		}
		else {
			runParserAndLog( argv[0], null );
		}
	}

	private static int runParserAndLog( String file, String arg ) {
		try {
			EnvParser ep = new EnvParser( new File( file ), ( arg != null ) && arg.equals( "-tonga" ) );
			CommandTreeStorage cts = ep.parseIt( FUNCTION_STATMENT );
			printOutTree( ep, cts );
		}
		catch ( Exception e ) {
			e.printStackTrace( Logger.getOutStream() );
			return 1;
		}
		return 0;
	}

	private static void printOutTree( EnvParser ep, CommandTreeStorage cts ) {
		try {
			cts.printOutTree( Logger.getOutStream() );
			Logger.debugMessage( "BEGIN_FUNCTION_BLOCK---------------------------------" );
			HashMap functionMap = ep.getFunctionMap();
			for ( Iterator it = functionMap.keySet().iterator(); it.hasNext(); ) {
				String key = ( String )it.next();
				Logger.debugMessage( "BEGIN_FUNCTION " + key + " ---------------------------------" );
				( ( CommandTreeStorage )functionMap.get( key ) ).printOutTree( Logger.getOutStream() );
				Logger.debugMessage( "END_FUNCTION " + key + " ---------------------------------" );
			}
			Logger.debugMessage( "END_FUNCTION_BLOCK---------------------------------" );
		}
		catch ( Exception e ) {
			e.printStackTrace( Logger.getOutStream() );
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getFunctionMap() {
		return functionMap;
	}

	/**
	 * Copies every function of this parser into hm, overwriting entries with the same name;
	 * creates hm when null and returns it.
	 */
	public HashMap updateFunctionMap( HashMap hm ) {
		if ( hm == null ) {
			hm = new HashMap();
		}
		for ( Iterator it = functionMap.keySet().iterator(); it.hasNext(); ) {
			String key = ( String )it.next();
			hm.put( key, functionMap.get( key ) );
		}
		return hm;
	}
}
