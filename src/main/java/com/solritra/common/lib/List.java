package com.solritra.common.lib;

import com.solritra.common.dump.Dump;
import com.solritra.common.dump.DumpList;
import com.solritra.common.dump.DumpListItem;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.Errors;

/** 
 * List implements a double linked list that can be traversed in either
 * direction. Items on the list must be descendants of ListItem.
 *
 * *	Rules:
 * 		1) item.next == null iff item is the last
 * 		   item on the list; items are cleared after
 * 			 removal
 * 		2) head/tail pointers null iff no items in the list
 * 		3) head/tail pointers may not point at same item
 * 		   if the list contains more than one item
 * 		4) re-ordering simply requires moving the pointers
 * 		   around (see moveToHead and moveToTail)
 * 		5) assertValid () may be called anytime to
 * 		   verify the status of list rules.
 */ 
public class List extends CRMObject {

	private static boolean debug = false; // general debug enable flag
	
	public static void setDebug(boolean b) {
		debug = b;
	}


	/** Defines the doubly linked list for list items */
	private ListItem head = null;
	private ListItem tail = null;
	
	/** Maintains item count so to avoid list traversals */
	private int cItem = 0;

	/** String describing headers in getDump() */
	private String[] dumpListHeaders = null;

	// ---
	
	public List() {
		this (null);
	}
	
	/**
	 * @param dumpListHeaders string array describing each field in a list item.
	 * 			May be null.
	 */
	public List (String[] dumpListHeaders) {
		this.dumpListHeaders = dumpListHeaders;
	}

	/**
	 * Checks the list rules and returns at once unless assertion checking is active. It walks
	 * every item, so each mutator pays a full traversal before and after it runs.
	 */
	public synchronized void assertValid () {
		if (!Assertions.isAssertValidActive()) {
			return;
		}

		if (this.cItem == 0) {
			Assertions.kcassert (	(this.head == null) && (this.tail == null));
		} else {
			// A non-empty list must have a head with no prev and a tail with no next.
			Assertions.kcassert (	(this.head.prev == null) && (this.tail.next == null));

			if (this.cItem == 1) {
				Assertions.kcassert (this.head == tail);
			}
		
			int cli = 0;
			for (ListItem cur = this.head; cur != null; cur = cur.next) {
				this.assertValidLi (cur);
				++cli;	
			}
			Assertions.kcassert (cli == this.cItem);
		}
	}

	
	/**
	 * Rule: li must belong to this list, and each neighbour must point back at li.
	 */
	synchronized void assertValidLi (ListItem li) {
		
		if (!Assertions.isAssertValidActive()) {
			return;
		}

		Assertions.kcassert (!this.isListEmpty ());
		Assertions.kcassert (li.parent == this);
	
		Assertions.kcassert (	(li.next == null) ||
							 (li.next.prev == li && li.next.parent == this) );
		Assertions.kcassert (	(li.prev == null) ||
						   		(li.prev.next == li && li.prev.parent == this) );
	}


	public ListItem getListHead() { return head; }

	public final int itemCount()	{ return cItem; }

	/** Clears (removes) all items from the list */
	public synchronized void clearAll() { 
		// removeHead clears each item's links, so removed items may be put on any list again.
		while (!this.isListEmpty ()) {
			removeHead ();
		}
	}

	/** insert li before liBefore */
	public synchronized void insert (ListItem li, ListItem liBefore) {
		this.assertValid ();
		this.assertValidLi (liBefore);

		// li must not be on any list; liBefore must already be on this one.
		Assertions.kcassert (li.next == null && li.prev == null && li.parent == null);

		li.parent = this;
	
		li.next = liBefore;
		// li.prev must take liBefore's old prev before the next line overwrites it. The else
		// branch below then links that old prev forward to li.
		li.prev = liBefore.prev;
		liBefore.prev = li;
		
		if (liBefore == this.head) {
			this.head = li;
		} else {
			li.prev.next = li;
		}

		++this.cItem;

		this.assertValid ();
	}
	
	/** insert li at front of list */
	public synchronized void insert (ListItem li) {
		// An empty list has no item to insert before, so append makes li both head and tail.
		if (this.head == null) {
			/* empty list */
			this.append (li);
		} else {
			this.insert (li, this.head);
		}
	}
	
