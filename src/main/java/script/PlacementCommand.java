package script;

/**
 * This class represents a movie placement command. It holds a code, two
 * parameters and an x/y position.
 */
public final class PlacementCommand
        implements Command
{
    /**
     * Properties... the code, two single-character parameters and the
     * position.
     */
    private final char code;
    private final int param1, param2;
    private final int x, y;

    /**
     * Public constructor, takes the code, the parameters, x and y.
     * 
     * @param code
     *            The code
     * @param arg1
     *            The first parameter
     * @param arg2
     *            The second parameter
     * @param x
     *            The x position
     * @param y
     *            The y position
     */
    public PlacementCommand(char code, int arg1, int arg2, int x, int y)
    {
        this.code = code;
        this.x = x;
        this.y = y;
        this.param1 = arg1;
        this.param2 = arg2;
    }

    /**
     * Grab the arguments, using the position.
     * 
     * @param data
     *            This will be the script data.
     * @param position
     *            The position pointer at the time of the call. Command will be
     *            at 0, arg1 will be 1, etc.
     */
    public PlacementCommand(String data, int position)
    {
        code = data.charAt(position + 1);
        // The parameters are single characters held as ints, and encode() casts them back to one
        // char each.
        param1 = data.charAt(position + 2);
        param2 = data.charAt(position + 3);
        // x and y take two characters each (4-5 and 6-7). With opcode, code and two params this
        // gives the fixed size of 8.
        x = CommandCodec.readInt(data, position + 4);
        y = CommandCodec.readInt(data, position + 6);
    }

    /**
     * Size function. Size is 8.
     */
    @Override
    public final int size()
    {
        return 8;
    }

    /**
     * Opcode. (0x13)
     */
    @Override
    public final char opcode()
    {
        return '\u0013';
    }

    /**
     * Extracts all the values out of the placement command and shuffles them
     * into a string of frosted characters.
     * 
     * @return A string of encoded characters.
     */
    @Override
    public final String encode()
    {
        // Assemble parts in the order they were read.
        StringBuilder command = new StringBuilder();
        command.append('\u0013');
        command.append(code);
        command.append((char) param1);
        command.append((char) param2);
        // Written in the same order they were read, so a parsed command encodes back to the same
        // layout.
        command.append(CommandCodec.writeInt(x));
        command.append(CommandCodec.writeInt(y));

        // finished
        return command.toString();
    }
}
