package script;

/**
 * Represents a region command (0x15): a region of the layer is copied by a
 * signed delta, for example to scroll.
 */
public final class RegionCommand
        implements Command
{
    /**
     * The region and the signed delta.
     */
    private int x, y, width, height, deltaX, deltaY;

    /**
     * Constructor.
     * 
     * @param data
     *            The script.
     * @param position
     *            The position of the opcode; x, y, width, height, delta x and
     *            delta y take two characters each from {1}.
     */
    public RegionCommand(String data, int position)
    {
        x = CommandCodec.readInt(data, position + 1);
        y = CommandCodec.readInt(data, position + 3);
        width = CommandCodec.readInt(data, position + 5);
        height = CommandCodec.readInt(data, position + 7);
        deltaX = (short) CommandCodec.readInt(data, position + 9);
        deltaY = (short) CommandCodec.readInt(data, position + 11);
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getDeltaX()
    {
        return deltaX;
    }

    public final int getDeltaY()
    {
        return deltaY;
    }

    /**
     * Size function. Opcode and six 2-character values, 13.
     */
    @Override
    public final int size()
    {
        return 13;
    }

    /**
     * Opcode, 0x15.
     */
    @Override
    public final char opcode()
    {
        return '\u0015';
    }

    @Override
    public final String encode()
    {
        return "\u0015" + CommandCodec.writeInt(x) + CommandCodec.writeInt(y) + CommandCodec.writeInt(width)
                + CommandCodec.writeInt(height) + CommandCodec.writeInt(deltaX) + CommandCodec.writeInt(deltaY);
    }
}
