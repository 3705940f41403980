package script;

//===========================================================================
/**
 * This class represents a command block. One block holds a list of commands;
 * a question block (0x0C) is also followed by a trailing header, while a
 * command block (0x17) is not.
 */
public final class CommandBlock
    extends AbstractCommand
{
    //	Command block or Question block
    private char type;
    //	The body of this block of commands.
    private CommandList body;
    //	The trailer, which only exists for a question block.
    private CommandHeader trailer;

    //---------------------------------------------------------------------------
    /**
     * Public constructor. Reads the type, the body and, for a question block,
     * the trailer.
     * 
     * @param data	A string of unknown size.
     */
    public CommandBlock(String data)
    {
        //		Get the opcode, which is used to distinguish this...
        type = data.charAt(0);

        //		Build the CommandList, which has most of the body, it uses a
        //		list of byte code objects, all of which are based on Command.

        body = new CommandList(data, 1);

        //		Unless this is a question, there is no trailer.
        trailer = null;

        //		Question block?
        if (type == '\f')
        {
            //			Position will be at {1 + body.size}, grab the trailer
            int position = 1 + body.size();

            //			Build it up
            trailer = new CommandHeader(data, position);
        }

    }

    //---------------------------------------------------------------------------
    /**
     * Getter for the body
     * @return	The body, which may hold several commands.
     */
    public final CommandList getBody()
    {
        // Returns the live body; changes to it alter what size() and encode() report.
        return body;
    }

    //---------------------------------------------------------------------------
    /**
     * Getter for the trailer.
     * @return	The trailer. Note that this will be a null object if the type
     * field does not mark it as a question block.
     */
    public final CommandHeader getTrailer()
    {
        // Null unless the type read was 0x0C.
        return trailer;
    }

    //---------------------------------------------------------------------------
    /**
     * Size function. For this one, we determine if the block happens to be a
     * question block (0x0C).
     * 
     * @return 	The size of everything added up, we just use the size of the
     * 			body (CommandList (list/count)) and the trailer, if present,
     * 			plus one for the opcode.
     */
    @Override
    public final int size()
    {
        //	See how many blocks were added.
        int size = 0;

        //	Check to see if we're a question
        if (type == '\f')
        {
            //			Get that trailer
            size = trailer.size();
        }

        //		Add up the commands for the body...
        size += body.size();

        //		Then wham, we have the real size of the command block...
        return size + 1;

    }

    //---------------------------------------------------------------------------
    /**
     * Opcode function. Returns either 0x0C or 0x17, thanks to this field.
     * 
     * @return	The type
     */
    @Override
    public final char opcode()
    {
        // This is the first character of the data it was parsed from.
        return type;
    }

    //---------------------------------------------------------------------------
    /**
     * Encodes the block. A command block (0x17) is just the opcode and the
     * body; anything else is encoded as a question block (0x0C) with the body
     * and the trailer.
     * 
     * @return 	A string of frosted characters with either the question or a
     * 			command block and all of its commands and counts.
     */
    @Override
    public final String encode()
    {
        //		If it isn't a question just use the body
        if (type == '\u0017')
        {
            StringBuilder block = new StringBuilder();
            // A command block is only the opcode and the body. Any other type falls through to the
            // question form below.
            block.append('\u0017');
            block.append(body.encode());
            return block.toString();
        }

        //		It is a question, so we need to add the trailer on to the parts
        StringBuilder block = new StringBuilder();
        // This writes 0x0C whatever type was read, and it is followed by both the body and the
        // trailer.
        block.append('\f');
        block.append(body.encode());
        // The trailer comes after the body, in the same order the constructor reads it at 1 +
        // body.size().
        block.append(trailer.encode());
        return block.toString();

    }
}
