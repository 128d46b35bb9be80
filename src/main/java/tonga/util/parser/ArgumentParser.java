/*
 * Turns a Tonga command line or condition string into a linked list of LangComponent objects by
 * reading it one character at a time. Each character is offered in order to a chain of
 * CharEventListener handlers, followed by a final newline sentinel; a handler returns false to
 * consume the character or true to pass it on. All handlers read and write one AnalyzeStatus per
 * parse, which holds the cursor, the quote, escape and variable flags, the word being collected
 * and the component list. The backquote handler and the assignment branch of the separator handler
 * call parseIt recursively on substrings and splice the result in. After the scan, redirections
 * are attached to the component they follow, and the list head is returned with an optional result
 * variable name.
 */
package tonga.util.parser;

import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.ArgListStatment;
import tonga.util.parser.lcomponent.EvalStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LogicStatment;
import tonga.util.parser.lcomponent.RedirectComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.util.VarNameGenerator;

/**
 *  Class encapsulates argument parsing
 */
class ArgumentParser {

	/**
	 * Ordered handler chain in which order is precedence: the first handler that returns false
	 * hides the character from every later one. So the end-of-line handler always sees '\n' first,
	 * and the buffer-filling handler comes last.
	 */
	private Vector listeners = null;

	/**
	 * Default constructor.
	 */
	public ArgumentParser() {
		// With no argument the parser uses the non-BHV (Tonga/exec) handler variants.
		init(false);
	}

	/**
	 * Constructor. Initializes for Tonga/BHV or Tonga/exec usage.
	 *
	 * @param tongaBhv
	 *            set to true if Tonga/BHV  is used.
	 */
	public ArgumentParser(boolean tongaBhv) {
		init(tongaBhv);
	}

	/**
	 * Method initializes for Tonga/BHV or Tonga/exec usage.
	 *
	 * @param tongaBhv
	 *            set to true if Tonga/BHV is used.
	 */
	public void init(boolean tongaBhv) {
		// Rebuilds the whole chain. The handlers have no fields of their own and keep all
		// per-parse state in AnalyzeStatus, so changing mode only changes which variants are
		// installed.
		listeners = initListeners(tongaBhv);
	}

	/**
	 * Method parses argument string into LangComponent structure.
	 *
	 * @param argStr
	 *            argument string
	 */
	 public LangComponent parseArgument(String argStr) throws ParserException {
		// No result variable and no logic mode, so words become exec, eval or assignment
		// statements.
		RecurResult rr = parseIt(argStr, null, false, false, false);
		return rr.comp;
	}

	/**
	 * Method for parsing incoming argument string.
	 *
	 * @param argStr
	 *            argument string
	 * @param initComp
	 *            initial component placed at the head of the resulting list
	 */
	 public LangComponent parseArgument(String argStr,
									   LangComponent initComp)
		throws ParserException {

		// initComp is added before any character is read, so the parsed components follow it in
		// the list.
		RecurResult rr = parseIt(argStr, initComp, false, false, false);
		return rr.comp;
	}

	/**
	 * Method parses argument string containing logical or conditional statement.
	 *
	 * @param argStr
	 *            string containing logical expression or list generation syntax
	 * @param isListGen
	 *            set to true if list generation syntax is used.
	 */
	 public RecurResult parseCondition(String argStr, boolean isListGen) throws ParserException {
		// makeRef and isLogic are both set, so the first statement gets a generated reference
		// variable. isListGen picks ArgListStatment over LogicStatment for it.
		return parseIt(argStr, null, true, true, isListGen);
	}


