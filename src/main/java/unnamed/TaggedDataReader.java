/*
 * Reads a tag-prefixed binary format. Each value starts with a one-byte tag: 3 is a byte, 4 a
 * short, 5 an int, 6 a UTF-8 string with a two-byte length, 2 a counted group of entries and 8 a
 * value with no payload. The constructor consumes a four-byte header and then requires tags 1 and
 * 2; callers then read values with readString and readNumber, or skip them with skipValue.
 * Multi-byte numbers are big-endian.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class TaggedDataReader extends ElementTable
{

    private final InputStream input;
    private int position;

    public TaggedDataReader(InputStream source)
        throws IOException
    {
        // Starts at -1 and advances only in readByte, so it is the index of the last byte read
        // through readByte.
        position = -1;
        input = source;
        // Skip the four header bytes, then expect the document and root tags.
        readByte();
        readByte();
        readByte();
        readByte();
        expectTag((byte)1, null);
        expectTag((byte)2, null);
    }

    final byte readByte()
        throws IOException
    {
        int value = input.read();
        if(value < 0)
        {
            throw new EOFException();
        } else
        {
            position++;
            return (byte)value;
        }
    }

    final void expectTag(byte expected, String message)
        throws IOException
    {
        byte actual;
        if((actual = readByte()) != expected)
        {
            DebugCanvas.logWarning("Unexpected tag at position " + position + ". Expected " + ((int) (expected)) + ", got " + ((int) (actual)));
            if(message != null)
                DebugCanvas.logWarning(message);
            throw new RuntimeException("IDOC could not be parsed.");
        } else
        {
            return;
        }
    }

    private String readLengthPrefixed()
        throws IOException
    {
        int length;
        // The length is an unsigned 16-bit big-endian value: bytes 0x01 and 0x02 give 258, and the
        // maximum is 65535.
        byte bytes[] = new byte[length = ((readByte() & 0xff) << 8 | readByte() & 0xff)];
        int offset;
        for(offset = 0; offset != length;)
        {
            // The loop is needed because read may return fewer bytes than asked for; a negative
            // result means the stream ended early.
            int read = input.read(bytes, offset, length - offset);
            if(read < 0)
                throw new EOFException();
            offset += read;
        }

        return new String(bytes, "UTF-8");
    }

    final String readString()
        throws IOException
    {
        expectTag((byte)6, "Value is not a string!");
        return readLengthPrefixed();
    }

    final short readShort()
        throws IOException
    {
        // The high byte is sign-extended, so bytes 0xFF and 0xFE give -2.
        return (short)(readByte() << 8 | readByte() & 0xff);
    }

    private int readInt()
        throws IOException
    {
        return ((readByte() << 8 | readByte() & 0xff) << 8 | readByte() & 0xff) << 8 | readByte() & 0xff;
    }

    final int readNumber()
        throws IOException
    {
        switch(readByte())
        {
        case 3: // '\003'
            // Sign-extended, so 0xFF reads as -1.
            return readByte();

        case 4: // '\004'
            return readShort();

        case 5: // '\005'
            return readInt();
        }
        // Any other tag throws, and the tag byte has already been consumed.
        throw new RuntimeException("Not a number!");
    }

    final void skipValue()
        throws IOException
    {
        byte tag = readByte();
        switch(tag)
        {
        case 2: // '\002'
            // Each of the count entries is a single byte followed by a value, which is skipped
            // recursively; a count of zero or less skips nothing.
            short count = readShort();
            for(int i = 0; i < count; i++)
            {
                readByte();
                skipValue();
            }

            break;

        case 3: // '\003'
            readByte();
            break;

        case 4: // '\004'
            readShort();
            break;

        case 5: // '\005'
            readInt();
            break;

        case 6: // '\006'
            readLengthPrefixed();
            break;

        case 8: // '\b'
            break;

        // An unknown tag is only logged and no payload is consumed, so the next read starts at the
        // byte after the tag.
        default:
            DebugCanvas.logWarning("Unknown tag: " + tag);
            break;
        }
    }
}
