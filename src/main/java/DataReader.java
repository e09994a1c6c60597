/*
 * Copies an input stream into a byte array, then decodes big-endian values at the public cursor
 * position, which every read moves forward. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data resource held whole in memory. A string is a 16-bit length followed by one byte a
 * character.
 */
public final class DataReader {

    public int position;
    private byte[] data;

    public DataReader(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            // An IOException stops the copy, and the bytes read before it are kept.
            while((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }

            in.close();
        } catch (IOException e) {
        }

        data = bytes.toByteArray();
    }

    public byte readByte() {
        return data[position++];
    }

    public int readInt() {
        // Java evaluates the four reads left to right, so the first byte becomes the top eight
        // bits; 00 80 10 2E gives 0x0080102E.
        return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
    }

    public String readString() {
        // The length is two big-endian bytes, 0 to 65535; each character is one byte from 0 to
        // 255.
        int length = (readByte() & 255) << 8 | readByte() & 255;
        StringBuffer text = new StringBuffer(length);
        for(int i = 0; i < length; ++i) {
            text.append((char)(readByte() & 255));
        }

        return text.toString();
    }
}