	/**
	 * Core scanner, also reentered from inside handlers. Handlers may move aStat.charPos
	 * themselves to look ahead or to consume extra characters.
	 */
	private RecurResult parseIt(String argStr,
								LangComponent initItem,
								boolean _makeRef,
								boolean _isLogic,
								boolean _isListGen)  throws ParserException  {
		// container for analyze status sharing
		AnalyzeStatus aStat = new AnalyzeStatus();

		char ch;
		// Handlers peek ahead and take substrings from this copy of the input.
		aStat.buffer = new StringBuffer(argStr);
		aStat.charPos = 0; // initial char position
		aStat.makeRef = _makeRef; // return variable containing result
		aStat.isLogic = _isLogic; // logical expression
		aStat.isListGen = _isListGen; // list generation syntax

		if (initItem != null) {
			aStat.addNext(initItem);
		}

		// Runs one step past the last character, so the step at position length reads the '\n'
		// sentinel and the end-of-line handler flushes the last word. For "ls -l" (length 5),
		// positions 0 to 4 read real characters and position 5 reads the sentinel.
		while (aStat.charPos < aStat.buffer.length() + 1) {
			if (aStat.charPos < aStat.buffer.length()) {
				ch = aStat.buffer.charAt(aStat.charPos);
			} else {
				ch = '\n';
			}

			boolean checkNext = true;
			// Stops at the first handler that returns false.
			for (int count = 0; count < listeners.size() && checkNext ; count++) {
				try {
					checkNext = ((CharEventListener)listeners.get(count)).checkForChar(ch, aStat);
				}
				catch(ParserException pe) {
					Logger.reportException(pe);
					// Adds the position and the whole input to the message. A nested parseIt runs
					// inside a handler of the outer one, so an error in a backquoted subline is
					// wrapped once per nesting level, each with its own position.
					throw new ParserException(pe.toString() + " at position " + aStat.charPos + " at `" + argStr + "'");
				}
			}

			// The increment comes after the handlers, so a handler that sets charPos to the last
			// character it consumed makes scanning resume at the next one.
			aStat.charPos++;
		}

		if (redirectComponentClass == null) {
			redirectComponentClass = loadClass("tonga.util.parser.lcomponent.RedirectComponent");
		}
		LangComponent nextComp;
		// Every RedirectComponent directly after a component is attached to that component and
		// unlinked. The inner loop re-reads comp.getNext() after each removal, so a run of
		// consecutive redirections all land on the same preceding component.
		for(LangComponent comp=aStat.getListHead(); comp != null; comp = comp.getNext())
			for(nextComp = comp.getNext(); redirectComponentClass.isInstance(nextComp);
				nextComp = comp.getNext()) {
				comp.setRedirection((RedirectComponent)nextComp);
				aStat.remove(nextComp);
			}

		RecurResult rr = new RecurResult();
		rr.comp = aStat.getListHead();

		// A variable name is returned only in makeRef mode. It is the reference variable of the
		// component that was current when the scan ended; the backquote handler embeds it as a
		// placeholder in the outer command.
		if (_makeRef && aStat.currentComp != null) {
			rr.varName = aStat.currentComp.getRefVar();
		}

		return rr;
	}

	// statics to speed up
	private static Class redirectComponentClass;
	/**
	 * These Class objects are resolved by name on first use and shared by all instances. They
	 * serve only for isInstance checks.
	 */
	private static Class setStatmentClass;
	private static Class execStatmentClass;

	/**
	 * The command word "eval" gives an EvalStatment; any other word, null included, gives a plain
	 * ExecStatment.
	 */
	private static ExecStatment generateExecStatement(String name)
	{
	        if((name != null) && name.equals("eval"))
			return new EvalStatment(name);
		else
			return new ExecStatment(name);
	}

