package gameclient;

import static gameclient.TestServer.block;
import static gameclient.TestServer.w;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import script.CommandCodec;

/** Images, sounds and the text resource, through GameCanvas as GameClient runs it. */
public class ResourceTest
{
   private TestServer server;
   private HttpServer http;
   private File cache;

   @Before
   public void setUp() throws Exception
   {
      cache = Files.createTempDirectory("cache").toFile();
      System.setProperty("cache.dir", cache.getPath());
   }

   @After
   public void tearDown()
   {
      if (server != null)
         server.close();
      if (http != null)
         http.stop(0);
      for (String key : new String[] { "cache.dir", "cell.size", "resource.url" })
         System.clearProperty(key);
   }

   private static String effect(int id, int mode, String fields)
   {
      return "\u001a" + w(id) + (char) mode + fields;
   }

   private static String png(int size, Color color) throws Exception
   {
      BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, size, size);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return CommandCodec.writeText(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
   }

   @Test
   public void imagesAreStoredDrawnAndDrawnAgainAndCellImagesFillACell() throws Exception
   {
      System.setProperty("cell.size", "48");
      server = new TestServer(640, 480, 0);
      server.run(block(effect(1, 1, w(100) + w(100) + png(8, Color.red)), effect(1, 0, w(200) + w(100)),
            effect(2, 5, w(300) + w(100) + CommandCodec.writeText("\u0002\u0001\0\u00ff\0\u00ff\0\0\u00ff\u00ff")),
            effect(3, 1, w(400) + w(100) + png(32, Color.blue))));
      BufferedImage image = server.render();
      int[][] expected = { { 100, 100, 0xFF0000 }, { 107, 107, 0xFF0000 }, { 108, 100, 0 }, { 207, 100, 0xFF0000 },
            { 300, 100, 0x00FF00 }, { 301, 100, 0x0000FF }, { 302, 100, 0 }, { 447, 147, 0x0000FF }, { 448, 100, 0 } };
      for (int[] p : expected)
         assertEquals(p[0] + "," + p[1], p[2], image.getRGB(p[0], p[1]) & 0xFFFFFF);
   }

