package script;

// ===========================================================================
/**
 * This is the prototype for all Command objects, it handles the methods which
 * must be present at all times.
 */
public interface Command
{
    // --- \/ All the methods go in here \/ ------------------------------------

    // ---------------------------------------------------------------------------
    /**
     * Opcode.
     * 
     * @return The opcode, a character used to identify the command.
     */
    public char opcode();

    // ---------------------------------------------------------------------------
    /**
     * Size
     * 
     * @return The number of characters the command takes in the encoded data.
     */
    public int size();

    // ---------------------------------------------------------------------------
    /**
     * Encodes the command into the string and returns it.
     * 
     * @return The encoded string.
     */
    public String encode();
}