	/**
	 * Builds the handler chain. The mode picks the variant for end of line, quotes, word
	 * separators, '$' and variable-name ending, and a '/' handler is added only in BHV mode. The
	 * order of the add calls is the order of precedence.
	 */
	private Vector initListeners(boolean tongaBhv)  {
		Vector list = new Vector();
		CharEventListener cel = null;

/////////////// end of line support ///////////////////////////
		if (! tongaBhv) {
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					// Fires on the sentinel and also on any newline inside the input. An open
					// quote, escape or bracket here is an error.
					if ( ch == '\n') {
						if (status.inDoubleQuotes | status.inSingleQuotes
							| status.inBackQuotes | status.inEscape | status.inBrackets) {
							throw new ParserException("Position: " + status.charPos + "; " + "Unexpected end of line");
						}
						// The pending word becomes either the first statement or an argument of
						// the current one. A ')' closes a variable placeholder still open at the
						// end of the word.
						if (status.tempBuffer.length() != 0) {
							if (status.currentComp == null) {
								if (status.isVarName) {
									status.tempBuffer.append(')');
								}

								// if not logical expression
								// instantiate ExecStatment
								if (status.isLogic) {
									if (status.isListGen) {
										status.currentComp = new ArgListStatment(status.tempBuffer.toString());
									}
									else {
										status.currentComp = new LogicStatment(status.tempBuffer.toString());
									}
								} else {
									status.currentComp = generateExecStatement(status.tempBuffer.toString());
								}

								// The statement just added is read back through currentComp on the
								// following lines.
								status.addNext(status.currentComp);

								// we want return variable
								if (status.makeRef || status.isLogic) {
									// A result variable is generated when the caller asked for
									// one, and always in logic mode, where the statement's outcome
									// is read through it.
									if (status.isListGen) {
										((ArgListStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
									} else {
										((ExecStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
									}
								}

							} else { // additional component

								if (status.isVarName) {
									status.tempBuffer.append(')');
								}

								if (setStatmentClass == null) {
									setStatmentClass = loadClass("tonga.util.parser.lcomponent.SetStatment");
								}

								// An assignment keeps only its first value, so a further word at
								// end of line is dropped.
								if (setStatmentClass.isInstance(status.currentComp)) {
									// we can add only one parameter to variable name
									if (((SetStatment)status.currentComp).getArgNum() == 0) {
										status.currentComp.addArgument(status.tempBuffer.toString());
									}
								} else {
									status.currentComp.addArgument(status.tempBuffer.toString());
								}
							}
						}
						// The newline is always consumed here, so no later handler sees it.
						return false;
					} else {
						return true;
					}
				}
			};
		} else {
			// BHV variant of the end-of-line handler. It differs only in adding every trailing
			// word as an argument, assignments included.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					if ( ch == '\n') {
						if (status.inDoubleQuotes | status.inSingleQuotes
							| status.inBackQuotes | status.inEscape | status.inBrackets) {
							throw new ParserException("Position: " + status.charPos + "; " + "Unexpected end of line");
						}
						if (status.tempBuffer.length() != 0) {
							if (status.currentComp == null) {
								if (status.isVarName) {
									status.tempBuffer.append(')');
								}

								// if not logical expression
								// instantiate ExecStatment
								if (status.isLogic) {
									if (status.isListGen) {
										status.currentComp = new ArgListStatment(status.tempBuffer.toString());
									}
									else {
										status.currentComp = new LogicStatment(status.tempBuffer.toString());
									}
								} else {
									status.currentComp = generateExecStatement(status.tempBuffer.toString());
								}

								status.addNext(status.currentComp);

								// we want return variable
								if (status.makeRef || status.isLogic) {
									if (status.isListGen) {
										((ArgListStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
									} else {
										((ExecStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
									}
								}

							} else { // additional component
								if (status.isVarName) {
									status.tempBuffer.append(')');
								}

								status.currentComp.addArgument(status.tempBuffer.toString());
							}
						}
						return false;
					} else {
						return true;
					}
				}
			};
		}

		list.add(cel);

/////////////// escape support ///////////////

		cel = new CharEventListener() {
			// A backslash outside single quotes is dropped and sets inEscape. The next character
			// is then appended as is, after closing any open variable name, and no later handler
			// sees it, so \$ and \* stay plain characters. Inside single quotes the backslash
			// falls through and is kept. The end-of-line handler runs first, so a trailing
			// backslash fails as an unexpected end of line.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if (status.inEscape) {
					if (status.isVarName) {
						status.isVarName = false;
						status.tempBuffer.append(')');
					}
					status.tempBuffer.append(ch);
					status.inEscape = false;
					return false;
				}

				if (ch == '\\' && ! status.inSingleQuotes) {
					status.inEscape = true;
					return false;
				}
				return true;
			}
		};

		list.add(cel);

/////////////// subshell Tonga command substitution ///////////////

		cel = new CharEventListener() {
			// Backquote handler. It copies the text up to the closing backquote, parses it
			// recursively and splices the result into the list. Outside brackets in logic mode the
			// subline is parsed as logic; otherwise it is parsed as a command with a result
			// variable.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if (ch == '`' && ! status.inSingleQuotes) {

					if (status.isVarName) {
						status.isVarName = false;
						status.tempBuffer.append(')');
					}


					StringBuffer buff = new StringBuffer();

					// Starts as a non-backquote, so an opening backquote at the very end of the
					// input, where the loop body never runs, still counts as unterminated.
					char myCh = 'a';
					int myPos = status.charPos + 1;

					// Leaves myPos one past the closing backquote. For "a `b` c", the backquote at
					// 2 starts the copy at 3, 'b' is copied, and the backquote at 4 stops it with
					// myPos at 5.
					while(myPos < status.buffer.length() && (myCh = status.buffer.charAt(myPos++)) != '`') {
						buff.append(myCh);
					}

					// Fails only when the input ran out without a closing backquote. A closing
					// backquote as the very last character leaves myCh equal to it, so that case
					// passes.
					if ((myPos == status.buffer.length()) && (myCh != '`')) {
						throw new ParserException("Unexpected end of line: subline " + buff);
					}

					// The third argument asks for a result variable unless this is bare logic.
					// Inside brackets the subline is parsed as an ordinary command.
					RecurResult rr = parseIt(buff.toString(), null, (! status.isLogic) || status.inBrackets, status.inBrackets  ? false : status.isLogic, false);

					if (rr.comp == null) {
						throw new ParserException("Unexpected null component: subline" + buff);
					}

					// component hasn't been defined before. Subshell call is an independent component
					if (status.cmpList == null) {
						// With no list yet, the substituted components become the list itself.
						status.addList(rr.comp);
						if (status.isLogic) {
							status.lastRef = VarNameGenerator.getVarName();
							((LogicStatment)status.currentComp).setRefVar(status.lastRef);
						}
					} else if (status.isLogic && ! status.inBrackets) {
						// substitute in logic statement
						status.addNextAll(rr.comp);
						// this is last substituion
						((LogicStatment)status.currentComp).setRefVar(status.lastRef);
					} else {
					// substitute in current component
						if (status.cmpList.head == status.currentComp) {
							// Otherwise the subline's components go before the current statement
							// so they run first. When the current statement is the head, the list
							// is rebuilt as the subline followed by that statement.
							LangComponent tempLc = status.currentComp;
							status.addList(rr.comp);
							status.addNext(tempLc);
						} else {
							status.addBeforeAll(rr.comp, status.currentComp);
						}

						// this substitution had side effects ($VAR=`cmd`)
						// we need to append result to the to the temp buffer
						// we have to use some tricky variable name

						if (rr.varName != null) {
							// The placeholder refers to the subline's result variable, with ip
							// inside double quotes and ep outside them.
							if (status.inDoubleQuotes ) {
								status.tempBuffer.append("(GET_ENV:ip:" + rr.varName + ")");
							} else {
								status.tempBuffer.append("(GET_ENV:ep:" + rr.varName + ")");
							}
						}
					}

					// skip substituted expression
					status.charPos = myPos - 1;
					return false;
				}

				return true;
			}
		};

