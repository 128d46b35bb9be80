/*
 * Static helpers that join and split strings on a delimiter, splice and cut String arrays, convert
 * between arrays, Vectors and Hashtables, search String arrays, and dump arrays or Vectors to the
 * logger or a stream. The only shared state is two lazily loaded array Class objects used by
 * objectToStr, so the calls can be made in any order. Many methods give an empty array or empty
 * string for null input, while objectToStr and the Integer converters give null.
 */
package tonga.util.misc;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.logger.Logger;

public class ArrayOps {

	/**
	 * Concatenates item1 then item2 into a new array; a null item1 counts as empty, and a null
	 * item2 returns item1 itself, not a copy. Example: {"a"} and {"b","c"} give {"a","b","c"}.
	 */
	public static String[] add (String[] item1, String[] item2) {
		int l1 = 0;
		if( item2 == null )
			return item1;
		if( item1 == null && item2 == null )
			return new String[0];
		if( item1 == null )
			l1 = 0;
		else
			l1 = item1.length;
		String[] retArr = new String[l1 + item2.length];
		for( int i = 0; i < l1 + item2.length; i++ ) {
			if( i < l1 )
				retArr[i] = item1[i];
			else
				retArr[i] = item2[i - l1];
		}
		return retArr;
	}

	/**
	 * Inserts all of item2 before index pos: indices below pos copy item1, the next item2.length
	 * copy item2, and the rest copy item1 shifted back by item2.length. Example: {"a","b"}, {"x"},
	 * pos 1 give {"a","x","b"}. pos must lie in 0..item1.length, or the copy reads past an array
	 * end.
	 */
	public static String[] add (String[] item1, String[] item2, int pos) {
		if( item1 == null || item2 == null )
			return new String[0];
		String[] retArr = new String[item2.length + item1.length];
		for( int i = 0; i < item1.length + item2.length; i++ ) {
			if( i < pos )
				retArr[i] = item1[i];
			else if( i - pos < item2.length )
				retArr[i] = item2[i - pos];
			else
				retArr[i] = item1[i - item2.length];
		}
		return retArr;
	}

	/**
	 * Inserts one string at pos, shifting later elements up by one. Example: {"a","b"}, "x", pos 2
	 * give {"a","b","x"}. A null item1 yields a one-element array only when pos is 0, and a null
	 * item2 returns item1 unchanged.
	 */
	public static String[] add (String[] item1, String item2, int pos) {
		if( item1 == null && pos == 0 && item2 != null )
			return new String[] { item2 };
		if( item1 != null && item2 == null )
			return item1;
		if( item1 == null && item2 == null )
			return new String[0];
		String[] retArr = new String[item1.length + 1];
		for( int i = 0; i < item1.length + 1; i++ ) {
			if( i == pos )
				retArr[i] = item2;
			else
				retArr[i] = item1[i < pos ? i : i - 1];
		}
		return retArr;
	}

	public static String[] strToArr (String item) {
		return strToArr(item, " ");
	}

