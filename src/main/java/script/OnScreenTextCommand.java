package script;

/**
 * Represents an on-screen text command (0x08) or its text-less variant (0x09).
 */
public final class OnScreenTextCommand
        implements Command
{
    /**
     * The text, position, width, kind, colour, shade and alignment.
     */
    private String text;
    private int x, y, width;
    private char kind, colour, shade, alignment;

    /**
     * Public constructor. It builds an on-screen text command for the given
     * text.
     * 
     * @param text
     *            The text to show; null is treated as empty.
     */
    public OnScreenTextCommand(String text)
    {
        x = 3;
        y = width = 0;
        alignment = '\b';

        // Sanity checks
        if (y < 0)
        {
            y = 0;
        }

        if (width < 0)
        {
            width = 0;
        }

        // Finish setting up fields
        this.text = text;

        // Null becomes empty so size() and encode() can call text.length().
        if (this.text == null)
        {
            this.text = "";
        }

        // Kind 0x08 selects the full layout with colour, shade and text in size() and encode().
        kind = '\b';
        colour = 0x00;
        shade = 0x00;
    }

    /**
     * Grab the command and all the arguments, use the position pointer to fill
     * in the fields.
     * 
     * @param data
     * @param position
     *            This will be the position pointer, it will be set to zero, ie
     *            arg0 is the command.
     */
    public OnScreenTextCommand(String data, int position)
    {
        // The opcode itself is kept as the kind, because 0x08 and 0x09 share this class and differ
        // only in layout.
        kind = data.charAt(position);
        x = CommandCodec.readInt(data, position + 1);
        y = CommandCodec.readInt(data, position + 3);
        // x, y and width are two characters each (1-6), followed by alignment at 7.
        width = CommandCodec.readInt(data, position + 5);
        alignment = data.charAt(position + 7);

        // If it is an on-screen text command, grab the text, otherwise the text
        // is meaningless and empty.
        if (kind == '\b')
        {
            // Grab these from the data array.
            colour = data.charAt(position + 8);
            // For 0x09 these fields and the text are never set, so getText() returns null for that
            // kind.
            shade = data.charAt(position + 9);

            // Grab the text method to snag a whole string
            text = CommandCodec.readText(data, position + 10);
        }
    }

    public final int getShade()
    {
        return shade;
    }

    /**
     * @return The xpos
     */
    public final int getX()
    {
        return x;
    }

    /**
     * @return The ypos
     */
    public final int getY()
    {
        return y;
    }

    /**
     * @return True if the width holds the marker value 0xFFFF
     */
    public final boolean hasUnlimitedWidth()
    {
        // 65535 is the largest two-character value and is treated as the no-limit marker.
        return width == 65535;
    }

    /**
     * @return The width
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * @return The alignment
     */
    public final int getAlignment()
    {
        return alignment;
    }

    /**
     * @return The text color
     */
    public final char getColour()
    {
        return colour;
    }

    /**
     * @return The text
     */
    public final String getText()
    {
        return text;
    }

    /**
     * Size function. 12 plus the text for 0x08, 8 for 0x09.
     */
    @Override
    public final int size()
    {
        // Which kind is this?
        switch (kind)
        {
        // Standard on-screen text command
        case '\b':

            int length = text.length();

            // 10 fixed characters, then a 2-character length, then the text. For "hi" that is 14.
            return 12 + length;

        case '\t':

            return 8;

            // Error, we do nothing
        default:

            System.out.println("Bad on screen text command!");
            // Reached only when kind is neither 0x08 nor 0x09. CommandList builds this class only
            // for those two.
            return 0;
        }
    }

    /**
     * Return the ASCII value as a character...
     * 
     * @return The original kind.
     */
    @Override
    public final char opcode()
    {
        return kind;
    }

    /**
     * Encodes the fields back into frosted characters.
     * 
     * @return A string of frosted characters.
     */
    @Override
    public final String encode()
    {
        // Set up the initial command...
        StringBuilder command = new StringBuilder();

        switch (kind)
        {
        case '\b':

            command.append(kind);
            command.append(CommandCodec.writeInt(x));
            command.append(CommandCodec.writeInt(y));
            command.append(CommandCodec.writeInt(width));
            command.append(alignment);
            command.append(colour);
            command.append(shade);
            // The length goes before the text, as readText expects at position 10.
            command.append(CommandCodec.writeInt(text.length()));
            command.append(text);

            break;

        case '\t':

            command.append(kind);
            command.append(CommandCodec.writeInt(x));
            command.append(CommandCodec.writeInt(y));
            command.append(CommandCodec.writeInt(width));
            command.append(alignment);
            break;

        // Error, we do nothing
        default:

            System.out.println("Bad on screen text command!");

            break;
        }

        // Finally, send back a big long string
        return command.toString();
    }
}