		list.add(cel);

/////////////// short-circuit - Boolean OR/AND support /// || &&  ///////////////

		cel = new CharEventListener() {
			// In logic mode, an unquoted and unbracketed || or && sets the connective of the
			// current LogicStatment: false for OR, true for AND. A single | or & falls through to
			// later handlers.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if ( ch == '|' && status.isLogic ) {
					if (status.charPos + 1 < status.buffer.length() && status.buffer.charAt(status.charPos + 1) == '|'
						&& ( ! status.inSingleQuotes && ! status.inDoubleQuotes && ! status.inBrackets) ) {

						((LogicStatment)status.currentComp).setLogicConnect(false);
						// Consumes the second character of the pair.
						status.charPos++;
						return false;
					}
				}
				if ( ch == '&' && status.isLogic ) {
					if (status.charPos + 1 < status.buffer.length() && status.buffer.charAt(status.charPos + 1) == '&'
						&& ( ! status.inSingleQuotes && ! status.inDoubleQuotes && ! status.inBrackets) ) {

						((LogicStatment)status.currentComp).setLogicConnect(true);
						status.charPos++;
						return false;
					}
				}
				return true;
			}
		};

		list.add(cel);

 /////////////// parentheses logical support: [EXP1 && EXP2] ///////////////

		cel = new CharEventListener() {
			// Bracket handler for logic mode. It opens a "test" LogicStatment and later closes it.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				// Fires only at the start of a word. The first bracket gets a fresh reference
				// variable, and later brackets reuse lastRef so they share one result variable.
				// While inBrackets is set, another '[' falls through to later handlers.
				if ( ch == '[' &&  ! status.inBrackets  &&  status.isLogic  && status.tempBuffer.length() == 0) {

					if ( status.cmpList == null ) {
						status.addNext(new LogicStatment("test"));
						status.lastRef = VarNameGenerator.getVarName();
						((LogicStatment)status.currentComp).setRefVar(status.lastRef);
						status.inBrackets = true;
					} else {
						status.addNext(new LogicStatment("test"));
						((LogicStatment)status.currentComp).setRefVar(status.lastRef);
						status.inBrackets = true;
					}

					return false;
				}

				// The closing bracket only clears the flag and is dropped.
				if (ch == ']' && status.inBrackets && status.cmpList != null &&
								 ! status.inSingleQuotes && ! status.inDoubleQuotes) {
					status.inBrackets = false;
					return false;
				}

				return true;
			}
		};

		list.add(cel);

/////////////// quote support ///////////////

		if (! tongaBhv) {
			// Quote handler (non-BHV). Any open variable name is closed first, and the quote
			// characters themselves are dropped. A single quote inside double quotes falls through
			// and is kept as text.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					if ( ch == '\'' ) {
						if (status.isVarName) {
							status.isVarName = false;
							status.tempBuffer.append(')');
						}

						if(! status.inDoubleQuotes) {
							status.inSingleQuotes = ! status.inSingleQuotes;
							return false;
						}
					}
					if ( ch == '"' && ! status.inSingleQuotes) {
						if (status.isVarName) {
							status.isVarName = false;
							status.tempBuffer.append(')');
						}

						// A closing double quote flushes the quoted text as one argument, or as
						// the command word if no statement exists yet. This happens even when the
						// text is empty, so "" yields an empty word.
						if (status.inDoubleQuotes) {
							// closing double quote ends the current argument
							if (status.currentComp != null) {
								status.currentComp.addArgument(status.tempBuffer.toString());
								status.tempBuffer = new StringBuffer();
							} else {
								status.addNext(generateExecStatement(status.tempBuffer.toString()));
								status.tempBuffer = new StringBuffer();
							}
						}
						status.inDoubleQuotes = ! status.inDoubleQuotes;
						return false;
					}
					return true;
				}
			};
		} else {
			// BHV quote handler. A single quote toggles even inside double quotes, and a closing
			// double quote does not flush the word.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					if ( ch == '\'' ) {
						if (status.isVarName) {
							status.isVarName = false;
							status.tempBuffer.append(')');
						}
						status.inSingleQuotes = ! status.inSingleQuotes;
						return false;
					}
					if ( ch == '"' && ! status.inSingleQuotes) {
						if (status.isVarName) {
							status.isVarName = false;
							status.tempBuffer.append(')');
						}

						status.inDoubleQuotes = ! status.inDoubleQuotes;
						return false;
					}
					return true;
				}
			};
		}

		list.add(cel);

