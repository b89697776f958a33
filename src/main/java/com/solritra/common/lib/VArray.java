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
        mergeSort(elements, new Object[elements.length], 0, elements.length, compare, ascending);
        for (int i = 0; i < elements.length; i++)
            setElementAt((T) elements[i], i);
    }

    // A plain merge sort: it never throws on a callback that is not consistent, and a tie keeps
    // the left element first.
    private static void mergeSort(Object[] elements, Object[] copy, int from, int to, Compare compare, boolean ascending)
    {
        if (to - from < 2)
            return;
        int middle = (from + to) >>> 1;
        mergeSort(elements, copy, from, middle, compare, ascending);
        mergeSort(elements, copy, middle, to, compare, ascending);
        System.arraycopy(elements, from, copy, from, to - from);
        for (int k = from, i = from, j = middle; k < to; k++)
        {
            boolean left = j >= to || (i < middle
                && (ascending ? compare.compare(copy[i], copy[j]) : compare.compare(copy[j], copy[i])) <= 0);
            elements[k] = left ? copy[i++] : copy[j++];
        }
    }
}
