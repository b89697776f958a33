/*
 * Exercises several classes of the lib package: the version command's output, the thread list
 * dump, object counting switched by a system property, licence checking, the List with its
 * ListItem links, AgingList, HashCache and the case-insensitive StringHashtable. Tests that read
 * dumps call TestHost.install first.
 */
package com.solritra.common.lib;

import com.solritra.TestHost;
import com.solritra.common.dump.DumpList;
import com.solritra.common.dump.DumpListItem;
import com.solritra.common.logging.Assertions;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

public class LibTest {

    @Test
    public void versionCommandPrintsTheProductVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The version command writes to System.out, so its output is captured and the original
        // stream is restored in finally, even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            MessageEngineVersion.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Acme MessageEngine 1.0.3.2-6945 (30 Oct 2012)", buffer.toString().trim());
    }

    @Test
    public void threadDumpListsARunningThreadWithItsStatus() throws Exception {
        TestHost.install();
        // running makes the test wait until the thread has set its status, and release keeps the
        // thread inside execute until the dump has been read.
        CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
        CRMBaseThread thread = new CRMBaseThread(true, "DumpProbe") {
            public void execute() {
                updateStatus("Probing");
                running.countDown();
                try { release.await(); } catch (InterruptedException ignore) { }
            }
            protected void handleOutOfMemory(OutOfMemoryError ome) { }
        };
        thread.start();
        running.await();
        String text = CRMThreadList.getInstance().getDump().getText();
        assertTrue(text, text.contains("| Current Service | Status"));
        assertTrue(text, text.contains("Probing"));
        release.countDown();
        thread.join();
        // Once execute returns and the thread has been joined, its status no longer shows in the
        // dump.
        assertFalse(CRMThreadList.getInstance().getDump().getText().contains("Probing"));
    }

    static class Probe extends CRMObject { }

    /**
     * Finds the object stats row whose first column ends with the Probe class name and reads its
     * third column as the count; with no such row the count is 0.
     */
    private static long probesCreated() {
        DumpList dump = (DumpList) CRMObject.getObjectStatsDump();
        for (Object item : dump.getDumpListItems())
            if (((DumpListItem) item).getDumpRow().getColumn(0).endsWith("LibTest$Probe"))
                return Long.parseLong(((DumpListItem) item).getDumpRow().getColumn(2));
        return 0;
    }

    @Test
    public void objectsAreCountedOnlyWhileMemoryDebuggingIsOn() {
        TestHost.install();
        new Probe();
        // The property is still unset, so this Probe is not counted.
        assertEquals(0, probesCreated());
        System.setProperty("com.solritra.common.lib.CRMObject.DebugMemory", "true");
        try {
            new Probe();
            new Probe();
            assertEquals(2, probesCreated());
        } finally {
            System.clearProperty("com.solritra.common.lib.CRMObject.DebugMemory");
        }
        new Probe();
        // With the property cleared again, the fourth Probe leaves the count at 2.
        assertEquals(2, probesCreated());
    }

    @Test
    public void licenceIsRefusedWithoutSignedKeys() {
        // src/test/resources holds a plain placeholder app key, outside any signed archive.
        assertNull(CertReader.verifyLicense());
    }

    static class Item extends ListItem {
        final int id;
        Item(int id) { this.id = id; }
        /**
         * qualified(1) matches odd ids, so both a (1) and c (3) qualify; which of them
         * getQualified returns depends on the direction of the search.
         */
        public boolean qualified(Object o) { return o.equals(id % 2); }
    }

    @Test
    public void listKeepsItsLinksThroughInsertMoveAndRemove() {
        // Both assertion switches are turned on before the list is changed.
        Assertions.setAssertActive(true);
        Assertions.setAssertValidActive(true);
        List list = new List();
        Item a = new Item(1), b = new Item(2), c = new Item(3);
        list.append(a);
        list.append(b);
        list.insert(c, b);            // a c b
        list.moveToTail(a);           // c b a
        assertEquals(3, list.itemCount());
        assertSame(a, list.getQualified(1));   // searched from the tail
        list.remove(b);
        assertFalse(b.amInList());
        // After b is removed the list is c a, so removeHead takes c and leaves a alone.
        assertSame(c, list.removeHead());
        assertSame(a, list.getListHead());
        assertTrue(list.isListSingleton());
    }

    @Test
    public void agingListExpiresTheOldestAtItsLimit() {
        AgingList<String> list = new AgingList<>(2);
        assertNull(list.put("a"));
        assertNull(list.put("b"));
        // The limit is 2, so the third put pushes out the oldest entry, "a", and returns it.
        assertEquals("a", list.put("c"));
        assertTrue(list.remove("b"));
        assertEquals("c", list.head());
    }

    @Test
    public void hashCachePushesOutTheLeastRecentlyUsed() {
        ArrayList<Object> removed = new ArrayList<>();
        HashCache cache = new HashCache(2, removed::add);
        assertNull(cache.put("a", 1));
        assertNull(cache.put("b", 2));
        cache.get("a");
        // Reading a made b the least recently used entry, so putting c pushes b out and returns
        // its value, 2.
        assertEquals(2, cache.put("c", 3));
        assertFalse(cache.containsKey("b"));
        assertNull(cache.put("a", 4));      // a known key replaces its value, pushing nothing out
        ArrayList<Object> keys = new ArrayList<>();
        for (Enumeration e = cache.getKeys(); e.hasMoreElements(); )
            keys.add(e.nextElement());
        // Keys come least recently used first: b was pushed out, c was put, then a was put again,
        // giving c then a.
        assertEquals(java.util.Arrays.asList("c", "a"), keys);
        // Pushing an entry out through put does not reach the callback; only remove below does,
        // passing the removed value.
        assertEquals(Collections.emptyList(), removed);
        assertEquals(4, cache.remove("a"));
        assertEquals(Collections.singletonList(4), removed);
        assertNull(cache.remove("a"));
    }

    @Test
    public void stringHashtableIgnoresCase() {
        StringHashtable table = new StringHashtable();
        table.put("Example.COM", "x");
        assertEquals("x", table.get("example.com"));
        assertTrue(table.containsKey("EXAMPLE.com"));
        assertEquals("x", table.remove("example.Com"));
        assertTrue(table.isEmpty());
    }
}