/////////////// assignment (=) support///////////////

		cel = new CharEventListener() {
			// An '=' before any statement exists turns the collected word into the name of a
			// SetStatment and is dropped. Once the list exists, '=' falls through and is collected
			// like any other character.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if ( ch == '=' && status.cmpList == null) { // we have assignment statement
					status.addNext(new SetStatment(status.tempBuffer.toString()));
					status.tempBuffer = new StringBuffer();
					return false;
				}
				return true;
			}
		};

		list.add(cel);

/////////////// argument separator (space and tab) support ///////////////

		if (! tongaBhv) {
			// Separator handler (non-BHV). An unquoted space or tab ends a word and is itself
			// consumed. Before the first statement, it looks ahead to decide whether the word
			// names an assignment or is a command.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					if (( ch == ' ' || ch == '\t')  && status.isVarName){
						status.isVarName = false;
						status.tempBuffer.append(')');
					}

					// when we're in quotes we can use spaces
					if ( (ch == ' ' || ch == '\t')
						&& ( ! status.inSingleQuotes && ! status.inDoubleQuotes)) {

						// if we haven't created ExecComponent yet
						if (status.cmpList == null || status.currentComp == null) {
							// Scans from the separator past whitespace. An '=' found first
							// (outside logic) means assignment; any other character makes the word
							// a command, logic or list statement. For "a = b" the scan hits '=' at
							// 2 and gives SetStatment "a". For "a b=c" it reaches 'b' at 2 first,
							// so "a" becomes a command.
							int cnt = status.charPos;
							// check for assignment statement
							for (; cnt < status.buffer.length(); cnt++) {
								if (status.buffer.charAt(cnt) == '='  && ! status.isLogic) {
									// we have assignment -> create SetStatment
									// substitute name and continue processing
									status.addNext(new SetStatment(status.tempBuffer.toString()));
									status.tempBuffer = new StringBuffer();
									// Points charPos at the '=' so it is consumed here and never
									// reaches the assignment handler.
									status.charPos = cnt;
									return false;
								} else if (status.buffer.charAt(cnt) == ' ' ||
										status.buffer.charAt(cnt) == '\t'){
									continue;
								} else {
									if (status.isLogic) {
										// new sub-array: new logical expression
										if (status.isListGen) {
											status.addNext(new ArgListStatment(status.tempBuffer.toString()));
											((ArgListStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
										} else {
											status.isLogicCommand = true;
											status.addNext(new LogicStatment(status.tempBuffer.toString()));
											status.currentComp.setRefVar(status.lastRef = VarNameGenerator.getVarName());
										}
									} else {
										status.addNext(generateExecStatement(status.tempBuffer.toString()));
										if (status.makeRef) {
											((ExecStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
										}
									}

									status.tempBuffer = new StringBuffer();
									// One before the next non-blank character, so the loop
									// increment lands on it and a run of blanks is skipped at
									// once.
									status.charPos = cnt - 1;
									break;
								}
							}
							// If only blanks remain, nothing is created and the word waits for the
							// end-of-line handler.
							return false;
						} else {
							if (status.tempBuffer.length() != 0) {
								if (setStatmentClass == null) {
									setStatmentClass = loadClass("tonga.util.parser.lcomponent.SetStatment");
								}
								if (setStatmentClass.isInstance(status.currentComp)) {
									if (status.inDoubleQuotes) {
										status.currentComp.addArgument(status.tempBuffer.toString());
									} else {
										// variable name or variable with value
										if (((SetStatment)status.currentComp).getArgNum() == 0) {
											status.currentComp.addArgument(status.tempBuffer.toString());
										}

										// For an assignment, the first word is its value. Any text
										// after this separator is parsed recursively as a separate
										// command, placed before the SetStatment, and the scan
										// jumps to the end. For "X=1 cmd arg", "1" becomes the
										// value and "cmd arg" is parsed as its own command.
										if ((status.buffer.length() - status.charPos) > 1) {
											String buff = status.buffer.substring(status.charPos + 1);
											RecurResult rr = parseIt(buff, null, false, false, false);
											if (rr.comp == null) {
												throw new ParserException("Unexpected null component: subline" + buff);
											}
											status.addBefore(rr.comp, status.currentComp);
											// Set to length - 1 so that only the sentinel step
											// remains.
											status.charPos = status.buffer.length() - 1;
										}
									}
								} else {
									status.currentComp.addArgument(status.tempBuffer.toString());
								}

								status.tempBuffer = new StringBuffer();
							}
							return false;
						}
					} else if ( (ch == ' ' || ch == '\t') && status.inDoubleQuotes  && status.tempBuffer.length() != 0 &&
								status.currentComp != null) {
						// space inside double quotes of an assignment ends the current argument
						if (setStatmentClass == null) {
							setStatmentClass = loadClass("tonga.util.parser.lcomponent.SetStatment");
						}
						// For any other statement, the space falls through to the buffer filler
						// and stays inside the quoted word.
						if (setStatmentClass.isInstance(status.currentComp)) {
							status.currentComp.addArgument(status.tempBuffer.toString());
							status.tempBuffer = new StringBuffer();
							return false;
						}
					}
					return true;
				}
			};
		} else {
			// BHV separator handler. The lookahead is the same, but once a statement exists every
			// word is added as a plain argument, with debug logging.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {

					if (( ch == ' ' || ch == '\t')  && status.isVarName){
						status.isVarName = false;
						status.tempBuffer.append(')');
					}

					// when we're in quotes we can use spaces
					if ( (ch == ' ' || ch == '\t')
						&& ( ! status.inSingleQuotes && ! status.inDoubleQuotes)) {

						// if we haven't created ExecComponent yet
						if (status.cmpList == null || status.currentComp == null) {
							int cnt = status.charPos;
							// check for assignment statement
							for (; cnt < status.buffer.length(); cnt++) {
								if (status.buffer.charAt(cnt) == '='  && ! status.isLogic) {
									// we have assignment -> create SetStatment
									// substitute name and continue processing
									status.addNext(new SetStatment(status.tempBuffer.toString()));
									status.tempBuffer = new StringBuffer();
									status.charPos = cnt;
									return false;
								} else if (status.buffer.charAt(cnt) == ' ' ||
										status.buffer.charAt(cnt) == '\t'){
									continue;
								} else {
									if (status.isLogic) {
										// new sub-array: new logical expression
										if (status.isListGen) {
											status.addNext(new ArgListStatment(status.tempBuffer.toString()));
											((ArgListStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
										} else {
											status.isLogicCommand = true;
											status.addNext(new LogicStatment(status.tempBuffer.toString()));
											status.currentComp.setRefVar(status.lastRef = VarNameGenerator.getVarName());
										}
									} else {
										status.addNext(generateExecStatement(status.tempBuffer.toString()));
										if (status.makeRef) {
											((ExecStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
										}
									}

									status.tempBuffer = new StringBuffer();
									status.charPos = cnt - 1;
									break;
								}
							}
							return false;
						} else {
							if (status.tempBuffer.length() != 0) {
								Logger.debugMessage("components: " + status.currentComp);
								Logger.debugMessage("adding: " + status.tempBuffer);
								status.currentComp.addArgument(status.tempBuffer.toString());
								Logger.debugMessage("components: " + status.currentComp);
								status.tempBuffer = new StringBuffer();
							}
							return false;
						}
					}
					return true;
				}
			};
		}

		list.add(cel);

/////////////// logical expression verification ///////////////

		cel = new CharEventListener() {
			// In plain logic mode, once the list exists and outside brackets or a logic command,
			// only whitespace, |, &, [ and a backquote may appear; any other character that gets
			// this far is an error. A newline is consumed earlier and never gets here.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if (status.isLogic && ! status.inBrackets && ! status.isListGen &&
						! status.isLogicCommand  && status.cmpList != null &&
							(ch != '\t' && ch != ' ' && ch != '|' && ch != '&' && ch != '[' && ch != '`')) {
					throw new ParserException("Unexpected character: " + ch);
				}
				return true;
			}
		};

		list.add(cel);

/////////////// variable support ///////////////

		cel = new CharEventListener() {
			// A '{' right after '$' switches to braced mode, where the name ends only at '}'. That
			// brace closes the placeholder, and both braces are dropped, so "${A}B" becomes
			// "(GET_ENV:eu:A)B".
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

					if (ch == '}'  && status.isVarName  && status.inCrvBrackets) {
						status.tempBuffer.append(")");
						status.isVarName = false;
						status.inCrvBrackets = false;
						return false;
					} else if (ch == '{'  && status.isVarName) {
							status.inCrvBrackets = true;
							return false;
					} else {
						return true;
					}
			}
		};
		list.add(cel);


