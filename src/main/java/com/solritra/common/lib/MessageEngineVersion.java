package com.solritra.common.lib;

/**
 * Keep track of version details.
 */
public class MessageEngineVersion {

	/**
	 * version string is "<productName> <major>.<minor>.<interim>.<sub-interim>-<revision> (<productDate>)"
	 */
	public static String version = MessageEngineVersion.productName + " 1.0.3.2-" + MessageEngineVersion.productRevision + " (" + MessageEngineVersion.productDate + ")";

	/**
	 * version is built from these before they are declared. This works because they are
	 * compile-time constants, inlined into its initializer.
	 */
	public static final String productName = "Acme MessageEngine";	
	public static final String productDate = "30 Oct 2012";	
	public static final String productRevision = "6945";	

  /** Creates a new instance of MessageEngineVersion */
  public MessageEngineVersion () {

  }

  /**
   * Prints version to stdout
   */ 
  public static void main(String args[]) {
  	System.out.println(MessageEngineVersion.version);
  }

}
