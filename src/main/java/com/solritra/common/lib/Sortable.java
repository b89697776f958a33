/*
 * Reports an item's start and end positions as plain ints.
 */
package com.solritra.common.lib;

public interface Sortable {

	public int getPosition();
	
	public int getEndPosition();
	
}