	/**
	 * Works in two passes: the first counts tokens so the array can be sized, and the second
	 * extracts them. Both skip runs of delimiters, so no empty tokens are produced. Example: "a
	 * b" with " " gives {"a","b"}, and a leading or trailing delimiter adds nothing.
	 */
	public static String[] strToArr (String item, String pattern) {
		if( item == null || item.length() == 0 )
			return new String[0];
		if( pattern == null || pattern.length() == 0 )
			return new String[] { item };

		int pos1 = 0, cnt = 0, pos2 = 0;
		while( pos1 < item.length() ) {
			pos2 = item.indexOf(pattern, pos1);
			// Steps over delimiters that sit right at the current position, so doubled, leading or
			// trailing delimiters do not count as tokens.
			while( pos2 == pos1 ) {
				pos1 += pattern.length();
				pos2 = pos1;
				pos2 = item.indexOf(pattern, pos1);
			}
			if( pos2 == -1 )
				pos1 = item.length();
			else
				pos1 = pos2;
			// Steps past the delimiter that ended the token; at the end of the string this
			// overshoots the length, which still ends the loop.
			pos1 += pattern.length();
			cnt++;
		}
		String ret[] = new String[cnt];
		pos1 = 0;
		pos2 = 0;
		for( int i = 0; i < cnt; i++ ) {
			int tmp = 0;
			tmp = item.indexOf(pattern, pos1);
			if( tmp == -1 )
				pos2 = item.length();
			else
				pos2 = tmp;
			// Same delimiter skipping as in the counting pass, so the two passes agree on token
			// boundaries.
			while( pos2 == pos1 ) {
				pos1 += pattern.length();
				pos2 = pos1;
				pos2 = item.indexOf(pattern, pos1);
				// Reaching the end of the string while skipping delimiters ends extraction early
				// and returns the array as filled so far.
				if( pos2 == -1 ) {
					if( pos1 >= item.length() )
						return ret;
					pos2 = item.length();
				}
			}
			ret[i] = item.substring(pos1, pos2);
			pos1 = pos2 + pattern.length();
		}
		return ret;
	}

	public static String arrToStr (Object[] item) {
		return arrToStr(item, " ");
	}

	/**
	 * Null elements are skipped, but whether a separator goes before an element depends on its
	 * index, not on what was already written. So {"a",null,"b"} with "," gives "a,b", while
	 * {null,"a"} gives ",a".
	 */
	public static String arrToStr (Object[] item, String patt) {
		String str = new String("");
		if( item == null )
			return new String("");
		if( patt == null )
			patt = new String("");
		for( int i = 0; i < item.length; i++ ) {
			if( item[i] == null )
				continue;
			String tmp = item[i].toString();
			str = str + (i == 0 ? tmp : patt + tmp);
		}
		return str;
	}

	/**
	 * Class objects for String[] and Object[], loaded on the first call to objectToStr that needs
	 * each one and reused afterward.
	 */
	static Class stringArrayClass = null;
	static Class objectArrayClass = null;

	/**
	 * Joins the elements of a String[] or Object[] with single spaces and uses toString for
	 * anything else, including primitive arrays. A null element makes its toString call throw
	 * NullPointerException.
	 */
	public static String objectToStr (Object item) {
		if( item == null )
			return null;
		String str = "";
		Class cls = item.getClass();
		if( cls.isArray() ) {
			if( stringArrayClass == null )
				stringArrayClass = loadClass("[Ljava.lang.String;");
			if( stringArrayClass.isInstance(item) ) {
				for( int i = 0; i < ((String[]) item).length - 1; i++ )
					str += ((String[]) item)[i].toString() + " ";
				if( ((String[]) item).length > 0 )
					str += ((String[]) item)[((String[]) item).length - 1].toString();
			} else {
				if( objectArrayClass == null )
					objectArrayClass = loadClass("[Ljava.lang.Object;");
				if( objectArrayClass.isInstance(item) ) {
					for( int i = 0; i < ((Object[]) item).length - 1; i++ )
						str += ((Object[]) item)[i].toString() + " ";
					if( ((Object[]) item).length > 0 )
						str += ((Object[]) item)[((Object[]) item).length - 1]
								.toString();
				} else
					str = item.toString();
			}
		} else
			str = item.toString();
		return str;
	}

	/**
	 * Builds a copy of each string with every backslash turned into a forward slash. A null
	 * element makes the StringBuffer constructor throw.
	 */
	public static String[] backSlashToSlash (String[] item) {
		if( item == null )
			return new String[0];
		String[] retArr = new String[item.length];
		for( int i = 0; i < item.length; i++ ) {
			StringBuffer sb = new StringBuffer(item[i]);
			for( int j = 0; j < item[i].length(); j++ )
				if( sb.charAt(j) == '\\' )
					sb.setCharAt(j, '/');
			retArr[i] = sb.toString();
		}
		return retArr;
	}

