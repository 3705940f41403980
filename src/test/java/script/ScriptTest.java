package script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** Parsing and encoding of scripts, as GameCanvas and GameClient use them. */
public class ScriptTest
{
    private static String w(int value)
    {
        return CommandCodec.writeInt(value);
    }

    private static String t(String text)
    {
        return CommandCodec.writeText(text);
    }

    private static final String[] COMMANDS = {
        "\0" + w(10) + w(20), "\u0001" + w(3) + w(4), "\u0002\u00fe", "\u0003\u0005", "\u0004\u0001\u00ff",
        "\u0005\u00fd\u0004", "\u001b" + w(7) + w(8) + "\u0003",
        "\u0006\u0001\u0002\u0003", "\u001d\u0004\u0005\u0006\u0007", "\u001c\u0005\u00ff", "\u0025",
        "\u0008" + w(10) + w(320) + w(300) + "\u0001\u0002\u0001" + t("hi"), "\u0009" + w(10) + w(5) + w(65535) + "\0",
        "\u0018\0\u0001" + w(1) + w(2) + w(3) + w(4), "\u0018\u0001\u0002", "\u0018\u0002\0", "\u0018\u0003\u0001",
        "\u0019" + w(32) + w(16) + "\u0003",
        "\u001a" + w(1) + "\0" + w(5) + w(6), "\u001a" + w(2) + "\u0001" + w(7) + w(8) + t("PNG"),
        "\u001a" + w(3) + "\u0002\u00a0\u0070" + w(9), "\u001a" + w(4) + "\u0003\u0080\u0080" + w(1) + t("a.wav"),
        "\u001a" + w(5) + "\u0005" + w(1) + w(2) + w(6) + "\u0001\u0001\u00ff\0\0\u0080",
        "\u001a" + w(6) + "\u0006\u0080\u0080" + w(9), "\u001a" + w(7) + "\n" + w(3) + w(4) + t("rules"),
        "\u0011" + t("str"), "\u0010A\0", "\u0013\u0001\u0001\0" + w(50) + w(60), "\u0007\u0005",
        "\u0012" + w(300) + w(200), "\u0015" + w(1) + w(2) + w(200) + w(100) + w(10) + w(-200) };

    @Test
    public void parsesEveryCommandAndEncodesItBack()
    {
        String script = CommandCodec.writeCount(COMMANDS.length) + String.join("", COMMANDS);
        CommandList list = new CommandList(script, 0);
        List commands = list.getCommands();
        assertEquals(COMMANDS.length, commands.size());
        for (int i = 0; i < COMMANDS.length; i++)
        {
            Command command = (Command) commands.get(i);
            assertEquals(i + ": " + command, COMMANDS[i].length(), command.size());
            assertEquals(i + ": " + command, COMMANDS[i], command.encode());
            assertEquals(COMMANDS[i].charAt(0), command.opcode());
        }
        assertEquals(script.length(), list.size());
        assertEquals(script, list.encode());

        int[][] moves = { // position, scaled, x, y, offset x, offset y, repeat
            { 1, 0, 10, 20, 0, 0, 1 }, { 1, 1, 3, 4, 0, 0, 1 }, { 0, 0, 0, 0, -2, 0, 1 }, { 0, 0, 0, 0, 0, 5, 1 },
            { 0, 0, 0, 0, 1, -1, 1 }, { 0, 0, 0, 0, 0, -3, 4 }, { 1, 1, 7, 8, 0, 0, 3 } };
        for (int i = 0; i < moves.length; i++)
        {
            MoveCommand move = (MoveCommand) commands.get(i);
            int[] m = moves[i];
            assertEquals(m[0] == 1, move.hasPosition());
            assertEquals(m[1] == 1, move.isScaled());
            assertEquals(m[2], move.getX());
            assertEquals(m[3], move.getY());
            assertEquals(m[4] != 0, move.hasOffsetX());
            assertEquals(m[4], move.getOffsetX());
            assertEquals(m[5] != 0, move.hasOffsetY());
            assertEquals(m[5], move.getOffsetY());
            assertEquals(m[6], move.getRepeat());
        }

        assertEquals(new Color(1, 2, 3), ((ColorCommand) commands.get(7)).getColor());
        assertEquals(new Color(4, 5, 6, 7), ((ColorCommand) commands.get(8)).getColor());
        ColorCommand adjusted = (ColorCommand) commands.get(9);
        assertEquals(5, adjusted.getFirst());
        assertEquals(new Color(13, 23, 31), adjusted.adjustColor(new Color(10, 20, 30)));
        // offsets past either end of a channel stop there
        assertEquals(new Color(255, 255, 1), adjusted.adjustColor(new Color(254, 255, 0)));
        assertEquals(new Color(0, 0, 1), new ColorCommand("\u001c\u0005\0", 0).adjustColor(new Color(1, 2, 3)));
        assertEquals(7, ((ColorCommand) commands.get(10)).getFirst());

        OnScreenTextCommand label = (OnScreenTextCommand) commands.get(11);
        assertEquals("10 320 300 1 2 1 hi", label.getId() + " " + label.getX() + " " + label.getY() + " "
                + label.getLineShift() + " " + (int) label.getFontStyle() + " " + label.getSizeIndex() + " " + label.getText());
        OnScreenTextCommand reuse = (OnScreenTextCommand) commands.get(12);
        assertTrue(reuse.isCentered());
        assertNull(reuse.getText());

        StyleCommand style = (StyleCommand) commands.get(13);
        assertEquals("0 1 1 2 3 4", (int) style.getSubtype() + " " + (int) style.getLayer() + " "
                + style.getX() + " " + style.getY() + " " + style.getWidth() + " " + style.getHeight());
        assertEquals(3, ((StyleCommand) commands.get(16)).getSubtype());

        FlagCommand flags = (FlagCommand) commands.get(17);
        assertEquals(32, flags.getScaleX());
        assertEquals(16, flags.getScaleY());
        assertTrue(flags.hasFirstFlag() && flags.hasSecondFlag());

        EffectCommand draw = (EffectCommand) commands.get(18);
        assertTrue(draw.hasPosition() && !draw.hasSound());
        assertEquals(5, draw.getX());
        assertEquals(6, draw.getY());
        assertEquals("PNG", new String(((EffectCommand) commands.get(19)).getPayload(), StandardCharsets.ISO_8859_1));
        EffectCommand play = (EffectCommand) commands.get(20);
        assertEquals(0.2, play.getBalance(), 1e-9);
        assertEquals(-10.0, play.getGain(), 1e-9);
        assertEquals(9, play.getSoundId());
        assertEquals(0.0, ((EffectCommand) commands.get(21)).getGain(), 1e-9);
        byte[] pixels = ((EffectCommand) commands.get(22)).getPayload();
        assertEquals(255, CommandCodec.decode(pixels[2]));
        assertEquals(128, CommandCodec.decode(pixels[5]));
        assertEquals("rules", new String(((EffectCommand) commands.get(24)).getPayload()));

        assertEquals(5, ((PaletteCommand) commands.get(28)).getIndex());
        TileCommand tile = (TileCommand) commands.get(29);
        assertEquals(300, tile.getTileX());
        assertEquals(200, tile.getTileY());
        RegionCommand region = (RegionCommand) commands.get(30);
        assertEquals("1 2 200 100 10 -200", region.getX() + " " + region.getY() + " " + region.getWidth() + " "
                + region.getHeight() + " " + region.getDeltaX() + " " + region.getDeltaY());
    }