	/** append li at back of list */
	public synchronized void append (ListItem li)	{
		this.assertValid ();

		// The in-use check runs only when debug is set.
		if (debug) {
			if ((li.next   != null) ||
				(li.prev   != null) ||
				(li.parent != null) ) {
				Errors.println("ERROR: List.append(li) -- item is in use: next = " + li.next + 
																"; prev = " + li.prev +
																"; parent = " + li.parent);
				Assertions.kcassert (false);
			}
		}
		li.parent = this;

		/*
		 * tail
		 */
		if (this.tail == null) {
			/* empty list */
			this.tail = li;
			this.head = li;
		} else {
			this.tail.next = li;
			li.prev = this.tail;
			this.tail = li;
		}
		++this.cItem;

		this.assertValid ();
	}

	/** removeHead() removes the head element on the list */
	public synchronized ListItem removeHead() {
		ListItem	li=null;

		this.assertValid ();

		if (this.isListEmpty ()) return null;

		li = this.head;

		// In a one-item list the head is also the tail, so both pointers must become null.
		if (this.isListSingleton()) {
			this.tail = this.head = null;
		} else {
			this.head = this.head.next;
			this.head.prev = null;
		}

		--this.cItem;
		// Cleared only after head is moved, so li no longer reads as being in a list.
		li.clearListAssociations();

		this.assertValid ();
		return li;
	}

	/** remove (li) removes li from the list wherever li may be */
	public synchronized void remove (ListItem li) {
		this.assertValid ();
		this.assertValidLi (li);

		/*
		 * head?
		 */
		if (li == this.head) {
			// removeHead covers the head case, including a one-item list, and clears li's links.
			ListItem qli = removeHead ();

			Assertions.kcassert (qli == li);
			return;
		}

		// Past the head check li is not the head, so at least two items remain and li has a prev.
		Assertions.kcassert (!this.isListSingleton());

		/*
		 * tail?
		 */
		if (li == this.tail) {
			this.tail = this.tail.prev;
			this.tail.next = null;
		} else {
			li.prev.next = li.next;					
			li.next.prev = li.prev;
		}

		--this.cItem;

		li.clearListAssociations ();

		this.assertValid ();
	}

	/** getQualified () searches the list for an item to qualify a predicate. */
	public synchronized ListItem getQualified(Object o) {

		// Searches from tail to head, so the qualifying item nearest the tail is returned.
		for (ListItem li = tail; li != null; li = li.prev) {
			if (li.qualified(o))	return li;
		}

		return null;
	}

	public synchronized void moveToTail(ListItem li) {
		this.assertValid ();
		this.assertValidLi(li);

		if (li == this.tail)
			return;

		// li is the head but not the tail, so head.next exists. cItem is unchanged because li is
		// only relinked.
		if (li == this.head) {
			this.head = this.head.next;
			this.head.prev = null;
		} else {
			li.prev.next	= li.next;					
			li.next.prev	= li.prev;
		}

		this.tail.next	= li;
		li.prev			= this.tail;
		li.next			= null;
		this.tail		= li;

		this.assertValid();
	}

	synchronized void moveToHead(ListItem li) {
		this.assertValid();
		this.assertValidLi(li);

		if (li == this.head) return;

  		// li is the tail but not the head, so tail.prev exists.
  		if (li == this.tail) {
    	   this.tail      = this.tail.prev;
    	   this.tail.next = null;
  		} else {
		   li.prev.next = li.next;
		   li.next.prev = li.prev;
  		}

   		this.head.prev = li;
   		li.prev        = null;
   		li.next        = this.head;
   		this.head      = li;

		this.assertValid ();
	}

	/**
	 * Emptiness is judged by head and singleton by cItem. The two agree only while the list rules
	 * hold.
	 */
	public final boolean isListEmpty() { return this.head == null; }

	public final boolean isListSingleton() {
		return (this.cItem == 1); 
	}
	
	/**
	 * @return Dump object, a specialized Vector(Array) containing the items.
	 */
	public Dump getDump() {

		VArray vItems = new VArray();
		// Items whose getDumpListItem returns null are left out of the dump.
		for (ListItem li = this.head; li != null; li = li.getNext()) {
			DumpListItem dli = li.getDumpListItem();
			if (dli != null) {
				vItems.addElement(dli);
			}
		}
		return new DumpList(dumpListHeaders, vItems);
	}

}