	/**
	 * Logs the size, then each element with its index; the overloads below write the same lines to
	 * Logger or to the given stream.
	 */
	public static void printVec (Vector item) {
		if( item == null ) {
			Logger.debugMessage("Vector is null");
			return;
		}
		Logger.debugMessage("Vector length is " + item.size());
		for( int idx = 0; idx < item.size(); idx++ ) {
			Logger.debugMessage("Cmm arg " + idx + " is " + item.get(idx));
		}
	}

	public static void printVec (Vector item, PrintStream out) {
		if( item == null ) {
			out.println("Vector is null");
			return;
		}
		out.println("Vector length is " + item.size());
		for( int idx = 0; idx < item.size(); idx++ ) {
			out.println("Cmm arg " + idx + " is " + item.get(idx));
		}
	}

	public static void printArr (String[] item) {
		if( item == null ) {
			Logger.debugMessage("Array is null");
			return;
		}
		Logger.debugMessage("Array length is " + item.length);
		for( int idx = 0; idx < item.length; idx++ ) {
			Logger.debugMessage("Cmm arg " + idx + " is " + item[idx]);
		}
	}

	public static void printArr (String[] item, PrintStream out) {
		if( item == null ) {
			out.println("Array is null");
			return;
		}
		out.println("Array length is " + item.length);
		for( int idx = 0; idx < item.length; idx++ ) {
			out.println("Cmm arg " + idx + " is " + item[idx]);
		}
	}

	public static void printArr (Object[] item) {
		if( item == null ) {
			Logger.debugMessage("Array is null");
			return;
		}
		Logger.debugMessage("Array length is " + item.length);
		for( int idx = 0; idx < item.length; idx++ ) {
			Logger.debugMessage("Cmm arg " + idx + " is " + item[idx]);
		}
	}

	public static void printArr (Object[] item, PrintStream out) {
		if( item == null ) {
			out.println("Array is null");
			return;
		}
		out.println("Array length is " + item.length);
		for( int idx = 0; idx < item.length; idx++ ) {
			out.println("Cmm arg " + idx + " is " + item[idx]);
		}
	}

	/**
	 * Calls toString on each element, so a null element throws NullPointerException.
	 */
	public static String[] objArrToStrArr (Object[] item) {
		if( item == null || item.length == 0 )
			return new String[0];
		String[] retArr = new String[item.length];
		for( int i = 0; i < item.length; i++ )
			retArr[i] = item[i].toString();
		return retArr;
	}

	/**
	 * Converts only the first element; the other elements are ignored.
	 */
	public static Integer objArrToInteger (Object[] item) {
		if( item == null || item.length == 0 )
			return null;
		else
			return objToInteger(item[0]);
	}

	/**
	 * Parses the decimal text of toString; any failure, such as "12a" or a value outside int
	 * range, yields null instead of an exception.
	 */
	public static Integer objToInteger (Object item) {
		if( item == null )
			return null;
		try {
			return new Integer(Integer.parseInt(item.toString()));
		} catch( Exception e ) {
			return null;
		}
	}

	public static String[] vectorToStrArr (Vector item) {
		if( item == null || item.size() == 0 )
			return new String[0];
		Object[] obj = item.toArray();
		String[] retArr = new String[obj.length];
		for( int i = 0; i < obj.length; i++ )
			retArr[i] = obj[i].toString();
		return retArr;
	}

	public static Vector strArrToVector (String[] item) {
		if( item == null || item.length == 0 )
			return new Vector(0);
		Vector vec = new Vector(item.length);
		for( int idx = 0; idx < item.length; idx++ )
			vec.add(item[idx]);
		return vec;
	}

	/**
	 * Produces "key=value" strings in the Hashtable's enumeration order, which is not sorted.
	 * Example: a table mapping k to v gives {"k=v"}.
	 */
	public static String[] hashtableToStrArr (Hashtable item) {
		if( item == null || item.size() == 0 )
			return new String[0];
		String[] retArr = new String[item.size()];
		int pos = 0;
		for( Enumeration e = item.keys(); e.hasMoreElements();) {
			Object node = e.nextElement();
			retArr[pos++] = node.toString() + "=" + item.get(node);
		}
		return retArr;
	}

