package script;

/**
 * This class represents an effect command. Depending on its mode it holds a
 * position, a sound's id, gain and balance, and/or a payload.
 */
public final class EffectCommand
        extends AbstractCommand
{
    // Properties --------------------------------------------------------------

    /**
     * The id of the resource and the id of the sound.
     */
    private int resourceId;
    private int soundId;

    /**
     * This is the mode for the effect.
     */
    private char mode;

    /**
     * The payload for the effect, byte[].
     */
    private byte[] payload;
    private int length; // Length of array
    private int x;
    private int y;
    private double balance;
    private double gain;

    // --- \/ All the methods go in here \/ ------------------------------------

    // -------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param data
     *            This will be the whole string.
     * @param position
     *            This will be the position pointer, it will be where the opcode
     *            is (at n); the resource id is at n + 1 and the mode at n + 3.
     */
    public EffectCommand(String data, int position)
    {
        // The effect is 0x1A, the resource id is at 1 - 2, mode is at 3
        resourceId = CommandCodec.readInt(data, position + 1);
        mode = data.charAt(position + 3);

        // Mode 0x0A carries the position too, and encode writes it back
        if (hasPosition() || mode == '\n')
        {
            x = CommandCodec.readInt(data, position + 4);
            y = CommandCodec.readInt(data, position + 6);
        }

        if (hasSound())
        {
            balance = CommandCodec.decodeScale(data.charAt(position + 4), 0.8);
            gain = CommandCodec.decodeScale(data.charAt(position + 5), 80.0);

            // Put the sound id in position six
            soundId = CommandCodec.readInt(data, position + 6);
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
     * Uses the "mode" character to see if there is a position (case 0x00,
     * 0x01, or 0x05).
     * 
     * @return True if the mode calls for a position
     */
    public final boolean hasPosition()
    {
        return mode == '\u0001' || mode == '\u0005'
                || mode == '\0';
    }

    // -------------------------------------------------------------------------
    /**
     * Uses the "mode" character to see if there's a sound lurking in the
     * shadows (case 0x03, 0x02, or 0x06)
     * 
     * @return True if the mode calls for the balance, the gain and a sound id
     *         for the rest of the data
     */
    public final boolean hasSound()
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
     * Resource id accessor.
     * 
     * @return The resource id.
     */
    public final int getResourceId()
    {
        return resourceId;
    }

    // -------------------------------------------------------------------------
    /**
     * Accesses the sound id, which is read along with the balance and gain.
     * 
     * @return The sound id.
     */
    public final int getSoundId()
    {
        return soundId;
    }

    // -------------------------------------------------------------------------
    /**
     * Balance getter, -0.8 to 0.8 (not used in all modes).
     * 
     * @return The balance, as a double.
     */
    public final double getBalance()
    {
        return balance;
    }

    // -------------------------------------------------------------------------
    /**
     * Gain getter, in decibels from -80 to 80 (not used in all modes).
     * 
     * @return The gain, as a double.
     */
    public final double getGain()
    {
        return gain;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the x position.
     * 
     * @return The x position.
     */
    public final int getX()
    {
        return x;
    }

    // -------------------------------------------------------------------------
    /**
     * Get the y position.
     * 
     * @return The y position.
     */
    public final int getY()
    {
        return y;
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
            return 8; // Resource id, mode, position or sound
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
        String command = "\u001a" + CommandCodec.writeInt(resourceId) + mode;

        // Check the mode for a position (also written for mode 0x0A)
        if (hasPosition() || mode == '\n')
        {
            command += CommandCodec.writeInt(x) + CommandCodec.writeInt(y);
        }

        if (hasSound())
        {
            // Grab the balance and the gain, we want to re-derive the frosted
            // values
            command += CommandCodec.encodeScale(balance, 0.8) + CommandCodec.encodeScale(gain, 80.0)
                    + CommandCodec.writeInt(soundId);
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
