package com.solritra.common.lib;

import com.solritra.common.dump.DefaultDumpListItem;
import com.solritra.common.dump.DumpListItem;
import com.solritra.common.logging.Assertions;

import java.io.Serializable;

/**
 * ListItem defines an item in a ListChain. ListItem describes a
 * basic data structure representing an item in a double chained List.
 * The List data structure maintains both forward and backward traversal
 * so ListItems may be removed in constant time. Item that requires
 * List definitions must derive from ListItem.
 * 
 * It is not enough that List assure consistent behavior across
 * list ADTs. People who attach to ListItems may hurt themselves.
 *
 * In particular, the fields of ListItem may not be touched directly except
 * by the link manipulation methods defined herein.
 */
public class ListItem extends CRMObject implements Serializable
{
	/*
	 * address gui item columns by their names
	 */
	public int GUI_COLUMN_INVALID = -1;

    /** rep */
    protected ListItem	prev	= null;
    /**
     * Only List and clearListAssociations should change these links.
     */
    protected ListItem	next	= null;
    protected List		parent	= null;

	private DefaultDumpListItem defaultDumpListItem = null;

	/**
	 * With cols of zero or less no dump item is made. The setGUIColumnDescription calls then do
	 * nothing, and List.getDump skips this item.
	 */
	public ListItem(int cols) {
		if (cols > 0) {
			defaultDumpListItem = new DefaultDumpListItem (cols);
		}
	}
	
	public ListItem() {
	}
			
	/**
	 * This is a dangerous method that requires ListItem subclasses to
	 * call super.clone().
	 */
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies the links too. They are cleared so the clone is not taken to be on
		// the original's list.
		ListItem clone = (ListItem) super.clone();
		clone.clearListAssociations();
		return clone;
	}
	
	protected DumpListItem getDumpListItem() {
		return defaultDumpListItem;
	}

	/**
	 * Leaves the item unlinked, as List requires before insert or append.
	 */
	public final void clearListAssociations() {
		next = null;
		prev = null;
		parent = null;		
	}
	
	public void setGUIColumnDescription(int col, String sz) {
		if (defaultDumpListItem != null) {
			defaultDumpListItem.setColumnValue(col, sz);
		}
	}

	public void setGUIColumnDescription(int col, int value) {
		if (defaultDumpListItem != null) {
			defaultDumpListItem.setColumnValue(col, Integer.toString(value));
		}
	}

	public void setGUIColumnDescription(int col, double value) {
		if (defaultDumpListItem != null) {
			defaultDumpListItem.setColumnValue(col, Double.toString(value));
		}
	}
	
	public final ListItem getNext() {
		return next;
	}


	/**
	 * @return true if this item resides on a list
	 */
	public final boolean amInList() {
		// Rule: an item with no parent must have no neighbours.
		Assertions.kcassert (this.parent != null || (this.next == null && this.prev == null));		
		return (this.parent != null);
	}

	/**
	 * @return true if this item resides on the given list
	 */
	public final boolean amInList(List list) {
		Assertions.kcassert (this.parent != null || (this.next == null && this.prev == null));		
		return (this.parent == list);
	}

	/**
	 * Subclasses override this for List.getQualified. The default matches nothing.
	 */
	public boolean qualified(Object o) { return false; }
};
