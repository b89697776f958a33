/*
 * Walks a singly linked chain of HashCacheEntry nodes from a given head along each node's next
 * field. For each node it returns the key, the value or the node itself, according to the chosen
 * EnumerationType.
 */
package com.solritra.common.lib;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashCacheEnumerator implements Enumeration
{
    EnumerationType enumType;
    /**
     * Next node to return; null marks the end, including when the chain started with a null head.
     */
    HashCacheEntry current;

    HashCacheEnumerator(HashCacheEntry head, EnumerationType enumType)
    {
        this.enumType = enumType;
        this.current = head;
    }
    
    public boolean hasMoreElements()
    {
        return current != null;
    }
    
    /**
     * Takes the element before advancing, so in entries mode the node returned is the one just
     * passed; once past the end it throws NoSuchElementException.
     */
    public Object nextElement()
    {
        Object element = null;
        if (current == null)
            throw new NoSuchElementException("HashCacheEnumerator");
        switch (enumType)
        {
            case keys:
                element = current.key;
                break;
            case elements:
                element = current.value;
                break;
            case entries:
                element = current;
                break;
            default:
                throw new InvalidArgumentException("Unknown enumeration type: "+enumType);
        }
        current = current.next;
        return element;
    }
}
