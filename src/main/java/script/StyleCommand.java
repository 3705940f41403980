package script;

/**
 * Represents a style command. It has a subtype and a layer index; subtype 0x00
 * also carries the layer's bounds (x, y, width, height).
 */
public final class StyleCommand
        implements Command
{
    /**
     * Properties... the layer index, the subtype and the bounds.
     */
    private char layer, subtype;
    private int x, y, width, height;

    /**
     * Static Factory Method for StyleCommand
     * 
     * @param layer
     *            layer index
     * @param x
     *            x
     * @param y
     *            y
     * @param width
     *            width
     * @param height
     *            height
     */
    public static StyleCommand create(char layer, int x, int y, int width, int height)
    {
        return new StyleCommand(layer, x, y, width, height);
    }

    /**
     * This constructor builds a style command with subtype 0x00 and the given
     * bounds.
     * 
     * @param layer
     *            The layer index.
     * @param x
     *            The x coordinate of the bounding rectangle.
     * @param y
     *            The y coordinate of the bounding rectangle.
     * @param width
     *            The width of the bounding rectangle.
     * @param height
     *            The height of the bounding rectangle.
     */
    private StyleCommand(char layer, int x, int y, int width, int height)
    {
        // The subtype will be zero, it will do the bounds
        subtype = '\0';

        // bind 'er
        this.layer = layer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructor. The arguments need to be set in the following order (from
     * the top):
     * 
     * @param data
     *            The script, which will likely be very long.
     * @param position
     *            The position pointer at the time of the call. Command will be
     *            at 0, subtype will be {1}, layer will be {2}, and the bounds
     *            will be between {3} and {10}.
     */
    public StyleCommand(String data, int position)
    {
        // Start with the subtype, which determines if we will need to obtain
        // the bounds.
        subtype = data.charAt(position + 1);

        // Then get the layer index
        layer = data.charAt(position + 2);

        // Just grab the frosted values if it is the subtype that uses the
        // bounds
        if (subtype == '\0')
        {
            x = CommandCodec.readInt(data, position + 3);
            y = CommandCodec.readInt(data, position + 5);
            width = CommandCodec.readInt(data, position + 7);
            height = CommandCodec.readInt(data, position + 9);
        }
    }

    /**
     * Size function. Varies between three (subtypes 0x01 - 0x03) and 11
     * (subtype 0x00, with 8 for the bounds).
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
                return 3; // opcode, subtype, layer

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
        String command = "\u0018" + subtype + layer; // + args

        if (subtype == '\0')
        {
            command += CommandCodec.writeInt(x) + CommandCodec.writeInt(y) + CommandCodec.writeInt(width)
                    + CommandCodec.writeInt(height);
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
     * @return the layer index
     */
    public final char getLayer()
    {
        return layer;
    }

    /**
     * @return the x coordinate
     */
    public final int getX()
    {
        return x;
    }

    /**
     * @return the y coordinate
     */
    public final int getY()
    {
        return y;
    }

    /**
     * @return the width
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * @return the height
     */
    public final int getHeight()
    {
        return height;
    }
}
