package script;

import java.util.Random;

// ===========================================================================
/**
 * This class provides a way to look at a text field: a header followed by a
 * block of text.
 */
public final class TextCommand
        extends AbstractCommand
{
    // ---------------------------------------------------------------------------
    /**
     * The CommandHeader which holds the flag.
     */
    private CommandHeader header;

    /**
     * The text from the text block.
     */
    private String text;

    // --- \/ All the methods go in here \/ ------------------------------------

    // ---------------------------------------------------------------------------
    /**
     * Constructor, which builds a block of either 1, 2 or 4KB of text
     * depending on the header's flag.
     * 
     * @param h
     *            This is a CommandHeader, build it based on the size.
     */
    public TextCommand(CommandHeader h)
    {
        // The text stays empty unless the flag is 1 to 3, so size() is then just the opcode plus
        // the 4-character header.
        header = h;
        text = "";

        int f, bufferSize;

        // If we have a value, and it is a valid buffer size, make a random
        // block of characters.
        if ((f = header.getFlag()) > 0 && f <= 3)
        {
            // Just make up some filler, based on the current blocksize.
            Random r = new Random();
            // A flag of 1, 2 or 3 gives 1024, 2048 or 4096 filler characters, each in the range 0
            // to 255.
            char filler[] = new char[bufferSize = bufferSize(f)];
            for (int i = 0; i < bufferSize; i++)
            {
                filler[i] = (char) r.nextInt(256);
            }

            // Good, set the string
            text = new String(filler);

        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Constructor, this will take the data from a command and generate both a
     * CommandHeader and a String for the raw text.
     */
    public TextCommand(String data)
    {
        // bump the pointer and grab the header (and set the block size)
        header = new CommandHeader(data, 1);
        // The text stays empty when the flag is 0 or above 3, and no body is read.
        text = "";
        int f;

        // If we have a value, and it is a valid buffer size, copy the block of
        // characters that follows the header.
        if ((f = header.getFlag()) > 0 && f <= 3)
        {
            // The opcode is at 0 and the 4-character header at 1, so the text starts at 5. For
            // flag 2 it spans 5 to 2053. substring throws if the data is shorter.
            text = data.substring(1 + header.size(), 1 + header.size() + bufferSize(f));
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Size function. Returns the current size, i.e. how much data is held in
     * this space.
     * 
     * @return The current size.
     */
    @Override
    public final int size()
    {
        // Header + text
        return header.size() + 1 + text.length();
    }

    // ---------------------------------------------------------------------------
    /**
     * Returns the opcode, which is 0x0D.
     * 
     * @return The opcode for a text command.
     */
    @Override
    public final char opcode()
    {
        // '\r' is 0x0D.
        return '\r';
    }

    // ---------------------------------------------------------------------------
    /**
     * Encodes the opcode, the header and the text into a frosted string. The
     * text is not scrubbed.
     * 
     * @return A string of frosted characters, i.e. all the arguments.
     */
    @Override
    public final String encode()
    {
        // Build the string, pretty straightforward.
        StringBuilder command = new StringBuilder();
        command.append('\r');
        // The header writes its own 0x0B plus three characters, which matches the header read at
        // position 1.
        command.append(header.encode());
        command.append(text);
        return command.toString();
    }

    // ---------------------------------------------------------------------------
    /**
     * This method is used to determine what size of buffer we have, based on a
     * flag that is passed... It doubles from 1024 for each level above one, so
     * 1024, 2048, 4096...
     * 
     * @param level
     *            The blocking level.
     * @return The size of the buffer (in characters).
     */
    private static int bufferSize(int level)
    {
        // Always start at the 1K mark
        int top = 1024;

        // Double for each level above the first
        for (int i = 0; i < level - 1; i++)
        {
            // Each shift doubles the size. Level 3 loops twice: 1024 to 2048 to 4096.
            top <<= 1;
        }

        // Send back the results
        return top;
    }
}
