/*
 * Checks DumpTable's text and HTML rendering, its column sort, and how DumpTable and DumpList
 * merge another dump through addDump. Each test builds a fresh table through table(), so sorting
 * or merging in one test never reaches another.
 */
package com.solritra.common.dump;

import com.solritra.TestHost;
import org.junit.Test;

import static org.junit.Assert.*;

public class DumpTableTest {

    /**
     * Two rows with a text column and a numeric column, added out of order so that a sort has
     * something to change.
     */
    private static DumpTable table() {
        DumpTable table = new DumpTable(new String[] {"Name", "Count"});
        table.addRow(new DumpRow(new String[] {"bbb", "12"}));
        table.addRow(new DumpRow(new String[] {"a", "5"}));
        return table;
    }

    @Test
    public void textPadsTextLeftAndNumbersRight() {
        // Text is laid out as the top border, the header, lines[2] between header and rows (not
        // checked), then one line per row. Name is 4 wide because the header outgrows "bbb", and
        // Count is 5 wide, so "12" gets three spaces on its left; the 16 dashes match the
        // 16-character rows.
        String[] lines = table().getText().split("\\R");
        assertEquals("----------------", lines[0]);
        assertEquals("| Name | Count |", lines[1]);
        assertEquals("| bbb  |    12 |", lines[3]);
        assertEquals("| a    |     5 |", lines[4]);
    }

    @Test
    public void sortComparesNumbersAsNumbers() {
        DumpTable table = table();
        table.sort(1);
        // Ascending numeric order puts 5 before 12, the reverse of string order, where "12" sorts
        // before "5".
        assertTrue(table.getText().indexOf("5 |") < table.getText().indexOf("12 |"));
        table.sort(1, false);
        assertTrue(table.getText().indexOf("12 |") < table.getText().indexOf("5 |"));
    }

    @Test
    public void sortsAColumnMixingNumbersAndText() {
        String[] values = {"9", "10", "127.0.0.1:25"};
        DumpTable table = new DumpTable(new String[] {"Peer"});
        // Each of the 32 digits picks one of the three values, so the sort must order numeric and
        // non-numeric cells against each other; 32 rows plus the four frame lines give 36 lines.
        for (char c : "20012021212011112202110020220201".toCharArray())
            table.addRow(new DumpRow(new String[] {values[c - '0']}));
        table.sort(0);
        assertEquals(36, table.getText().split("\\R").length);
    }

    @Test
    public void htmlAlignsNumericCellsRight() {
        String html = table().getHtml();
        assertTrue(html.startsWith("<table border=2>"));
        assertTrue(html.contains("<th> <DIV ALIGN=\"left\">Count</DIV>"));
        assertTrue(html.contains("<td> <DIV ALIGN=\"right\">12</DIV>"));
        assertTrue(html.contains("<td> <DIV ALIGN=\"left\">bbb</DIV>"));
    }

    @Test
    public void onlyEqualHeadersMerge() {
        DumpTable table = table();
        assertTrue(table.addDump(table()));
        assertFalse(table.addDump(new DumpTable(new String[] {"Name", "Total"})));
        // Two merged tables of two rows each give four rows plus four frame lines; the refused
        // table adds no rows.
        assertEquals(8, table.getText().split("\\R").length);

        TestHost.install();
        String[] headers = {"Key"};
        DumpList list = new DumpList(headers, new DumpListItem[] {new DefaultDumpListItem(new String[] {"x"})});
        assertTrue(list.addDump(new DumpList(headers, new DumpListItem[] {new DefaultDumpListItem(new String[] {"y"})})));
        assertFalse(list.addDump(new DumpList(new String[] {"Other"}, new DumpListItem[0])));
        String text = list.getText();
        // DumpList text puts a Node/Component column first, which reads host1/vm2 after
        // TestHost.install.
        assertTrue(text, text.contains("| Node/Component | Key |"));
        assertTrue(text, text.contains("| host1/vm2      | y   |"));
    }
}
