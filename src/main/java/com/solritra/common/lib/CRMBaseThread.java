package com.solritra.common.lib;

import com.solritra.common.logging.AssertionFailure;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.Log;

/**
 * <b>CRMBaseThread</b> is a thread class that implements some functionality that
 * we'd like to appear in all of the threads that we create. It is associated
 * with a list item that knows about its parent thread and the
 * thread's current status.<p>
 *
 * It is the responsibility for individual program classes to integrate their
 * execution, termination, and error functionality with this basic thread
 * framework. Error classes may want to trap exceptions and log them, rather
 * than letting them propagate all of the way to the run method.
 * This provides the very basic frame work for marking a thread dead and
 * removing it from our thread list.<p>
 *
 * @see Thread
 **/
public abstract class CRMBaseThread extends Thread
{
    /**
     * Set up an instance of this base thread. Initialize status to something, 
     * add it into the list of CRM threads, and assign a default name if a 
     * name is not provided.
     **/
    public CRMBaseThread() {
        this(false, null);
    }

    public CRMBaseThread(String name) {
        this(false, name);
    }

    public CRMBaseThread(boolean enableTraceUpdates) {
        this(enableTraceUpdates, null);
    }

    /**
     * @param enableTraceUpdates Use a different style of ListItem in this
     *  thread.
     * @param name String to associate with this thread object
     **/
    public CRMBaseThread(boolean enableTraceUpdates, String name) {        

        // The list item must exist before append() and setColumnValue(), which both use it.
        threadListItem = new CRMThreadListItem(this, enableTraceUpdates);
        // The thread is listed when constructed, not when started, and stays listed until leave().
        CRMThreadList.getInstance().append(this);

        // set displayed column values
        setColumnValue(CRMTL_COL_CUR_SERVICE, null);
        // Field initializers have already run at this point, so szStatus is "Created" and szTarget
        // is null, shown as "".
        setColumnValue(CRMTL_COL_RUN_STATUS, szStatus);
        setColumnValue(CRMTL_COL_TARGET_OBJ, szTarget);
        
        if( name == null) 
        {
            // E.g. class a.b.Worker with instanceCount 4 is named "Worker-4".
            name = getClass().getName();
            int dot = name.lastIndexOf('.');
            // use the unqualified class name
            if( dot != -1 )
                name = name.substring(dot+1);

            // add a differentiator to the name in case there are many of the same class
            name += "-" + instanceCount;
        }
        setName(name);

        // Counted for named threads too, so default-name suffixes can skip numbers.
        instanceCount++;
    }

    /**
     * Header order matches the column indices below.
     */
    public static final String dumpListHeaders[] = {
    "Current Service",
    "Status",
    "Target Object"};

    protected final static int CRMTL_COL_CUR_SERVICE       = 0;
    protected final static int CRMTL_COL_RUN_STATUS        = 1;
    protected final static int CRMTL_COL_TARGET_OBJ        = 2;
    /**
     * Equals the number of columns and the length of dumpListHeaders.
     */
    protected final static int CRMTL_COL_MAX               = 3;

    /** A list item associated with this CRMBaseThread */
    private CRMThreadListItem           threadListItem;
    /**
     * Returns null after leave().
     */
    public ListItem getListItem(){
        return threadListItem;
    }

    public static CRMBaseThread getThreadFromListItem(ListItem li)
    {
        // Rejects items not created by this class before the cast.
        Assertions.kcassert(li instanceof CRMThreadListItem);
        return ((CRMThreadListItem) li).getCRMThread();
    }

    protected String szStatus = "Created";
    protected String szTarget  = null;
    protected int cbTransferred = 0;

    /*
     * Have the tracelist column values reflect this change.
     */
    protected void setColumnValue(int field, String szValue)
    {
        // A null value is shown as an empty column.
        if( szValue == null )
            szValue = "";
        this.threadListItem.setGUIColumnDescription(field, szValue);
    }
    
    protected void setColumnValue(int field, int value)
    {
        this.threadListItem.setGUIColumnDescription(field, Integer.toString(value));
    }
    
    public synchronized void updateStatus(String szStatus){
        // An unchanged status skips the list item update.
        if( !this.szStatus.equals(szStatus) )
        {
            this.szStatus = szStatus;
            setColumnValue(CRMTL_COL_RUN_STATUS, szStatus);
        }
    }

    /**
     * This method should handle the guts of the operation of this object
     * and can be thought of as the 'main' for a distinct thread of execution
     * in a CRM application. The run method is just
     * a bit of wrapping that makes sure that properly handle threads
     * death, memory problems, and runtime failure
     **/
    abstract public void execute();

    /**
     * Run executes this thread and is responsible for handling exceptional
     * conditions.
     **/
    public void run()
    {
        // Every outcome except ThreadDeath falls through to the single leave() at the end.
        // ThreadDeath calls leave() itself and is rethrown so the thread still dies.
        try{
            execute();
        }
        catch( OutOfMemoryError ome )
        {
            // After the handler returns, leave() still runs.
            handleOutOfMemory(ome);
        }
        catch( ThreadDeath td )
        {
            // leave() the thread list here, and
            // re throw the thread death exception.
            Log.println ("ThreadDeathException: " + td);
            leave();
            throw td;
        }
        catch( AssertionFailure af )
        {
            // Assertion failures are escalated under a different code than other throwables.
            new CRMError(3005, af).escalateCritical();
        }
        catch( Throwable tr )
        {
            // any other unknown run-time failure
            new CRMError(3006, tr).escalateCritical();
        }
        leave();
    }

    /**
     * Derived classes should implement this method to handle out of memory
     * errors.
     **/
    protected abstract void handleOutOfMemory( OutOfMemoryError ome );

    /**
     * Update the thread to terminated.
     * Remove this from the list of active threads.
     * Release all back pointers
     **/
    public void leave()
    {
        // Runs first because setColumnValue() needs threadListItem, which is nulled at the end of
        // this method.
        updateStatus("TERMINATING");

        // Remove this thread from the thread list.
        CRMThreadList.getInstance().remove(this);

        // Removal must really take the item off the list before the back pointer is cleared.
        Assertions.kcassert( threadListItem.amInList() == false );
        // Breaks the item-to-thread link so an item still held elsewhere does not keep this thread
        // reachable. After leave() no column can be updated.
        threadListItem.clearCRMThread();

        // Break usage
        threadListItem = null;
    }

    /** The static count of the number of CRMBaseThreads instantiated. */
    protected static int instanceCount = 0;

    /**
     * An integral part of the base thread is the information that we
     * associate with it. This list item knows about the container CRMBaseThread.
     */
    protected class CRMThreadListItem extends ListItem
    {
        private CRMBaseThread crmThread;

        CRMThreadListItem(CRMBaseThread crmThread, boolean enableTraceUpdates)
        {
            super(enableTraceUpdates ? CRMTL_COL_MAX : 0);
            this.crmThread = crmThread;
        }

        private CRMBaseThread getCRMThread()
        {
            return crmThread;
        }

        private void clearCRMThread()
        {
            crmThread = null;
        }
    }

}
