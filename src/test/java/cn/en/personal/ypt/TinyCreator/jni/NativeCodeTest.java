/*
 * Checks that values handed to Z's j and v come back from A's i and u in the same order and with
 * the same values, using one byte buffer between the two streams. It also checks that the results
 * of X.g1 and X.g2 differ from each other, repeat for equal array contents, and change when the
 * last argument or the first array element changes.
 */
package cn.en.personal.ypt.TinyCreator.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class NativeCodeTest {

    @Test
    public void recordWrittenThroughZReadsBackThroughA() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Z z = new Z(new Object(), null, out, 7);
        z.j(15);
        z.j(-1);
        z.v("layer 1");
        z.z();
        // Closing the stream flushes it, so the reader sees every byte written.
        out.close();

        A a = new A(new Object(), null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(15, a.i());
        assertEquals(-1, a.i());
        assertEquals("layer 1", a.u());
        try {
            a.i();
            fail("read past the end");
        } catch (Exception e) {
            // The exact class is compared, so a subclass of EOFException would fail the test.
            assertEquals(EOFException.class, e.getClass());
        }
        a.z();
    }

    @Test
    public void checksumsFollowEveryInputAndDiffer() {
        int[] arr = {6000, "123456".hashCode(), 11, 22, 33};
        long g1 = X.g1(arr, 5, 99);
        long g2 = X.g2(arr, 5, 99);
        assertNotEquals(g1, g2);
        // A cloned array gives the same result, so the result depends on the array's contents
        // rather than on its identity.
        assertEquals(g1, X.g1(arr.clone(), 5, 99));
        // Only the last argument changes, from 99 to 100.
        assertNotEquals(g1, X.g1(arr, 5, 100));
        assertNotEquals(g2, X.g2(arr, 5, 100));
        int[] raised = arr.clone();
        // Raising only the first element from 6000 to 7000 must change both results.
        raised[0] = 7000;
        assertNotEquals(g1, X.g1(raised, 5, 99));
        assertNotEquals(g2, X.g2(raised, 5, 99));
    }
}
