/*
 * A two-argument comparison callback over untyped objects.
 */
package com.solritra.common.lib;

public interface Compare
{
    int compare(Object object1, Object object2);
}
