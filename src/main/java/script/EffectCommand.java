package script;

/**
 * This class represents an effect command. Depending on its mode it holds a
 * pair of parameters, scaling values with an offset, and/or a payload.
 */
public final class EffectCommand
        extends AbstractCommand
{
    // Properties --------------------------------------------------------------

    /**
     * The time and the offset.
     */
    private int time;
    private int offset;

    /**
     * This is the mode for the effect.
     */
    private char mode;

    /**
     * The payload for the effect, byte[].
     */
    private byte[] payload;
    private int length; // Length of array
    private int paramA;
    private int paramB;
    private double scaleX;
    private double scaleY;

    // --- \/ All the methods go in here \/ ------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param data
     *            This will be the whole string.
     * @param position
     *            This will be the position pointer, it will be where the opcode
     *            is (at n); the time is at n + 1 and the mode at n + 3.
     */
    public EffectCommand(String data, int position)
    {
        // The effect is 0x1A, time is at 1 - 2, mode is at 3
        time = CommandCodec.readInt(data, position + 1);
        mode = data.charAt(position + 3);

        // Mode 0x0A carries the pair too, and encode writes it back
        if (hasPairParams() || mode == '\n')
        {
            paramA = CommandCodec.readInt(data, position + 4);
            paramB = CommandCodec.readInt(data, position + 6);
        }

        if (hasScale())
        {
            scaleX = CommandCodec.decodeScale(data.charAt(position + 4), 0.8);
            scaleY = CommandCodec.decodeScale(data.charAt(position + 5), 80.0);

            // Put the offset in position six
            offset = CommandCodec.readInt(data, position + 6);
        }

        // Read the payload, or leave it null if the mode has none.
        if (hasPayload())
        {
            // Get the data length and the data itself
            length = CommandCodec.readInt(data, position + 8);
            payload = CommandCodec.decodeBytes(data.substring(position + 10, position + 10 + length));
        }
        else
        {
            payload = null;
            length = 0; // yeah, zap it
        }

    }

    // -------------------------------------------------------------------------
    /**
     * Uses the "mode" character to see if there are two parameters (case 0x00,
     * 0x01, or 0x05).
     * 
     * @return True if the mode calls for two parameters
     */
    public final boolean hasPairParams()
    {
        return mode == '\u0001' || mode == '\u0005'
                || mode == '\0';
    }

    // -------------------------------------------------------------------------
    /**
     * Uses the "mode" character to see if there's a scaling command lurking in
     * the shadows (case 0x03, 0x02, or 0x06)
     * 
     * @return True if the mode calls for scale arguments and an offset for the
     *         rest of the data
     */
    public final boolean hasScale()
    {
        return mode == '\u0003'
                || mode == '\u0002' || mode == '\u0006';
    }

    // -------------------------------------------------------------------------
    /**
     * This uses the mode parameter to determine if there is some sort of
     * payload at the end (every mode but 0x00, 0x02 and 0x06).
     * 
     * @return True if the command has some data in it, false otherwise.
     */
    private boolean hasPayload()
    {
        return !(mode == '\0' || mode == '\u0002' || mode == '\u0006');
    }

    // -------------------------------------------------------------------------
    /**
     * The mode is the effect mode flag
     * 
     * @return The mode, which is a char. No, really.
     */
    public final char getMode()
    {
        return mode;
    }

    // -------------------------------------------------------------------------
    /**
     * Payload accessor.
     * 
     * @return The data block
     */
    public final byte[] getPayload()
    {
        return payload;
    }

    // -------------------------------------------------------------------------
    /**
     * Timer accessor.
     * 
     * @return The time.
     */
    public final int getTime()
    {
        return time;
    }

    // -------------------------------------------------------------------------
    /**
     * Accesses the offset, which is read along with the scaling values.
     * 
     * @return The offset.
     */
    public final int getOffset()
    {
        return offset;
    }

    // -------------------------------------------------------------------------
    /**
     * Scale getter, just gives you the width (not used in all modes).
     * 
     * @return The parameter for x, as a double.
     */
    public final double getScaleX()
    {
        return scaleX;
    }

    // -------------------------------------------------------------------------
    /**
     * Scale getter, just gives you the height (not used in all modes).
     * 
     * @return The parameter for y, as a double.
     */
    public final double getScaleY()
    {
        return scaleY;
    }

    // -------------------------------------------------------------------------
    /**
     * Get parameter A.
     * 
     * @return The first parameter.
     */
    public final int getParamA()
    {
        return paramA;
    }

    // -------------------------------------------------------------------------
    /**
     * Get parameter B.
     * 
     * @return The second parameter.
     */
    public final int getParamB()
    {
        return paramB;
    }

    // -------------------------------------------------------------------------
    /**
     * Size function.
     * 
     * @return Eight, or ten plus the length of the block, if it has data in it.
     */
    @Override
    public final int size()
    {
        // Without a payload, just the fixed part is there
        if (!hasPayload())
        {
            return 8; // Time, mode, params
        }

        // The fixed part, the length and the data
        return 8 + 2 + length;
    }

    // -------------------------------------------------------------------------
    /**
     * Opcode, this is 0x1A.
     */
    @Override
    public final char opcode()
    {
        return '\u001a';
    }

    // -------------------------------------------------------------------------
    /**
     * Reconstitutes the byte array and joins all args. It finally encodes all
     * the command information and spits back the whole line in frosted form.
     * 
     * @return The frosted effect command.
     */
    @Override
    public final String encode()
    {
        String command = "\u001a" + CommandCodec.writeInt(time) + mode;

        // Check the mode for pair arguments (also written for mode 0x0A)
        if (hasPairParams() || mode == '\n')
        {
            command += CommandCodec.writeInt(paramA) + CommandCodec.writeInt(paramB);
        }

        if (hasScale())
        {
            // Grab the scaling parameters, we want to re-derive the frosted
            // values
            command += CommandCodec.encodeScale(scaleX, 0.8) + CommandCodec.encodeScale(scaleY, 80.0)
                    + CommandCodec.writeInt(offset);
        }

        if (hasPayload())
        {
            // If we do have some data... jump in the length and the frosted
            // data.
            command += CommandCodec.writeInt(length) + new String(CommandCodec.encodeBytes(payload));
        }

        return command;
    }
}
