package script;

// ===========================================================================
/**
 * This class is used by several Command classes to hold two arguments and a
 * flag. It really is not that complex.
 */
public final class CommandHeader
        implements Command
{
    // ---------------------------------------------------------------------------
    /**
     * The two arguments.
     */
    private char arg1, arg2;

    /**
     * The flag, stored in the last position of the header.
     */
    private char flag;

    // --- \/ All the methods go in here \/ ------------------------------------

    // ---------------------------------------------------------------------------
    /**
     * Public constructor, reads the arguments and the flag that follow the
     * opcode at the given position.
     */
    public CommandHeader(String data, int position)
    {
        // Grab a couple of args, they're the same no matter what
        arg1 = data.charAt(position + 1);
        arg2 = data.charAt(position + 2);

        // Get the flag too.
        flag = data.charAt(position + 3);
    }

    // ---------------------------------------------------------------------------
    /**
     * Returns the content of the flag.
     * 
     * @return The type of flag.
     */
    public final int getFlag()
    {
        return flag;
    }

    // ---------------------------------------------------------------------------
    /**
     * Indicates if a header has a flag set at position four.
     * 
     * @return True if there has been a flag set, False otherwise.
     */
    public final boolean hasFlag()
    {
        // If it has a value other than zero, it has a flag
        return flag != '\0';
    }

    // ---------------------------------------------------------------------------
    /**
     * Size function. Returns the current size, i.e. how much data is held in
     * this space.
     * 
     * @return The current size. Will be four.
     */
    @Override
    public final int size()
    {
        return 4;
    }

    // ---------------------------------------------------------------------------
    /**
     * Returns the opcode, which is 0x0B.
     * 
     * @return The opcode for CommandHeader.
     */
    @Override
    public final char opcode()
    {
        return '\u000b';
    }

    // ---------------------------------------------------------------------------
    /**
     * Encodes the arguments and flag back into a frosted string.
     * 
     * @return A string of frosted characters, i.e. all the arguments.
     */
    @Override
    public final String encode()
    {
        // Build the string, pretty straightforward.
        StringBuilder command = new StringBuilder();
        command.append('\u000b');
        command.append(arg1);
        command.append(arg2);
        command.append(flag);
        return command.toString();
    }
}
