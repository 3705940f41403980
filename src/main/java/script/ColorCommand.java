package script;

import java.awt.Color;

// ===========================================================================
/**
 * Represents a color command. It holds either an RGB(A) color, a palette
 * reference, or a palette reference with a packed adjustment.
 */
public final class ColorCommand
        implements Command
{
    // --- Properties ----------------------------------------------------------

    // ---------------------------------------------------------------------------
    /**
     * The color, for the RGB and RGBA forms.
     */
    private Color color;

    // ---------------------------------------------------------------------------
    /**
     * The first octet of the command (holding the palette value or identifier).
     */
    private char first;

    // ---------------------------------------------------------------------------
    /**
     * The second octet, if we're running a simple colour (i.e. not RGB)
     */
    private char second;

    // ---------------------------------------------------------------------------
    /**
     * Store the type of command here.
     */
    private char type;

    // --- \/ All the methods go in here \/ ------------------------------------

    static
    {
        new Color(3, 2, 7, 121);
    }

    // ---------------------------------------------------------------------------
    /**
     * Constructor. This overloaded version uses the String to create the
     * standard tag. Position here is set at 0 for the opcode and it moves
     * forward with each argument.
     */
    public ColorCommand(String data, int position)
    {
        // This one will just parse the opcode, pick out the color,
        // unless it is a palette color, in which case we just set the first
        // and second bytes.
        type = data.charAt(position);

        switch (type)
        {
            // An RGB colour.
            case '\u0006':
                color = new Color(data.charAt(position + 1), // Red
                        data.charAt(position + 2), // Green
                        data.charAt(position + 3)); // Blue
                break;

            // Simple colour, just copy the indexes from the string.
            case '\u001c':
                first = data.charAt(position + 1);
                second = data.charAt(position + 2);
                break;

            // An RGBA colour.
            case '\u001d':
                color = new Color(data.charAt(position + 1), // Red
                        data.charAt(position + 2), // Green
                        data.charAt(position + 3), // Blue
                        data.charAt(position + 4)); // Alpha
                break;

            // Any other value just defaults to a normal color command
            default:

                // This is the offset into the custom palette, which starts at
                // 0x1E stored in the index
                first = (char) (data.charAt(position) - 0x1E);
                break;
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Getter for the color.
     */
    public final Color getColor()
    {
        return color;
    }

    // ---------------------------------------------------------------------------
    /**
     * Size function, which depends on the kind of color command.
     */
    @Override
    public final int size()
    {
        // If we have an RGB color, use four values.
        if (type == '\u0006')
        {
            return 4;
        }
        // If we have an RGBA color, use five
        else if (type == '\u001d')
        {
            return 5;
        }
        // Simplified color, so use three bytes
        else if (type == '\u001c')
        {
            return 3;
        }
        // Otherwise, assume a one byte reference to an existing value
        else
        {
            return 1;
        }

    }

    // ---------------------------------------------------------------------------
    /**
     * Opcode, which is the type character read from the data.
     */
    @Override
    public final char opcode()
    {
        return type;
    }

    // ---------------------------------------------------------------------------
    /**
     * This will return the first "palette index" value.
     * 
     * @return The value in the first position of the string
     */
    public final char getFirst()
    {
        return first;
    }

    // ---------------------------------------------------------------------------
    /**
     * Little utility method which adjusts the colour by the offsets packed into
     * the second byte.
     */
    public final Color adjustColor(Color color)
    {
        // The second byte packs three offsets: the bits from 5 up for red,
        // bits 2 - 4 for green and bits 0 - 1 for blue.
        int red = (second >> 5) - 4;
        int green = ((second & 0x001F) >> 2) - 4;
        int blue = (second & 0x0003) - 2;

        // Each channel stays within 0 - 255
        return new Color(Math.max(0, Math.min(255, color.getRed() + red)),
                Math.max(0, Math.min(255, color.getGreen() + green)),
                Math.max(0, Math.min(255, color.getBlue() + blue)));
    }

    // ---------------------------------------------------------------------------
    /**
     * Produces the formatted string for the color.
     * 
     * @return The string (may be any size).
     */
    @Override
    public final String encode()
    {
        switch (type)
        {
            // RGB color mode, reconstruct it from the RGB.
            case '\u0006':

                StringBuilder rgb = new StringBuilder();
                rgb.append('\u0006');
                rgb.append((char) color.getRed());
                rgb.append((char) color.getGreen());
                rgb.append((char) color.getBlue());

                return rgb.toString();

            // RGBA color mode, so throw them all in.
            case '\u001d':

                StringBuilder rgba = new StringBuilder();
                rgba.append('\u001d');
                rgba.append((char) color.getRed());
                rgba.append((char) color.getGreen());
                rgba.append((char) color.getBlue());
                rgba.append((char) color.getAlpha());

                return rgba.toString();

            // Simple colour encoding, the opcode and two arguments.
            case '\u001c':

                // print the opcode and two arguments
                StringBuilder simple = new StringBuilder();
                simple.append('\u001c');
                simple.append(first);
                simple.append(second);

                return simple.toString();

            // Normal palette type color, just dump the one byte.
            default:

                StringBuilder palette = new StringBuilder();
                palette.append(type);

                return palette.toString();
        }

    }

}