   /** A 16-bit stereo 8000 Hz WAV file of the samples. */
   private static byte[] wav(short[] samples)
   {
      ByteBuffer data = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
      data.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16);
      data.putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4);
      data.putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
      data.asShortBuffer().put(samples);
      return data.array();
   }

   private static byte[] xor(byte[] bytes)
   {
      byte[] stored = new byte[bytes.length];
      for (int i = 0; i < bytes.length; i++)
         stored[i] = (byte) (bytes[i] ^ 0xB5);
      return stored;
   }

   private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception
   {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean())
      {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   @Test
   public void soundsAreDownloadedIntoTheCachePlayedWithGainAndBalanceAndStopped() throws Exception
   {
      short[] samples = new short[32000];
      for (int i = 0; i < samples.length; i++)
         samples[i] = (short) (i % 2000 * 10 - 10000);
      byte[] sound = wav(samples);
      List<String> requests = Collections.synchronizedList(new ArrayList<String>());
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      http.createContext("/resource/", exchange -> {
         requests.add(exchange.getRequestURI().getPath());
         exchange.sendResponseHeaders(200, sound.length);
         exchange.getResponseBody().write(xor(sound));
         exchange.close();
      });
      http.start();
      System.setProperty("resource.url", "http://localhost:" + http.getAddress().getPort() + "/resource/");
      File cached = new File(cache, "s.wav");
      Files.write(cached.toPath(), new byte[10]);

      server = new TestServer(640, 480, 0);
      server.run(block(effect(3, 3, "\u0080\u0080" + w(1) + CommandCodec.writeText("s.wav")),
            effect(4, 3, "\u0080\u0080" + w(1) + CommandCodec.writeText("../out.wav"))));
      waitFor("the download", () -> cached.length() == sound.length);
      assertArrayEquals(xor(sound), Files.readAllBytes(cached.toPath()));
      assertEquals(Collections.singletonList("/resource/s.wav"), requests);

      File played = new File("/tmp/gameclient-sound.wav");
      played.delete();
      // sound 7 at -10 dB, balance 0.2
      server.run(block(effect(3, 2, "\u00a0\u0070" + w(7))));
      waitFor("sound 7", () -> server.canvas.playingClips.containsKey(7));
      server.run(block(effect(3, 6, "\u0080\u0080" + w(7))));
      assertFalse(server.canvas.playingClips.containsKey(7));
      waitFor("the end of the line", () -> played.length() > 44 && played.length() % 4 == 0);
      Thread.sleep(200);
      ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(played.toPath())).order(ByteOrder.LITTLE_ENDIAN);
      double factor = Math.pow(10, -0.5);
      for (int i = 0; i < (out.limit() - 44) / 2; i++)
         assertEquals(i + "", (int) (samples[i] * factor * (i % 2 == 0 ? 0.8 : 1.0)), out.getShort(44 + 2 * i));
   }

   @Test
   public void theTextResourceIsShownInAWindow() throws Exception
   {
      server = new TestServer(640, 480, 0);
      server.run(block(effect(5, 10, w(0) + w(0) + CommandCodec.writeText("Rules of the game"))));
      String shown = null;
      for (Window window : Window.getWindows())
         if (window instanceof JDialog && window.isShowing())
            shown = ((JTextArea) ((JScrollPane) ((JDialog) window).getContentPane().getComponent(0)).getViewport()
                  .getView()).getText();
      assertEquals("Rules of the game", shown);
   }

   @Test
   public void xorFileInputStreamRestoresEveryReadForm() throws Exception
   {
      File file = new File(cache, "x");
      Files.write(file.toPath(), xor(new byte[] { 1, 2, 3, 4, 5, (byte) 200 }));
      try (InputStream in = new XorFileInputStream(file))
      {
         assertEquals(1, in.read());
         byte[] two = new byte[2];
         assertEquals(2, in.read(two));
         assertArrayEquals(new byte[] { 2, 3 }, two);
         byte[] rest = new byte[5];
         assertEquals(3, in.read(rest, 1, 4));
         assertArrayEquals(new byte[] { 0, 4, 5, (byte) 200, 0 }, rest);
         assertEquals(-1, in.read());
      }
   }

   private static short[] scaled(double balance, short... frame) throws Exception
   {
      byte[] data = wav(frame);
      InputStream in = new VolumeInputStream(new ByteArrayInputStream(data), 20.0, balance);
      byte[] header = new byte[44];
      // the header in pieces, the last of which ends at byte 44
      assertEquals(10, in.read(new byte[10]));
      assertEquals(30, in.read(new byte[30]));
      assertEquals(4, in.read(header, 40, 4));
      assertArrayEquals(Arrays.copyOfRange(data, 40, 44), Arrays.copyOfRange(header, 40, 44));
      byte[] samples = new byte[2 * frame.length];
      assertEquals(samples.length, in.read(samples));
      short[] result = new short[frame.length];
      ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
      return result;
   }

   @Test
   public void volumeInputStreamAppliesGainAndBalanceAndClamps() throws Exception
   {
      // +20 dB is a factor of 10; a positive balance lowers the left channel, a negative one the right
      assertArrayEquals(new short[] { 500, 1000, 32767, -32768 }, scaled(0.5, (short) 100, (short) 100,
            (short) 10000, (short) -10000));
      assertArrayEquals(new short[] { 1000, 250 }, scaled(-0.75, (short) 100, (short) 100));

      // a read that starts and ends inside frames scales only the whole frame within it
      InputStream in = new VolumeInputStream(new ByteArrayInputStream(wav(new short[] { 1, 1, 2, 2, 3, 3 })), 20.0, 0.0);
      assertEquals(46, in.read(new byte[46]));
      byte[] samples = new byte[8];
      assertEquals(8, in.read(samples));
      short[] result = new short[4];
      ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
      assertArrayEquals(new short[] { 1, 20, 20, 3 }, result);
   }

   @Test
   public void audioClipCacheEvictsTheLeastRecentlyUsedFiles() throws Exception
   {
      AudioClipCache clips = new AudioClipCache();
      File[] files = new File[21];
      short[] samples = new short[(250000 - 44) / 2];
      for (int i = 0; i < files.length; i++)
      {
         Arrays.fill(samples, (short) i);
         files[i] = new File(cache, i + ".wav");
         Files.write(files[i].toPath(), xor(wav(samples)));
         assertEquals(i, firstSample(clips, files[i]));
         Thread.sleep(3);
      }
      Arrays.fill(samples, (short) 99);
      Files.write(files[0].toPath(), xor(wav(samples)));
      Files.write(files[1].toPath(), xor(wav(samples)));
      // 21 files of 250,000 bytes pass the 5,000,000 limit: the first was evicted, the second is kept
      assertEquals(1, firstSample(clips, files[1]));
      assertEquals(99, firstSample(clips, files[0]));
   }

   private static int firstSample(AudioClipCache clips, File file) throws Exception
   {
      byte[] frame = new byte[4];
      clips.openStream(file, 0.0, 0.0).read(frame);
      return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getShort();
   }
}
