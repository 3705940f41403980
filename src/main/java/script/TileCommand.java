package script;

/**
 * Represents a tile command (0x12): one point is drawn at a tile position.
 */
public final class TileCommand
        implements Command
{
    /**
     * The tile position.
     */
    private int tileX, tileY;

    /**
     * Constructor.
     * 
     * @param data
     *            The script.
     * @param position
     *            The position of the opcode; tile x and tile y are at {1} and
     *            {3}.
     */
    public TileCommand(String data, int position)
    {
        tileX = CommandCodec.readInt(data, position + 1);
        tileY = CommandCodec.readInt(data, position + 3);
    }

    public final int getTileX()
    {
        return tileX;
    }

    public final int getTileY()
    {
        return tileY;
    }

    /**
     * Size function. Opcode and two 2-character values, 5.
     */
    @Override
    public final int size()
    {
        return 5;
    }

    /**
     * Opcode, 0x12.
     */
    @Override
    public final char opcode()
    {
        return '\u0012';
    }

    @Override
    public final String encode()
    {
        return "\u0012" + CommandCodec.writeInt(tileX) + CommandCodec.writeInt(tileY);
    }
}
