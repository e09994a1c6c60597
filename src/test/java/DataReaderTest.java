/*
 * Checks DataReader's decoding of signed bytes, big-endian ints and length-prefixed strings, and
 * how far each read moves the cursor.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class DataReaderTest {

    @Test
    public void readsBytesIntsAndStringsInTheLayoutsOfTheData() {
        // The trace runs 4, then 0xFF read as -1, then four bytes for the int, then length 3 with
        // YES (5 bytes), then length 0 for the empty string.
        byte[] data = {4, (byte) 0xFF, 0x00, (byte) 0x80, 0x10, 0x2E, 0, 3, 'Y', 'E', 'S', 0, 0};
        DataReader reader = new DataReader(new ByteArrayInputStream(data));
        assertEquals(4, reader.readByte());
        assertEquals(-1, reader.readByte());
        assertEquals(0x0080102E, reader.readInt());
        int start = reader.position;
        assertEquals("YES", reader.readString());
        assertEquals(start + 5, reader.position);
        assertEquals("", reader.readString());
    }
}
