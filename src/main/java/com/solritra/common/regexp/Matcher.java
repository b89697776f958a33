package com.solritra.common.regexp;

import com.solritra.common.lib.CRMObject;

import java.io.Serializable;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A fully implemented class which simplifies 
 * the use of the <code>org.apache.oro.regexp.Perl5Matcher</code> object.
 * The principle use of this class is to test whether a Java <code>String</code> is matched by a given regular expression.
 * The code snippet below demonstrates the use of this class:<br>
 * <pre>
 * String regex;
 * String input;
 * try{
 * 	Matcher matcher = new Matcher(regex);
 * 	System.out.println(matcher.matched(input));
 * }catch(MatcherException ex){
 * 	// handle exception
 * }
 * </pre>
 */
public class Matcher extends CRMObject implements Serializable {
	
	/**
	 * Compiled once in the constructor and reused by every matched() call.
	 */
	Pattern pattern;
	String regExpression;

	/**
	* Constructs a case insensitive object.
	*/
	public Matcher(String pRegExp) throws MatcherException {
		// Passing false selects CASE_INSENSITIVE_MASK, so this constructor ignores case.
		this(pRegExp, false);
	}
	
	/**
	* General construction method.
	*/
	public Matcher(String pRegEx, boolean caseMatters) throws MatcherException {
        // Create a new Perl5 Pattern Compiler instance
        PatternCompiler compiler = new Perl5Compiler();
        
		// READ_ONLY_MASK is set in both branches, so the one compiled pattern can be used by
		// several Perl5Matcher instances at once. That is why matched() makes a fresh matcher per
		// call.
		try {
			// Compile the Perl5 pattern expression
			if(caseMatters)
				pattern = compiler.compile(pRegEx,
						Perl5Compiler.READ_ONLY_MASK);
			else
				pattern = compiler.compile(pRegEx,
						Perl5Compiler.READ_ONLY_MASK | Perl5Compiler.CASE_INSENSITIVE_MASK);
		} catch (MalformedPatternException malformedPatternException) {
			// The Oro exception is kept as the wrapped throwable, reachable through
			// getThrowable().
			throw new MatcherException("Bad regular expression: (" + pRegEx + ")",
					malformedPatternException);
		}
		
	}

	/**
	 * return a result, if the "input" string be matched with expression setup.
	 * @param input string to be matched.
	 * @return the result, null if no match.
	 */
	public MatchResult matched(String input) {
	    
		// Create a new Perl5 Pattern Matcher instance
        PatternMatcher matcher = new Perl5Matcher();
       
        // Create an input wrapper for the OROMatcher to accept
        PatternMatcherInput perlInput = new PatternMatcherInput(input);  
		// match the pattern, pattern is already compiled.
        if (matcher.contains(perlInput, pattern)) { 
            // contains() finds the pattern anywhere in the input, not only as a whole-string
            // match. The result is the first match found.
            return new MatchResult(matcher.getMatch());
        }
        // A miss is reported as null, not an exception, so callers must check.
        return null;
	}	
}
