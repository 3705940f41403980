package script;

/**
 * Represents a flag command. This is a fairly easy class, its construction is
 * straightforward, since there's no variable sizes.
 */
public final class FlagCommand
        implements Command
{
    /**
     * Properties... the layer's two scales (x and y) and one set of flag bits.
     */
    private int scaleX, scaleY;
    /**
     * The whole character is kept and written back, even though only bits 0 and 1 have getters.
     */
    private char flags;

    /**
     * This is the constructor, it just takes whatever is in the string and
     * binds it to the fields of the object.
     * 
     * @param data
     *            The script, which will likely be very long.
     * @param position
     *            The position pointer at the time of the call. Command will be
     *            at 0, scale x and scale y will start at {1} and {3} in
     *            frosted, and the flags will be at {5}
     */
    public FlagCommand(String data, int position)
    {
        // Just grab the frosted values
        scaleX = CommandCodec.readInt(data, position + 1);
        // Scale x takes 1-2, scale y 3-4 and flags 5, which gives the fixed size of 6 that
        // CommandList advances by.
        scaleY = CommandCodec.readInt(data, position + 3);
        flags = data.charAt(position + 5);
    }

    /**
     * @return The x scale
     */
    public final int getScaleX()
    {
        return scaleX;
    }

    /**
     * @return The y scale
     */
    public final int getScaleY()
    {
        return scaleY;
    }

    /**
     * @return True if bit 0 is set, false otherwise
     */
    public final boolean hasFirstFlag()
    {
        // Bit 0 (mask 0x01); bit 1 is tested separately with 0x02.
        return (flags & 0x01) != 0;
    }

    /**
     * @return True if bit 1 is set, false otherwise
     */
    public final boolean hasSecondFlag()
    {
        return (flags & 0x02) != 0;
    }

    /**
     * Size function. Six is the easiest one yet.
     */
    @Override
    public final int size()
    {
        return 6;
    }

    /**
     * Major opcode
     */
    @Override
    public final char opcode()
    {
        return '\u0019';
    }

    /**
     * Using the original opcode and args, it encodes the scales x and y as
     * two characters each into a command string, then appends the flags.
     */
    @Override
    public final String encode()
    {
        // Just put together the elements as strings
        StringBuilder command = new StringBuilder();
        command.append('\u0019');
        command.append(CommandCodec.writeInt(scaleX));
        command.append(CommandCodec.writeInt(scaleY));
        // Flags go last, in the order the constructor reads them.
        command.append(flags);
        return command.toString();
    }
}
