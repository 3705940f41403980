package script;

/**
 * Represents a string command. It contains a counter and the characters of
 * the string.
 */
public final class StringCommand
        implements Command
{
    /**
     * Our string
     */
    private String text;

    /**
     * Constructor. Used to fill in the fields for this object.
     * 
     * @param data
     *            This will be the script data.
     * @param position
     *            The position pointer at the time of the call. Command will be
     *            at 0, count0 and count1 will be {1} and {2}, and the string
     *            will start at {3}.
     */
    public StringCommand(String data, int position)
    {
        // Get the string, which starts with its count just after the opcode.
        text = CommandCodec.readText(data, position + 1);
    }

    /**
     * Size function, it just adds up the string. The size is
     * "opcode + 2 count + string"
     */
    @Override
    public final int size()
    {
        // Opcode, 2-character count, then the text. "abc" takes 6 characters.
        return text.length() + 3;
    }

    /**
     * Opcode. It is 0x11.
     */
    @Override
    public final char opcode()
    {
        return '\u0011';
    }

    /**
     * Encodes the opcode followed by the frosted string.
     */
    @Override
    public final String encode()
    {
        // Build it up, drop a couple of parts in and give it away.
        StringBuilder command = new StringBuilder();
        command.append('\u0011');
        // writeText puts the count before the text, mirroring readText at position + 1.
        command.append(CommandCodec.writeText(text));
        return command.toString();
    }
}
