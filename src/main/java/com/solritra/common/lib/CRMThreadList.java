/*
 * A single shared list that threads join and leave through their list items, with columns named by
 * CRMBaseThread's headers.
 */
package com.solritra.common.lib;

public class CRMThreadList extends List
{
    private static CRMThreadList instance = new CRMThreadList();

    private CRMThreadList()
    {
        super(CRMBaseThread.dumpListHeaders);
    }

    public static CRMThreadList getInstance()
    {
        return instance;
    }

    void remove(CRMBaseThread thread)
    {
        super.remove(thread.getListItem());
    }

    void append(CRMBaseThread thread)
    {
        super.append(thread.getListItem());
    }
}
