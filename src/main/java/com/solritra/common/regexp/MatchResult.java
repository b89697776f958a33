package com.solritra.common.regexp;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.logging.ComponentLoggerRegistry;

/**
 * A class, which foundation is based on <code>org.apache.oro.text.regex.MatchResult</code>.
 * <p>
 * This class is the CRM coupled version of the <code>MatchResult</code> interface in the Oro regexp package, 
 * a match result from the regular expression code. 
 * Once a regular expression is successfully 
 * matched against a given input string, a <code>MatchResult</code> is returned.
 * The <code>MatchResult</code> class is a container which keeps track of the 
 * position of matches (including groups within the matches) in the form of 
 * offsets into the input string. Additionally, the matched
 * region may be requested in string form by using the <code>group()</code> methods.
 * @see Matcher
 */
public class MatchResult extends CRMObject {

	/** to hold a real instance **/
	org.apache.oro.text.regex.MatchResult result;
	
	/**
	* Wraps the given Oro match result.
	* @param ms org.apache.oro.text.regex.MatchResult
	*/
	public MatchResult(org.apache.oro.text.regex.MatchResult ms) {
		// The Oro result is stored by reference, and every accessor below delegates to it.
		result = ms;
	}

	/**
	* Returns the offset of the start of group_number. group_number 0 represents the entire match. 
	* @param group_number
	* @return the offset
	*/
	public int begin(int group_number) {
		return result.begin(group_number);
	}

	/**
	* Returns the offset (in characters) from the beginning of a <code>PatternMatcherInput</code> 
	* to return the start of group_number. group_number 0 represents the entire match.
	* @param groupNumber
	*/
	public int beginOffset(int groupNumber) {
		return result.beginOffset(groupNumber);
	}

	/**
	* Returns the offset of the character following the end of group_number. group_number 0 represents the entire match. 
	* @param groupNumber
	*/
	public int end(int groupNumber) {
		return result.end(groupNumber);
	}
	
	/**
	* Returns the offset (in characters) from the beginning of a <code>PatternMatcherInput</code> 
	* to the character after the end of group_number. group_number 0 represents the entire match. 
	* @param groupNumber
	*/
	public int endOffset(int groupNumber) {
		return result.endOffset(groupNumber);
	}
	
	/**
	* Returns the String which matched group_number. group_number 0 represents the entire match. 
	* @param groupNumber
	*/
	public String group(int groupNumber) {
		
		// A group that took no part in the match yields null here, which the trailing-null count
		// in groups() relies on.
		return result.group(groupNumber);
	}
		
	/**
	* Return the number of groups which matched. group_number 0 represents the entire match.
	* Therefore, the minimum return value of this method is 1.
	* @return the length.
	*/
	public int groups() {
		// take out trailing null groups.
		int gps = result.groups();
		// Walks from the last group down, dropping each trailing group whose text is null and
		// stopping at the first non-null one. For example, 4 groups with groups 2 and 3 null gives
		// 2. If every group were null the count would reach 0.
		for (int i=gps; i-- >0; ) {
			String gpString = result.group(i);
			// Logs every group inspected, including its matched text, under "MRVV" on each call.
			ComponentLoggerRegistry.getComponentLogger("MRVV").println(
			"group i: " + i + " string: " + gpString + " gps: " + gps);
			if (gpString != null) {
				break;
			} else {
				gps --;
			}
		}
		ComponentLoggerRegistry.getComponentLogger("MRVV").println("gps: " + gps);
		return gps;
	}
	
	/**
	* As per the CharSequence interface.
	* @return the length of this result.
	*/
	public int length() {
		return result.length();
	}

	/**
	* Gets a detailed readable message for this object.
	* @return The string as described above.
	*/
	public String toString() {
		return result.toString();
	}
}
