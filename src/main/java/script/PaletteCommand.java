package script;

/**
 * Represents a palette command (0x07): the current colour is stored at a
 * palette index.
 */
public final class PaletteCommand
        implements Command
{
    /**
     * The palette index.
     */
    private int index;

    /**
     * Constructor.
     * 
     * @param data
     *            The script.
     * @param position
     *            The position of the opcode; the index is at {1}.
     */
    public PaletteCommand(String data, int position)
    {
        index = data.charAt(position + 1);
    }

    public final int getIndex()
    {
        return index;
    }

    /**
     * Size function. Opcode and index, 2.
     */
    @Override
    public final int size()
    {
        return 2;
    }

    /**
     * Opcode, 0x07.
     */
    @Override
    public final char opcode()
    {
        return '\u0007';
    }

    @Override
    public final String encode()
    {
        return "\u0007" + (char) index;
    }
}
