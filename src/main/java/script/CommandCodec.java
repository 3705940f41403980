package script;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the fields of a script. Every character of a script holds
 * one byte value, 0 to 255, and numbers are written high byte first.
 */
public final class CommandCodec
{
    /**
     * The number of bytes reported through accept.
     */
    private static long acceptedBytes;

    private CommandCodec()
    {
    }

    /**
     * @return The 2-character number at the position, 0 to 65535.
     */
    public static int readInt(String data, int position)
    {
        return (data.charAt(position) << 8) | data.charAt(position + 1);
    }

    /**
     * @return The value as 2 characters, high first.
     */
    public static String writeInt(int value)
    {
        return new String(new char[] { (char) ((value >> 8) & 0xFF), (char) (value & 0xFF) });
    }

    /**
     * @return The 3-character count at the position.
     */
    public static int readCount(String data, int position)
    {
        return (data.charAt(position) << 16) | readInt(data, position + 1);
    }

    /**
     * @return The count as 3 characters, high first.
     */
    public static String writeCount(int count)
    {
        return (char) ((count >> 16) & 0xFF) + writeInt(count);
    }

    /**
     * @return The text whose 2-character length is at the position.
     */
    public static String readText(String data, int position)
    {
        return data.substring(position + 2, position + 2 + readInt(data, position));
    }

    /**
     * @return The 2-character length followed by the text.
     */
    public static String writeText(String text)
    {
        return writeInt(text.length()) + text;
    }

    /**
     * Maps 0 to 255 onto -range to +range, with 128 as 0.
     */
    public static double decodeScale(char value, double range)
    {
        return (value - 128) * range / 128.0;
    }

    /**
     * The inverse of decodeScale, as a one-character String so that two
     * results can be joined with +.
     */
    public static String encodeScale(double value, double range)
    {
        return String.valueOf((char) Math.round(value * 128.0 / range + 128.0));
    }

    /**
     * @return One byte for each character.
     */
    public static byte[] decodeBytes(String data)
    {
        byte[] bytes = new byte[data.length()];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) data.charAt(i);
        }
        return bytes;
    }

    /**
     * @return One character for each byte, holding its value 0 to 255.
     */
    public static char[] encodeBytes(byte[] bytes)
    {
        char[] data = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            data[i] = (char) decode(bytes[i]);
        }
        return data;
    }

    /**
     * @return The value of the byte, 0 to 255.
     */
    public static int decode(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Reads until the buffer is full or the stream ends.
     * 
     * @return The number of bytes read.
     */
    public static int readFully(InputStream in, byte[] buffer) throws IOException
    {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) != -1)
        {
            total += count;
        }
        return total;
    }

    /**
     * Counts a byte that a stream reports.
     */
    public static void accept(char value)
    {
        acceptedBytes++;
    }
}
