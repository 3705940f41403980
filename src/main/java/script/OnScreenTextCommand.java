package script;

/**
 * Represents an on-screen text command (0x08) or its text-less variant (0x09).
 */
public final class OnScreenTextCommand
        implements Command
{
    /**
     * The text, label id, position, kind, font style, size index and line shift.
     */
    private String text;
    private int id, x, y;
    private char kind, fontStyle, sizeIndex, lineShift;

    /**
     * Public constructor. It builds an on-screen text command for the given
     * text.
     * 
     * @param text
     *            The text to show; null is treated as empty.
     */
    public OnScreenTextCommand(String text)
    {
        id = 3;
        x = y = 0;
        lineShift = '\b';

        // Sanity checks
        if (x < 0)
        {
            x = 0;
        }

        if (y < 0)
        {
            y = 0;
        }

        // Finish setting up fields
        this.text = text;

        // Null becomes empty so size() and encode() can call text.length().
        if (this.text == null)
        {
            this.text = "";
        }

        // Kind 0x08 selects the full layout with font style, size index and text in size() and encode().
        kind = '\b';
        fontStyle = 0x00;
        sizeIndex = 0x00;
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
        id = CommandCodec.readInt(data, position + 1);
        x = CommandCodec.readInt(data, position + 3);
        // id, x and y are two characters each (1-6), followed by the line shift at 7.
        y = CommandCodec.readInt(data, position + 5);
        lineShift = data.charAt(position + 7);

        // If it is an on-screen text command, grab the text, otherwise the text
        // is meaningless and empty.
        if (kind == '\b')
        {
            // Grab these from the data array.
            fontStyle = data.charAt(position + 8);
            // For 0x09 these fields and the text are never set, so getText() returns null for that
            // kind.
            sizeIndex = data.charAt(position + 9);

            // Grab the text method to snag a whole string
            text = CommandCodec.readText(data, position + 10);
        }
    }

    public final int getSizeIndex()
    {
        return sizeIndex;
    }

    /**
     * @return The label id
     */
    public final int getId()
    {
        return id;
    }

    /**
     * @return The xpos
     */
    public final int getX()
    {
        return x;
    }

    /**
     * @return True if the y holds the marker value 0xFFFF
     */
    public final boolean isCentered()
    {
        // 65535 is the largest two-character value and is treated as the vertical centring marker.
        return y == 65535;
    }

    /**
     * @return The ypos
     */
    public final int getY()
    {
        return y;
    }

    /**
     * @return The number of lines the label is shifted up by
     */
    public final int getLineShift()
    {
        return lineShift;
    }

    /**
     * @return The font style
     */
    public final char getFontStyle()
    {
        return fontStyle;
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

            // 10 fixed characters, then a 2-character length, then the text. For "hi" that is 14.
            return 12 + text.length();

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
            command.append(CommandCodec.writeInt(id));
            command.append(CommandCodec.writeInt(x));
            command.append(CommandCodec.writeInt(y));
            command.append(lineShift);
            command.append(fontStyle);
            command.append(sizeIndex);
            // The length goes before the text, as readText expects at position 10.
            command.append(CommandCodec.writeInt(text.length()));
            command.append(text);

            break;

        case '\t':

            command.append(kind);
            command.append(CommandCodec.writeInt(id));
            command.append(CommandCodec.writeInt(x));
            command.append(CommandCodec.writeInt(y));
            command.append(lineShift);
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