if (tongaBhv) {

		// BHV only. A '/' directly after the "(GET_ENV:..:" prefix becomes the variable name
		// itself. Outside braces the placeholder is closed at once, so "$/" yields
		// "(GET_ENV:eu:/)" instead of being taken as a literal by the name-ending handler below.
		cel = new CharEventListener() {
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

					if (ch == '/' && status.isVarName
						&& status.tempBuffer.charAt(status.tempBuffer.length()-1) == ':') {
						status.tempBuffer.append(ch);
						if (! status.inCrvBrackets) {
							status.tempBuffer.append(")");
							status.isVarName = false;
						}
					return false;
				}

			return true;
			}
		};
		list.add(cel);

}


		if (! tongaBhv) {
			// Starts a variable placeholder whose name is collected from the characters that
			// follow. A '$' while a name is open is kept as part of the name inside braces;
			// otherwise it first closes the open name, so "$A$B" gives two placeholders. The
			// prefix is eu outside double quotes. Inside them it is eu when the current statement
			// is not an ExecStatment, and iu otherwise or when there is no statement.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {
					if (ch == '$' && ! status.inSingleQuotes && status.isVarName){
						if (status.inCrvBrackets) {
							status.tempBuffer.append(ch);
							return false;
						} else {
							status.tempBuffer.append(")");
							status.isVarName = false;
						}
					}

					if (ch == '$' && ! status.inSingleQuotes) {
						if (status.inDoubleQuotes) {
							if (status.currentComp != null) {
								if (execStatmentClass == null) {
									execStatmentClass = loadClass("tonga.util.parser.lcomponent.ExecStatment");
								}
								if (! execStatmentClass.isInstance(status.currentComp)) {
									status.tempBuffer.append("(GET_ENV:eu:");
								} else {
									status.tempBuffer.append("(GET_ENV:iu:");
								}
							} else {
								status.tempBuffer.append("(GET_ENV:iu:");
							}
                        } else {
                            status.tempBuffer.append("(GET_ENV:eu:");
                        }
						status.isVarName = true;
						return false;
					}
					return true;
				}
			};
		} else {
			// BHV variant: inside double quotes the prefix is always iu.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {
					if (ch == '$' && ! status.inSingleQuotes && status.isVarName) {
						if (status.inCrvBrackets) {
							status.tempBuffer.append(ch);
							return false;
						} else {
							status.tempBuffer.append(")");
							status.isVarName = false;
						}
					}

					if (ch == '$' && ! status.inSingleQuotes) {
						if (status.inDoubleQuotes) {
							status.tempBuffer.append("(GET_ENV:iu:");
                        } else {
                            status.tempBuffer.append("(GET_ENV:eu:");
                        }
						status.isVarName = true;
						return false;
					}
					return true;
				}
			};
		}

		list.add(cel);

		if (! tongaBhv) {
			// Outside braces, a name runs through letters, digits, '_', '.', '?' and '@'. Any
			// other character closes it with ')' and is then appended, so "$HOME/x" becomes
			// "(GET_ENV:eu:HOME)/x".
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {
					int val = -1;

					if ( ! status.inCrvBrackets && status.isVarName
								 && ((val = Character.getType(ch)) != Character.UPPERCASE_LETTER)
								 && ( val != Character.LOWERCASE_LETTER)
								 && ( val != Character.DECIMAL_DIGIT_NUMBER)
								 && ch != '_' && ch != '.' && ch != '?' && ch != '@') {

						if (status.tempBuffer.charAt(status.tempBuffer.length()-1) == ':') {
							// Nothing follows the 12-character "(GET_ENV:xx:" prefix yet, so the
							// prefix is replaced by a literal '$' and this character, and "$-"
							// stays "$-".
							status.tempBuffer.replace(status.tempBuffer.length() - 12, status.tempBuffer.length(), new String((new char[] {'$', ch})));
							status.isVarName = false;
						} else {
							status.tempBuffer.append(")");
							status.isVarName = false;
							status.tempBuffer.append(ch);
						}
						return false;
					} else {
						return true;
					}
				}
			};
		} else {
			// BHV variant: identical except that '.' also ends a name.
			cel = new CharEventListener() {
				public boolean checkForChar(char ch, AnalyzeStatus status)
					throws ParserException {
					int val = -1;

					if ( ! status.inCrvBrackets && status.isVarName
								 && ((val = Character.getType(ch)) != Character.UPPERCASE_LETTER)
								 && ( val != Character.LOWERCASE_LETTER)
								 && ( val != Character.DECIMAL_DIGIT_NUMBER)
								 && ch != '_' && ch != '?' && ch != '@') {

						if (status.tempBuffer.charAt(status.tempBuffer.length()-1) == ':') {
							status.tempBuffer.replace(status.tempBuffer.length() - 12, status.tempBuffer.length(), new String((new char[] {'$', ch})));
							status.isVarName = false;
						} else {
							status.tempBuffer.append(")");
							status.isVarName = false;
							status.tempBuffer.append(ch);
						}
						return false;
					} else {
						return true;
					}
				}
			};
		}

		list.add(cel);