    @Test
    public void commandAndQuestionBlocks()
    {
        String body = CommandCodec.writeCount(1) + "\u0007\u0005";
        CommandBlock commands = new CommandBlock("\u0017" + body);
        assertNull(commands.getTrailer());
        assertEquals(6, commands.size());
        assertEquals("\u0017" + body, commands.encode());

        String question = "\f" + body + "\u000b\u0001\u0002\u0002";
        CommandBlock block = new CommandBlock(question);
        assertEquals(1, block.getBody().getCommands().size());
        assertEquals(2, block.getTrailer().getFlag());
        assertEquals(10, block.size());
        assertEquals(question, block.encode());
    }

    @Test
    public void textCommandFillerHasOneTwoOrFourKilobytes()
    {
        int[] sizes = { 0, 1024, 2048, 4096, 0 };
        for (int flag = 0; flag < sizes.length; flag++)
        {
            TextCommand text = new TextCommand(new CommandHeader("\u000b\0\0" + (char) flag, 0));
            assertEquals(5 + sizes[flag], text.size());
            String encoded = text.encode();
            assertEquals(encoded.length(), text.size());
            assertEquals(encoded, new TextCommand(encoded).encode());
        }
    }

    @Test
    public void codecNumbersScalesAndBytes() throws IOException
    {
        assertEquals("\u00ff\u00fe", w(65534));
        assertEquals(65534, CommandCodec.readInt("x" + w(65534), 1));
        assertEquals("\u0001\u0023\u0045", CommandCodec.writeCount(0x012345));
        assertEquals(0x012345, CommandCodec.readCount("\u0001\u0023\u0045", 0));
        assertEquals(-80.0, CommandCodec.decodeScale('\0', 80.0), 1e-9);
        assertEquals(0.0, CommandCodec.decodeScale('\u0080', 80.0), 1e-9);
        assertEquals("\0\u0080\u00ff", CommandCodec.encodeScale(-80.0, 80.0) + CommandCodec.encodeScale(0.0, 80.0)
                + CommandCodec.encodeScale(CommandCodec.decodeScale('\u00ff', 0.8), 0.8));
        byte[] bytes = { 0, 127, (byte) 128, (byte) 255 };
        String chars = new String(CommandCodec.encodeBytes(bytes));
        assertEquals("\0\u007f\u0080\u00ff", chars);
        assertEquals(255, CommandCodec.decode(CommandCodec.decodeBytes(chars)[3]));

        // a stream that hands over one byte a read, then ends
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }))
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        byte[] buffer = new byte[5];
        assertEquals(3, CommandCodec.readFully(trickle, buffer));
        assertEquals(3, buffer[2]);
    }

    private static byte[] frames(String... frames)
    {
        StringBuilder data = new StringBuilder();
        for (String frame : frames)
            data.append(CommandCodec.writeCount(frame.length())).append(frame);
        return data.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void scriptSourceReadsTheHandshakeThenBlocksUntilTheStreamEnds() throws IOException
    {
        String block = "\u0017" + CommandCodec.writeCount(0);
        ScriptSource source = new ScriptSource(new ByteArrayInputStream(frames(w(300) + w(960) + w(540) + "\u0005", block)));
        assertEquals(300, source.getClientId());
        assertEquals(960, source.getWidth());
        assertEquals(540, source.getHeight());
        assertTrue(source.hasKeyInput() && !source.hasMouseInput() && source.hasMouseMotionInput());
        assertEquals(block, source.nextCommand().encode());
        assertNull(source.nextCommand());

        byte[] cut = frames(w(1) + w(640) + w(480) + "\u0002", block);
        ScriptSource truncated = new ScriptSource(new ByteArrayInputStream(cut, 0, cut.length - 1));
        assertFalse(truncated.hasKeyInput());
        assertNull(truncated.nextCommand());
    }
}
