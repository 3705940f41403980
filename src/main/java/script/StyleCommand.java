package script;

/**
 * Represents a style command. It has a subtype and a parameter; subtype 0x00
 * also carries four coordinates (left, top, right, bottom).
 */
public final class StyleCommand
        implements Command
{
    /**
     * Properties... the parameter, the subtype and the coordinates.
     */
    private char parameter, subtype;
    private int left, top, right, bottom;

    /**
     * Static Factory Method for StyleCommand
     * 
     * @param parameter
     *            arg1
     * @param l
     *            left
     * @param t
     *            top
     * @param r
     *            right
     * @param b
     *            bottom
     */
    public static StyleCommand create(char parameter, int l, int t, int r, int b)
    {
        return new StyleCommand(parameter, l, t, r, b);
    }

    /**
     * This constructor builds a style command with subtype 0x00 and the given
     * coordinates.
     * 
     * @param parameter
     *            The parameter.
     * @param left
     *            The left coordinate of the bounding rectangle.
     * @param top
     *            The top coordinate of the bounding rectangle.
     * @param right
     *            The right coordinate of the bounding rectangle.
     * @param bottom
     *            The bottom coordinate of the bounding rectangle.
     */
    private StyleCommand(char parameter, int left, int top, int right, int bottom)
    {
        // The subtype will be zero, it will do the coordinates
        subtype = '\0';

        // bind 'er
        this.parameter = parameter;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Constructor. The arguments need to be set in the following order (from
     * the top):
     * 
     * @param data
     *            The script, which will likely be very long.
     * @param position
     *            The position pointer at the time of the call. Command will be
     *            at 0, subtype will be {1}, param will be {2}, and coordinates
     *            will be between {3} and {10}.
     */
    public StyleCommand(String data, int position)
    {
        // Start with the subtype, which determines if we will need to obtain
        // some coordinates.
        subtype = data.charAt(position + 1);

        // Then get the parameter
        parameter = data.charAt(position + 2);

        // Just grab the frosted values if it is the subtype that uses the
        // coordinates
        if (subtype == '\0')
        {
            left = CommandCodec.readInt(data, position + 3);
            top = CommandCodec.readInt(data, position + 5);
            right = CommandCodec.readInt(data, position + 7);
            bottom = CommandCodec.readInt(data, position + 9);
        }
    }

    /**
     * Size function. Varies between three (subtypes 0x01 - 0x03) and 11
     * (subtype 0x00, with 8 for coordinates).
     */
    @Override
    public final int size()
    {
        switch (subtype)
        {
            case '\0':
                return 11; // 3 + 8

            case '\u0001':
            case '\u0002':
            case '\u0003':
                return 3; // opcode, subtype, parameter

            default:
                return 0; // If it isn't any of these values, we must be
                // outputting zero
        }

    }

    /**
     * Major opcode
     */
    @Override
    public final char opcode()
    {
        return '\u0018';
    }

    /**
     * Encodes the whole command back into a single string
     */
    @Override
    public final String encode()
    {
        // run through the subtype list
        String command = "\u0018" + subtype + parameter; // + args

        if (subtype == '\0')
        {
            command += CommandCodec.writeInt(left) + CommandCodec.writeInt(top) + CommandCodec.writeInt(right)
                    + CommandCodec.writeInt(bottom);
        }

        return command;
    }

    /**
     * @return the subtype
     */
    public final char getSubtype()
    {
        return subtype;
    }

    /**
     * @return the parameter flag
     */
    public final char getParameter()
    {
        return parameter;
    }

    /**
     * @return the left coordinate
     */
    public final int getLeft()
    {
        return left;
    }

    /**
     * @return the top coordinate
     */
    public final int getTop()
    {
        return top;
    }

    /**
     * @return the right coordinate
     */
    public final int getRight()
    {
        return right;
    }

    /**
     * @return the bottom coordinate
     */
    public final int getBottom()
    {
        return bottom;
    }
}
