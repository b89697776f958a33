package com.solritra.common.lib;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An ordered list that expires entries by taking them off the head if
 * the number of current elements reaches a certain limit
 * when inserting new elements at the tail
 * 
 */
public final class AgingList<Key> extends CRMObject
{
    /** The limit variable specifies the capacity of this AgingList. */
    private int limit;

    /** The queue holding the items, oldest at the head. */
    private ConcurrentLinkedQueue<Key> queue;
    
    /** Constructor */
    public AgingList(int limit)
    {
        this.limit = limit;
        queue = new ConcurrentLinkedQueue<>();
    }

    /** put - insert the argument item, returning the expired head item if any. */
    public synchronized Key put(Key item)
    {
        Key removedItem = null;
        // At most one head item expires per put. E.g. with limit 2, putting a, b, c returns null,
        // null, a. A limit of 0 behaves like 1.
        if (isFull()) {
            removedItem = queue.poll();
        }
        queue.offer(item);
        return removedItem;
    }

    /** remove - remove the argument item. */
    public synchronized boolean remove(Key item)
    {
        return queue.remove(item);
    }
    
    /** isFull - return true if there aren't any available slots. */
    private boolean isFull()
    {
        // ConcurrentLinkedQueue.size() walks the whole queue, so each put costs time linear in the
        // list length.
        return queue.size() >= limit;
    }
    
    /** head - remove and return the head of the list */
    public synchronized Key head()
    {
        return queue.poll();
    }
    
    /** iterator - part of the list api. */
    public Iterator<Key> iterator()
    {
        // Not synchronized; iteration over the concurrent queue is weakly consistent and may miss
        // or include items put or removed meanwhile.
        return queue.iterator();
    }
    
    /** size - part of the list api. */
    public int size()
    {
        return queue.size();
    }
    
}
