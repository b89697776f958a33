package com.solritra.common.lib;

import java.util.Arrays;
import java.util.Vector;

/**
 * The project's Vector, with appending of another VArray and sorting through a Compare callback.
 */
public class VArray<T> extends Vector<T>
{
    public VArray()
    {
        super();
    }

    /**
     * Holds the array's elements in their order; a null array gives an empty VArray.
     */
    public VArray(T[] elements)
    {
        super(elements != null ? Arrays.asList(elements) : Arrays.<T>asList());
    }

    /**
     * Adds all elements of the other VArray at the end.
     */
    public synchronized void append(VArray<? extends T> other)
    {
        addAll(other);
    }

    /**
     * Orders the elements by the callback; equal elements keep their order.
     */
    @SuppressWarnings("unchecked")
    public synchronized void sort(Compare compare, boolean ascending)
    {
        Object[] elements = toArray();
        Arrays.sort(elements, (o1, o2) -> ascending ? compare.compare(o1, o2) : compare.compare(o2, o1));
        for (int i = 0; i < elements.length; i++)
            setElementAt((T) elements[i], i);
    }
}
