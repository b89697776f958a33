package com.solritra.common.regexp;

/**
 * An <code>Exception</code> which may be thrown by the <code>com.solritra.common.regexp</code> package.
 * Typically, there will be an another <code>Throwable</code> involved, 
 * which is passed to the constructor of this class.  
 * The contained Throwable may be accessed by calling the method 
 * <code>getThrowable()</code> on the <code>MatcherException</code>.
 * <p>
 * Even though <code>java.lang.Exception</code> has the ability to pass itself
 * a cause/root exception, this class keeps the wrapped <code>Throwable</code> in its own field.
 * <p>
 * @see Matcher
 */
public class MatcherException extends Exception{
 
	/**
	 * super(s) passes only the message, so getCause() returns null. The wrapped throwable is
	 * reachable only through getThrowable().
	 */
	private Throwable throwable;  //contained exception
	
	/**
	 * Constructs this <code>MatcherException</code>,
	 * providing an error <code>String</code> and 
	 * an <code>Exception</code>, which will 
	 * be contained within the newly created  
	 * <code>MatcherException</code>.
	 *@param s A <code>String</code>, which indicates the error that occurred.
	 *@param ex a <code>Throwable</code>, which is to be wrapped within this <code>MatcherException</code>.
	 */
	public MatcherException(String s, Throwable ex){
		super(s);
		throwable=ex;
	}
	
	/**
	 * Returns the wrapped exception.
	 *@return a <code>Throwable</code>.
	 *@see Throwable
	 */
	public Throwable getThrowable(){
		// Null if the constructor was given null.
		return throwable;
	}
}
