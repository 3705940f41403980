package script;

// ===========================================================================
/**
 * Represents a spacing command. It holds two spacing values.
 */
public final class SpacingCommand
        implements Command
{
    // --- Properties --------------------------------------------------------------

    /**
     * The first spacing value.
     */
    private int first;
    /**
     * The second spacing value.
     */
    private int second;

    // --- Methods -----------------------------------------------------------------

    // ---------------------------------------------------------------------------
    /**
     * Lets you create your own.
     * 
     * @param first
     *            The first spacing value.
     * @param second
     *            The second spacing value.
     */
    public SpacingCommand(char first, char second)
    {
        // Stored as ints but written back as single chars, so only values 0 to 65535 round-trip.
        this.first = first;
        this.second = second;
    }

    // ---------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public SpacingCommand(String data, int position)
    {
        // The two values sit right after the opcode. This fixes the size at 3, and CommandList
        // advances by that size.
        first = data.charAt(position + 1);
        second = data.charAt(position + 2);
    }

    // ---------------------------------------------------------------------------
    /**
     * Size function. This is the size, of course. This will always be three.
     */
    @Override
    public final int size()
    {
        return 3;
    }

    // ---------------------------------------------------------------------------
    /**
     * Opcode. This handles the class coding for the command, and it will be set
     * to 0x10.
     * 
     * @return The opcode.
     */
    @Override
    public final char opcode()
    {
        return '\u0010';
    }

    // ---------------------------------------------------------------------------
    /**
     * Encodes the spacing command back into a frosted string.
     * 
     * @return A string of frosted characters, i.e. 3 bytes.
     */
    @Override
    public final String encode()
    {
        // Accumulate
        StringBuilder command = new StringBuilder();
        // Same order as the parsing constructor: opcode, first, second.
        command.append('\u0010');
        command.append((char) first);
        command.append((char) second);

        return command.toString();
    }
}
