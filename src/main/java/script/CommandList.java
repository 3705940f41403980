package script;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a list of commands. It has a 3-byte header and a
 * variable-length body consisting of commands. Note that a CommandList may have
 * many commands, and ALSO that a CommandList may be EMPTY.
 */
public final class CommandList
        implements Command
{
    /**
     * The commands in the list. They must implement the Command interface.
     */
    private List commands;

    /**
     * Public constructor. Just sets up the private fields.
     * 
     * @param cmds
     *            All the commands.
     */
    public CommandList(List cmds)
    {
        // The list is stored as passed, not copied, so later changes by the caller show up in
        // size() and encode().
        commands = cmds;
    }

    /**
     * This overloaded version of the constructor reads the count, then extracts
     * all the subcommands in the list (all implement Command, so they're
     * handled in a polymorphic fashion via the List).
     * 
     * Note that this will fail badly if the input data has a bad format.
     * 
     * @param data
     *            This will be a huge string of data which represents a whole
     *            script. We will take out what we want and ignore the rest.
     * @param position
     *            The position of the count in the data.
     */
    public CommandList(String data, int position)
    {
        // O.K, let's get the body. The count will tell us how many there are.
        int count = CommandCodec.readCount(data, position);
        // The count takes three characters (the same 3 that size() adds back), so the first
        // command starts right after it.
        int cmdPos = position + 3;

        // Allocate a list for them.
        commands = new ArrayList(count);

        // Now, for each command, determine which type it is (use the first
        // byte). Then call the appropriate constructor.
        for (int i = 0; i < count; i++)
        {
            Command cmd;

            // The first character picks the class. Each class's size() must equal what it
            // consumed, or every later command is read from the wrong offset.
            switch (data.charAt(cmdPos))
            {
            case '\0':
            case '\1':
            case '\2':
            case '\3':
            case '\4':
            case '\5':
            case '\33':

                cmd = new MoveCommand(data, cmdPos);
                break;

            case '\6': // Colour
            case '\34': // Simplified colour
            case '\35': // Colour with alpha

                cmd = new ColorCommand(data, cmdPos);
                break;

            case '\7':
                cmd = new PaletteCommand(data, cmdPos);
                break;

            case '\10': // On screen text command
            case '\11':
                cmd = new OnScreenTextCommand(data, cmdPos);
                break;

            case '\20': // Spacing
                cmd = new SpacingCommand(data, cmdPos);
                break;

            case '\21': // String
                cmd = new StringCommand(data, cmdPos);
                break;

            case '\22':
                cmd = new TileCommand(data, cmdPos);
                break;

            case '\23': // Movie placement
                cmd = new PlacementCommand(data, cmdPos);
                break;

            case '\25': // Padding
                cmd = new RegionCommand(data, cmdPos);
                break;

            case '\30': // Text style
                cmd = new StyleCommand(data, cmdPos);
                break;

            case '\31': // Flags
                cmd = new FlagCommand(data, cmdPos);
                break;

            case '\32': // Effects
                cmd = new EffectCommand(data, cmdPos);
                break;

            // Any character not listed above becomes a ColorCommand palette reference, which is
            // one character long.
            default:
                // Anything else is a reference into the colour palette.
                cmd = new ColorCommand(data, cmdPos);
                break;
            }

            // Add to the list
            commands.add(cmd);

            // Now move on to the next command
            cmdPos += cmd.size();
        }
    }

    /**
     * Getter for the commands
     * 
     * @return A list of Command objects.
     */
    public final List getCommands()
    {
        // Returns the live list; changes to it change what encode() writes and what size()
        // reports.
        return commands;
    }

    /**
     * Adds up the sizes of all the commands and the 3 characters of the count.
     * 
     * @return The total size (3 + commands).
     */
    @Override
    public final int size()
    {
        // Easy
        int total = 0;

        // Sweep again!
        for (Iterator next = commands.iterator(); next.hasNext();)
        {
            // Assumes every element implements Command; a list given to the public constructor
            // holding anything else throws ClassCastException here.
            total += ((Command) next.next()).size();
        }

        // return the real total, which includes the initial count
        return total + 3;
    }

    /**
     * This is the opcode of CommandList, which is 0x0A.
     * 
     * @return This is what we're looking for...
     */
    @Override
    public final char opcode()
    {
        // '\n' is 0x0A.
        return '\n';
    }

    /**
     * Encodes all the data: the count followed by the commands.
     * 
     * @return A frosted string of data.
     */
    @Override
    public final String encode()
    {
        StringBuffer data = new StringBuffer();
        // The count goes first, in the same order the parsing constructor reads it.
        data.append(CommandCodec.writeCount(commands.size()));

        for (Iterator next = commands.iterator(); next.hasNext();)
        {
            data.append(((Command) next.next()).encode());
        }

        return data.toString();
    }
}
