/*
 * Implemented by objects that can produce a Dump of their state.
 */
package com.solritra.common.dump;

public interface Dumpable
{
	public Dump getDump();
}
