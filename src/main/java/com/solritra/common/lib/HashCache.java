package com.solritra.common.lib;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A size-limited cache keyed like a Hashtable. When a new key comes into a full cache, the least
 * recently used entry is pushed out and its value returned to the caller.
 */
public class HashCache
{
    private int size;
    private HashCacheListener listener;
    private Hashtable<Object, HashCacheEntry> table = new Hashtable<Object, HashCacheEntry>();
    /** Least recently used first. */
    private HashCacheEntry head = null;
    private HashCacheEntry tail = null;

    public HashCache(int size)
    {
        this(size, null);
    }

    /**
     * @param listener told of each entry that remove takes out; may be null
     */
    public HashCache(int size, HashCacheListener listener)
    {
        this.size = size;
        this.listener = listener;
    }

    /**
     * The value for the key, or null; a found entry becomes the most recently used.
     */
    public synchronized Object get(Object key)
    {
        HashCacheEntry entry = table.get(key);
        if (entry == null)
            return null;
        unlink(entry);
        link(entry);
        return entry.value;
    }

    /**
     * Stores the value as the most recently used entry.
     *
     * @return the value pushed out to make room, or null
     */
    public synchronized Object put(Object key, Object value)
    {
        HashCacheEntry entry = table.get(key);
        if (entry != null) {
            entry.value = value;
            unlink(entry);
            link(entry);
            return null;
        }
        Object pushedOut = null;
        if (table.size() >= size && head != null) {
            HashCacheEntry oldest = head;
            unlink(oldest);
            table.remove(oldest.key);
            pushedOut = oldest.value;
        }
        entry = new HashCacheEntry(key, value);
        table.put(key, entry);
        link(entry);
        return pushedOut;
    }

    /**
     * Takes the entry out and tells the listener of its value.
     *
     * @return the removed value, or null when the key was not cached
     */
    public Object remove(Object key)
    {
        HashCacheEntry entry;
        synchronized (this) {
            entry = table.remove(key);
            if (entry == null)
                return null;
            unlink(entry);
        }
        if (listener != null)
            listener.objectRemoved(entry.value);
        return entry.value;
    }

    public synchronized boolean containsKey(Object key)
    {
        return table.containsKey(key);
    }

    public synchronized Enumeration getKeys()
    {
        return new HashCacheEnumerator(head, EnumerationType.keys);
    }

    public synchronized Enumeration getElements()
    {
        return new HashCacheEnumerator(head, EnumerationType.elements);
    }

    /**
     * The entry's own next link stays as it was, so an enumeration standing on it goes on.
     */
    private void unlink(HashCacheEntry entry)
    {
        if (entry.prev != null)
            entry.prev.next = entry.next;
        else
            head = entry.next;
        if (entry.next != null)
            entry.next.prev = entry.prev;
        else
            tail = entry.prev;
        entry.prev = null;
    }

    private void link(HashCacheEntry entry)
    {
        entry.next = null;
        entry.prev = tail;
        if (tail != null)
            tail.next = entry;
        else
            head = entry;
        tail = entry;
    }
}
