package script;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the server's frames: a 3-character count, then that many characters,
 * one byte each. The first frame is the handshake (client id, width and
 * height, 2 characters each, and the input flags); every later one is a
 * command block.
 */
public final class ScriptSource
{
    /**
     * The stream the frames come from.
     */
    private InputStream in;

    /**
     * The handshake's fields.
     */
    private int clientId, width, height;
    private char inputFlags;

    /**
     * Constructor, reads the handshake.
     * 
     * @param in
     *            The server's stream.
     * @throws IOException
     *             When the handshake can't be read.
     */
    public ScriptSource(InputStream in) throws IOException
    {
        this.in = in;
        String handshake = readFrame();
        if (handshake == null)
        {
            throw new EOFException("The server sent no handshake");
        }
        clientId = CommandCodec.readInt(handshake, 0);
        width = CommandCodec.readInt(handshake, 2);
        height = CommandCodec.readInt(handshake, 4);
        inputFlags = handshake.charAt(6);
    }

    /**
     * @return The next frame, or null at the end of the stream.
     */
    private String readFrame() throws IOException
    {
        byte[] count = new byte[3];
        if (CommandCodec.readFully(in, count) < count.length)
        {
            return null;
        }
        byte[] data = new byte[CommandCodec.readCount(new String(count, StandardCharsets.ISO_8859_1), 0)];
        if (CommandCodec.readFully(in, data) < data.length)
        {
            return null;
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return The next command block, or null at the end of the stream or when
     *         reading fails.
     */
    public AbstractCommand nextCommand()
    {
        try
        {
            String frame = readFrame();
            return frame == null ? null : new CommandBlock(frame);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final int getClientId()
    {
        return clientId;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final boolean hasKeyInput()
    {
        return (inputFlags & 0x01) != 0;
    }

    public final boolean hasMouseInput()
    {
        return (inputFlags & 0x02) != 0;
    }

    public final boolean hasMouseMotionInput()
    {
        return (inputFlags & 0x04) != 0;
    }
}