/////////////// REDIRECTION support ///////////////

		cel = new CharEventListener() {
			// Handles an unquoted '>' or '<'. The length of the collected word picks the case: one
			// character is a descriptor prefix, a longer word written flush against the operator
			// is command text, and an empty word means the operator stands alone. Each new
			// redirection takes the current statement's reference variable and is appended;
			// parseIt later attaches it to the preceding statement.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				if (( ch == '>' || ch == '<')
					&& ! status.inSingleQuotes && ! status.inDoubleQuotes
					&& ! status.inEscape) {
					RedirectComponent rc;
					if (status.isVarName) {
						status.tempBuffer.append(")");
						status.isVarName = false;
					}
					int length = status.tempBuffer.length();

					Logger.debugMessage("Redirection: Len: " + status.tempBuffer);

					rc = null;

					if (length == 1) {

						rc = new RedirectComponent(ch);
						Logger.debugMessage("new RedirectComponent: " + rc);

						// For "&>", a second redirection from handler '2' shares the first one's
						// destination. The first is appended now and the second below. Any other
						// single character such as '2' in "2>" becomes the source handler.
						if (status.tempBuffer.charAt(0) == '&') {
							RedirectComponent rc1 = new RedirectComponent(ch);
							rc1.setFromHandler('2');
							Logger.debugMessage("new RedirectComponent: " + rc1);
							rc.shareDest(rc1);

							if (status.currentComp != null) {
								rc.setRefVar(status.currentComp.getRefVar());
							}
							status.addNext(rc);
							rc = rc1;
						} else {
							rc.setFromHandler(status.tempBuffer.charAt(0));
						}

						Logger.debugMessage("Len: " + length + "; " + status.tempBuffer.charAt(0));

						// A doubled operator such as "2>>" sets the append flag and consumes the
						// second '>'.
						if ((status.buffer.length() > status.charPos + 1) && status.buffer.charAt(status.charPos + 1) == '>') {
							Logger.debugMessage("Buff: " + status.buffer + "; " + status.charPos);
							rc.setAppendFlag();
							status.charPos++;
						}

						status.tempBuffer = new StringBuffer();
					} else if (length > 1) {
						// argument for last component, or the command itself if none exists yet
						if (status.currentComp == null) {
							// For "cmd>out", the word "cmd" becomes the command when no statement
							// exists; otherwise the word is an argument.
							status.addNext(generateExecStatement(status.tempBuffer.toString()));
							if (status.makeRef) {
								((ExecStatment)status.currentComp).setRefVar(VarNameGenerator.getVarName());
							}
						} else {
							status.currentComp.addArgument(status.tempBuffer.toString());
						}
						rc = new RedirectComponent(ch);
						Logger.debugMessage("new RedirectComponent: " + rc);

						Logger.debugMessage("Len: " + length + "; " + status.tempBuffer.charAt(0));

						status.tempBuffer = new StringBuffer();
					} else {
						rc = new RedirectComponent(ch);

						// For a lone operator, ">>" sets the append flag. ">&" builds the same
						// handler-'2' pair as "&>", and the '&' is consumed.
						if ((status.buffer.length() > status.charPos + 1) && status.buffer.charAt(status.charPos + 1) == '>') {
							Logger.debugMessage("Buff: " + status.buffer  + "; " + status.charPos);
							rc.setAppendFlag();
							status.charPos++;
						} else if ((status.buffer.length() > status.charPos + 1) && status.buffer.charAt(status.charPos + 1) == '&') {
							RedirectComponent rc1 = new RedirectComponent(ch);
							rc1.setFromHandler('2');
							Logger.debugMessage("new RedirectComponent: " + rc1);
							rc.shareDest(rc1);
							if (status.currentComp != null) {
								rc.setRefVar(status.currentComp.getRefVar());
							}
							status.addNext(rc);
							rc = rc1;

							status.charPos++;
						}
					}

					Logger.debugMessage("Final RedirectComponent: " + rc);
					if (status.currentComp != null) {
						rc.setRefVar(status.currentComp.getRefVar());
					}

					status.addNext(rc);
					return false;
				}

				return true;
			}
		};

		list.add(cel);

/////////////// asterisk substitution ///////////////

		cel = new CharEventListener() {
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

				// Unquoted asterisks become a placeholder; quoted or escaped ones stay literal.
				if ( ch == '*' && ! status.inSingleQuotes && ! status.inEscape && ! status.inDoubleQuotes) {
					status.tempBuffer.append("(ASTERISK_SUBST)");
					return false;
				} else {
					return true;
				}
			}
		};

		list.add(cel);

//////////////// filling tempBuffer //////////////////////

		cel = new CharEventListener() {
			// Any character that no earlier handler consumed is added to the current word.
			public boolean checkForChar(char ch, AnalyzeStatus status)
				throws ParserException {

					status.tempBuffer.append(ch);
					return true;
			}
		};

		list.add(cel);

		return list;
	}

	/**
	 * A missing class surfaces as an unchecked NoClassDefFoundError rather than the checked
	 * ClassNotFoundException, so callers need not declare or catch it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
