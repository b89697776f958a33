/*
 * Wraps byte-array streams in CRMOutputStream and CRMInputStream under one name and checks the
 * per-name counts that both classes report: streams current, created and destroyed, and bytes
 * transferred. It also checks that a stream drops out of the report once it is closed or released,
 * and that a closed output stream refuses further writes.
 */
package com.solritra.common.io;

import com.solritra.TestHost;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;

public class StreamTest {

    @Test
    public void streamsCountBytesAndReportOnlyOpenOnes() throws IOException {
        TestHost.install();
        CRMOutputStream out = new CRMOutputStream("StreamTest", new ByteArrayOutputStream());
        out.write("hello".getBytes(), 0, 5);
        out.write('!');
        CRMInputStream in = new CRMInputStream("StreamTest", new ByteArrayInputStream(new byte[3]));
        // The source holds 3 bytes, so the 8-byte read returns 3 and the next read finds the end
        // of the stream.
        assertEquals(3, in.read(new byte[8]));
        assertEquals(-1, in.read());

        String report = CRMOutputStream.getReportAll();
        assertTrue(report, report.startsWith("Output streams: current = "));
        // Five bytes from the array write plus one from the single-byte write give
        // bytesTransferred = 6.
        assertTrue(report, report.contains("StreamTest out: current = 1; created = 1; destroyed = 0; bytesTransferred = 6"));
        assertTrue(CRMInputStream.getReportAll().contains("StreamTest in: current = 1; created = 1; destroyed = 0; bytesTransferred = 3"));
        String dump = CRMOutputStream.getStreamDump().getText();
        assertTrue(dump, dump.matches("(?s).*\\| host1/vm2 +\\| StreamTest out +\\| +1 \\| +1 \\|.*"));

        out.close();
        // The second close checks that closing twice throws nothing.
        out.close();
        in.release();
        assertFalse(CRMOutputStream.getReportAll().contains("StreamTest out"));
        assertFalse(CRMInputStream.getReportAll().contains("StreamTest in"));
        try {
            out.write(1);
            fail();
        } catch (IOException expected) {
        }
    }
}