	/**
	 * Splits a path list on ':' but keeps a colon that follows a single ASCII letter starting a
	 * segment, treating it as a drive letter. Example: "C:/a:/b" gives {"C:/a","/b"}, and "a:b"
	 * stays whole. A null item makes the StringBuffer constructor throw.
	 */
	public static String[] pathStr2Array (String item) {
		int idx = 0;
		int lastIdx = 0;
		Vector vec = new Vector();
		StringBuffer sbf = new StringBuffer(item);
		for( ; idx < sbf.length(); idx++ ) {
			char pathchar = sbf.charAt(idx);
			if( pathchar == ':' ) {
				// A colon at the start of a segment, whether leading or doubled, is dropped by
				// moving the segment start past it.
				if( idx - lastIdx == 0 ) {
					lastIdx++;
					continue;
				}
				int pchCode = sbf.charAt(idx - 1);
				// a single letter before ':' is taken as a drive letter, not a separator
				if( idx - 1 == lastIdx
						&& ((pchCode >= 65 && pchCode <= 90) || (pchCode >= 97 && pchCode <= 122)) )
					continue;
				vec.add(item.substring(lastIdx, idx));
				lastIdx = idx + 1;
			}
		}
		// Adds the text after the last separator, if any is left.
		if( idx != 0 && idx > lastIdx )
			vec.add(item.substring(lastIdx, idx));
		return vectorToStrArr(vec);
	}

	public static int searchForEqual (String item, String[] arr) {
		return searchForString(item, arr, true);
	}

	public static int searchForContant (String item, String[] arr) {
		return searchForString(item, arr, false);
	}

	/**
	 * Returns the first index whose element equals item when mode is true, or contains item when
	 * mode is false. Null elements are skipped, and -1 means no match. Example: "b" in {"abc"}
	 * gives 0 for containment and -1 for equality.
	 */
	public static int searchForString (String item, String[] arr, boolean mode) {
		if( item == null || arr == null )
			return -1;
		int ret = -1;
		for( int i = 0; i < arr.length; i++ ) {
			if( arr[i] == null )
				continue;
			if( mode == true ) {
				if( item.equals(arr[i]) == true ) {
					ret = i;
					break;
				}
			} else if( arr[i].indexOf(item) != -1 ) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Removes howMuch elements starting at from. Example: {"a","b","c","d"}, from 1, howMuch 2
	 * give {"a","d"}. A range running past the end gives an empty array.
	 */
	public static String[] cut (String[] item, int from, int howMuch) {
		if( item == null || (item.length - howMuch) < 0
				|| (item.length - from - howMuch) < 0 )
			return new String[0];
		int len = item.length - howMuch;
		String[] retArr = new String[len];
		for( int i = 0; i < len; i++ )
			if( i >= from )
				retArr[i] = item[i + howMuch];
			else
				retArr[i] = item[i];
		return retArr;
	}

	public static Object[] cut (Object[] item, int from, int howMuch) {
		if( item == null || (item.length - howMuch) < 0
				|| (item.length - from - howMuch) < 0 )
			return new Object[0];
		int len = item.length - howMuch;
		// Creating the array with the input's component type means a String[] passed in comes back
		// as a String[], not a plain Object[].
		Object[] retArr = (Object[]) Array.newInstance(item.getClass().getComponentType(), len);
		for( int i = 0; i < len; i++ )
			if( i >= from )
				retArr[i] = item[i + howMuch];
			else
				retArr[i] = item[i];
		return retArr;
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static Class loadClass (String name) {
		Class cls = null;
		try {
			cls = Class.forName(name);
		} catch( java.lang.ClassNotFoundException cnfe ) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
		return cls;
	}
}
