package com.solritra.common.logging;

import com.solritra.common.lib.Util;

/**
 * The <code>Assertions</code> class can be used for any testing besides error and exception
 * handling; it provides assertion methods for checking pre- and post-conditions, invariants,
 * and the like.
 **/

public final class Assertions {
	private static boolean assertValidActive;
	
	public static boolean isAssertValidActive() { return assertValidActive; }
	public static void setAssertValidActive(boolean flag) { assertValidActive = flag; }
	
	/**
	 * Are failed assertions reported?
	**/
	private static boolean assertActive;
	
	/**
	 * assertActive starts false, so kcassert and assertSkip do nothing until setAssertActive(true)
	 * is called.
	 */
	public static boolean isAssertActive() { return assertActive; }
	public static void setAssertActive(boolean flag) { assertActive = flag; }

	/** Checks the condition and throws an AssertionFailure if condition is false. */	
	public static void kcassert(boolean condition) {
		// An empty message still throws; only the stack trace is missing.
		kcassert(condition, "");
	}
	
	public static void kcassert(boolean condition, Throwable t) {
		// The stack trace is built only when the condition fails, which keeps passing checks
		// cheap; the inner call still checks assertActive.
		if (!condition) kcassert(condition, Util.getStackTrace(t));
	}
	
	public static void kcassert(boolean condition, Throwable t, String message) {
		if (!condition) kcassert(condition, message + Util.newLine + Util.getStackTrace(t));
	}
	
	public static void kcassert(boolean condition, String message) {
		if (isAssertActive() && !condition) assertFailure(message);
	}
	
 	/**
	 * This method is the fallback for assertion and verification failures.
	 */
	static protected void assertFailure(String msg) {
 		throw new AssertionFailure(msg);
	}
	
 	/** Method assertSkip
  	 *  @param condition	Boolean condition that is being checked
 	*/
	public static void assertSkip(boolean condition) { 
		// Failures here are logged through Errors and never thrown.
		assertSkip(condition, "");
	}
	
 	/** Method assertSkip
  	 *  @param condition	Boolean condition that is being checked
  	 *  @param what			Message to print
 	*/
	public static void assertSkip(boolean condition, String what) {
		if (isAssertActive() && !condition) {
			// A null message drops the colon suffix, and the new Throwable records the caller's
			// stack.
			String msg = "Skipped assertion failure" + (what != null ? ": " + what : "") +
				Util.newLine + Util.getStackTrace(new Throwable());
			Errors.println(msg);
		}
	}
	
	/**
	 * Reports a resource that is still held when it should already have been freed.
	**/
	public static void assertResourceNull(String purpose, Object resource, Throwable t) {
		if (resource != null) {
			// Without a throwable, a new one captures the stack at the point where the late free
			// was detected.
			if (t == null) t = new Throwable();
			Errors.println("Resource freed late: " + (purpose != null ? purpose + ": " : "")
					+ resource + "\n" + Util.getStackTrace(t));
		}
	}

	public static void assertResourceNull(String purpose, Object resource) {
		assertResourceNull(purpose, resource, null);
	}
	
	public static void assertResourceNull(Object resource) {
		assertResourceNull(null, resource, null);
	}
	
}
