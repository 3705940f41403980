package script;

/**
 * Represents a move command (0x00 - 0x05, 0x1B). It sets the drawing position,
 * moves it by signed offsets, or both, and may repeat the cell it draws.
 */
public final class MoveCommand
        implements Command
{
    /**
     * The opcode read, which picks the form.
     */
    private char opcode;
    /**
     * The position, the signed offsets and the repeat count (1 where the form
     * has none).
     */
    private int x, y, offsetX, offsetY;
    private int repeat = 1;

    /**
     * Constructor.
     * 
     * @param data
     *            The script.
     * @param position
     *            The position of the opcode. 0x00, 0x01 and 0x1B have x and y
     *            at {1} and {3}, 0x1B the repeat at {5}; 0x02 has offset x at
     *            {1}, 0x03 offset y; 0x04 offset x and y; 0x05 offset y and
     *            the repeat.
     */
    public MoveCommand(String data, int position)
    {
        opcode = data.charAt(position);
        int next = position + 1;

        if (hasPosition())
        {
            x = CommandCodec.readInt(data, next);
            y = CommandCodec.readInt(data, next + 2);
            next += 4;
        }
        if (hasOffsetX())
        {
            offsetX = (byte) data.charAt(next++);
        }
        if (hasOffsetY())
        {
            offsetY = (byte) data.charAt(next++);
        }
        if (hasRepeat())
        {
            repeat = data.charAt(next);
        }
    }

    /**
     * @return True for the forms that set x and y (0x00, 0x01, 0x1B)
     */
    public final boolean hasPosition()
    {
        return opcode == '\0' || opcode == '\u0001' || opcode == '\u001b';
    }

    /**
     * @return True when x and y are in tile scale units (0x01, 0x1B)
     */
    public final boolean isScaled()
    {
        return opcode == '\u0001' || opcode == '\u001b';
    }

    /**
     * @return True for the forms with an x offset (0x02, 0x04)
     */
    public final boolean hasOffsetX()
    {
        return opcode == '\u0002' || opcode == '\u0004';
    }

    /**
     * @return True for the forms with a y offset (0x03, 0x04, 0x05)
     */
    public final boolean hasOffsetY()
    {
        return opcode == '\u0003' || opcode == '\u0004' || opcode == '\u0005';
    }

    /**
     * The forms with a repeat count (0x05, 0x1B).
     */
    private boolean hasRepeat()
    {
        return opcode == '\u0005' || opcode == '\u001b';
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final int getOffsetX()
    {
        return offsetX;
    }

    public final int getOffsetY()
    {
        return offsetY;
    }

    public final int getRepeat()
    {
        return repeat;
    }

    /**
     * Size function: the opcode, 4 for the position, 1 for each offset and 1
     * for the repeat.
     */
    @Override
    public final int size()
    {
        return 1 + (hasPosition() ? 4 : 0) + (hasOffsetX() ? 1 : 0) + (hasOffsetY() ? 1 : 0)
                + (hasRepeat() ? 1 : 0);
    }

    /**
     * Opcode, the one read.
     */
    @Override
    public final char opcode()
    {
        return opcode;
    }

    /**
     * Writes the fields back in the order the constructor reads them.
     */
    @Override
    public final String encode()
    {
        StringBuilder command = new StringBuilder();
        command.append(opcode);
        if (hasPosition())
        {
            command.append(CommandCodec.writeInt(x));
            command.append(CommandCodec.writeInt(y));
        }
        if (hasOffsetX())
        {
            command.append((char) (offsetX & 0xFF));
        }
        if (hasOffsetY())
        {
            command.append((char) (offsetY & 0xFF));
        }
        if (hasRepeat())
        {
            command.append((char) repeat);
        }
        return command.toString();
    }
}
