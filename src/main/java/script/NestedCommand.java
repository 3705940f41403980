package script;

/**
 * A command (0x0E) that holds a value and a nested list of commands.
 */
public final class NestedCommand
        extends AbstractCommand
{
    /**
     * The type for this query
     */
    private int value;

    /**
     * Nested command list
     */
    private CommandList body;

    /**
     * Public constructor. Reads the value and builds the CommandList.
     * 
     * @param data
     *            This will be the script array. The opcode is at 0, the value
     *            at 1 and the list of frosted commands starts at 2.
     */
    public NestedCommand(String data)
    {
        // Get the value that follows the opcode.
        value = data.charAt(1);

        // The list may be empty.
        body = new CommandList(data, 2);
    }

    /**
     * Constructor. Just sets up the fields
     */
    public NestedCommand(int type, CommandList commands)
    {
        value = type;
        body = commands;
    }

    /**
     * Size of the object, we bump up the value by two.
     */
    @Override
    public final int size()
    {
        return 2 + body.size();
    }

    /**
     * Major opcode, 0x0E.
     */
    @Override
    public final char opcode()
    {
        return '\u000e';
    }

    /**
     * Returns the whole string in frosted.
     */
    @Override
    public final String encode()
    {
        // Stick in the opcode, value and the encoded list.
        return "\u000e" + (char) value + body.encode();
    }
}
