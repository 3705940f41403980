package gameclient;

import static gameclient.TestServer.block;
import static gameclient.TestServer.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import script.CommandCodec;

/** The client's jobs, each through GameClient.start against a server socket of the test's. */
public class GameClientTest
{
   private static final Color RED = new Color(200, 50, 50);
   private static final String FLAGS_32 = "\u0019" + w(32) + w(32) + "\u0003";
   private TestServer server;

   @After
   public void tearDown()
   {
      if (server != null)
         server.close();
      for (String key : new String[] { "scale.numerator", "scale.denominator", "key.taps", "double.buffering" })
         System.clearProperty(key);
   }

   /** A label command 0x08: id, x, y, alignment, style, size and text. */
   private static String label(int id, int x, int y, String text)
   {
      return "\u0008" + w(id) + w(x) + w(y) + "\0\0\0" + CommandCodec.writeText(text);
   }

   private static String layer(int index, int x, int y, int width, int height)
   {
      return "\u0018\0" + (char) index + w(x) + w(y) + w(width) + w(height);
   }

   private static int whitePixels(BufferedImage image)
   {
      int count = 0;
      for (int x = 0; x < image.getWidth(); x++)
         for (int y = 0; y < image.getHeight(); y++)
            if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
               count++;
      return count;
   }

   private int overlayPixels() throws Exception
   {
      Rectangle top = new Rectangle(server.canvas.getLocationOnScreen(), server.canvas.getSize());
      top.height = 20;
      return whitePixels(new Robot().createScreenCapture(top));
   }

   @Test
   public void startOpensTheWindowAtTheHandshakeSizeTimesTheScaleRoundedUp() throws Exception
   {
      System.setProperty("scale.numerator", "3");
      System.setProperty("scale.denominator", "4");
      server = new TestServer(641, 481, 7);
      assertTrue(server.client.isShowing());
      // 641 * 3 / 4 = 480.75 and 481 * 3 / 4 = 360.75 round up
      assertEquals(481, server.canvas.getWidth());
      assertEquals(361, server.canvas.getHeight());
   }

   @Test
   public void startWithoutAServerPrintsOneLineAndExitsWithStatusOne() throws Exception
   {
      int port;
      try (ServerSocket unused = new ServerSocket(0))
      {
         port = unused.getLocalPort();
      }
      Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "java", "-cp", System.getProperty("java.class.path"), "-Dserver.host=localhost",
            "-Dserver.port=" + port, "gameclient.GameClient").start();
      assertEquals(1, process.waitFor());
      String[] lines = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
      assertEquals(1, lines.length);
      assertTrue(lines[0], lines[0].startsWith("Cannot connect to the game server at localhost:" + port));
   }

   @Test
   public void handshakeFlagsChooseTheInputListeners() throws Exception
   {
      server = new TestServer(640, 480, 1);
      assertEquals(1, server.canvas.getKeyListeners().length);
      assertEquals(0, server.canvas.getMouseListeners().length);
      assertEquals(0, server.canvas.getMouseMotionListeners().length);
   }

   @Test
   public void drawsCellsByEveryMoveFormAndColour() throws Exception
   {
      server = new TestServer(640, 480, 0);
      server.run(block(FLAGS_32, "\u001d\u00c8\u0032\u0032\u00ff", "\u0001" + w(2) + w(2), "\u0002\u0001",
            "\u0004\u0001\u0001", "\u0003\u00ff", "\u0005\u0001\u0003", "\u001b" + w(8) + w(2) + "\u0002"),
            // store red at 5, a yellow point, palette reference 5, adjusted palette 5
            block("\u0007\u0005", "\u0006\u00ff\u00ff\0", "\u0012" + w(300) + w(200), "\u0023",
                  "\0" + w(400) + w(64), "\u001c\u0005\u00ff", "\0" + w(440) + w(64)));
      BufferedImage image = server.render();
      int[][] red = { { 64, 64 }, { 100, 70 }, { 130, 100 }, { 130, 64 }, { 150, 190 }, { 260, 125 }, { 410, 70 } };
      for (int[] p : red)
         assertEquals(p[0] + "," + p[1], RED.getRGB(), image.getRGB(p[0], p[1]));
      int[][] black = { { 63, 64 }, { 150, 192 }, { 260, 128 }, { 96, 100 } };
      for (int[] p : black)
         assertEquals(p[0] + "," + p[1], Color.black.getRGB(), image.getRGB(p[0], p[1]));
      assertEquals(Color.yellow.getRGB(), image.getRGB(300, 200));
      assertEquals(Color.black.getRGB(), image.getRGB(301, 200));
      assertEquals(new Color(203, 53, 51).getRGB(), image.getRGB(450, 70));
   }

   @Test
   public void layersAreCreatedSelectedSwappedDeletedAndScrolled() throws Exception
   {
      server = new TestServer(640, 480, 0);
      // a slot of the 32x32 grid: second from the right edge, top row
      server.run(block(layer(1, 400, 300, 200, 150), layer(2, 555, 17, 32, 32), "\u0018\u0001\u0001",
            "\u0019" + w(200) + w(150) + "\u0003", "\u0006\0\0\u00ff", "\0" + w(0) + w(0), "\u0018\u0002\0",
            FLAGS_32, "\u0006\0\u00ff\0", "\0" + w(0) + w(0)));
      TextLayer slot = server.canvas.tiles[2];
      assertEquals(new Rectangle(556, 16, 32, 32),
            new Rectangle(slot.originX, slot.originY, slot.width, slot.height));
      assertEquals(Color.blue, server.pixel(450, 350));
      assertEquals(Color.green, server.pixel(560, 20));

      server.run(block("\u0018\u0003\u0002", "\u0018\u0001\0", FLAGS_32, "\u0006\u00ff\0\0", "\0" + w(0) + w(0),
            "\u0015" + w(0) + w(0) + w(32) + w(32) + w(100) + w(50)));
      assertNull(server.canvas.tiles[2]);
      assertEquals(Color.black, server.pixel(560, 20));
      assertEquals(Color.red, server.pixel(110, 60));
   }

   @Test
   public void doubleBufferedLayersKeepTheirColourWhenTheirSurfaceIsRestored() throws Exception
   {
      System.setProperty("double.buffering", "true");
      server = new TestServer(640, 480, 0);
      // the new layer's surface is restored when it is first shown, at the end of the first block
      server.run(block(layer(1, 0, 0, 200, 150), FLAGS_32, "\u0006\u00ff\0\0", "\0" + w(0) + w(0)));
      server.run(block("\0" + w(64) + w(64)));
      assertEquals(Color.red, server.pixel(70, 70));
   }

   @Test
   public void labelsShowClearAndReportTheGameState() throws Exception
   {
      server = new TestServer(640, 480, 0);
      server.run(block("\u0006\u00ff\u00ff\u00ff", label(10, 320, 300, "Hello"), label(11, 100, 100, "There")));
      assertTrue(whitePixels(server.render()) > 0);
      server.run(block(label(10, 320, 300, "")));
      assertTrue(whitePixels(server.render().getSubimage(0, 0, 640, 200)) > 0);
      assertEquals(0, whitePixels(server.render().getSubimage(0, 250, 640, 100)));
      server.run(block(label(0, 0, 0, "x")));
      assertEquals(0, whitePixels(server.render()));

      assertEquals(0, overlayPixels());
      server.run(block(label(4, 0, 0, "Overlay")));
      assertTrue(overlayPixels() > 0);

      server.run(block(label(3, 0, 0, "Welcome\nBob will now be available")));
      assertTrue(server.client.getTitle().endsWith(" - Bob"));
      server.run(block(label(3, 0, 0, "Press Escape to quit to the main menu")));
      assertTrue(server.canvas.isOnMainMenu());
      server.run(block(label(0, 0, 0, "x")));
      assertFalse(server.canvas.isOnMainMenu());
   }

   private static void key(Component canvas, int id, int code)
   {
      KeyEvent event = new KeyEvent(canvas, id, 0L, 0, code, (char) code);
      for (KeyListener listener : canvas.getKeyListeners())
         if (id == KeyEvent.KEY_PRESSED)
            listener.keyPressed(event);
         else
            listener.keyReleased(event);
   }

   @Test
   public void keysArePressedOnceAndReleased() throws Exception
   {
      server = new TestServer(640, 480, 1);
      key(server.canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
      key(server.canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
      key(server.canvas, KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
      assertEquals("\u0010A\0", server.command(true));
      assertEquals("\u0010A\u0001", server.command(true));

      key(server.canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_B);
      server.canvas.getFocusListeners()[0].focusLost(new FocusEvent(server.canvas, FocusEvent.FOCUS_LOST));
      assertEquals("\u0010B\0", server.command(true));
      assertEquals("\u0010B\u0001", server.command(true));
      assertEquals("\u0013\u00ff\u0001\u0001" + w(0) + w(0), server.command(false));
      assertEquals("\u0013\u00ff\u0002\u0001" + w(0) + w(0), server.command(false));
   }

   @Test
   public void timedKeyTapsAreReleasedWithoutAKeyRelease() throws Exception
   {
      System.setProperty("key.taps", "true");
      server = new TestServer(640, 480, 1);
      key(server.canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
      assertEquals("\u0010A\0", server.command(true));
      assertEquals("\u0010A\u0001", server.command(true));
      key(server.canvas, KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
      server.run();
   }

   private static MouseEvent mouse(Component canvas, int id, int x, int y)
   {
      return new MouseEvent(canvas, id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1);
   }

   @Test
   public void mouseEventsAreSentRelativeToTheTopmostLayerInLogicalUnits() throws Exception
   {
      System.setProperty("scale.denominator", "2");
      server = new TestServer(640, 480, 6);
      server.run(block(layer(1, 0, 0, 300, 300), layer(2, 100, 100, 100, 100)));
      GameCanvas canvas = server.canvas;
      canvas.getMouseListeners()[0].mousePressed(mouse(canvas, MouseEvent.MOUSE_PRESSED, 75, 60));
      canvas.getMouseListeners()[0].mouseReleased(mouse(canvas, MouseEvent.MOUSE_RELEASED, 25, 30));
      canvas.getMouseMotionListeners()[0].mouseMoved(mouse(canvas, MouseEvent.MOUSE_MOVED, 200, 200));
      canvas.getMouseMotionListeners()[0].mouseDragged(mouse(canvas, MouseEvent.MOUSE_DRAGGED, -5, 0));
      assertEquals("\u0013\u0002\u0001\0" + w(50) + w(20), server.command(true));
      assertEquals("\u0013\u0001\u0001\u0001" + w(50) + w(60), server.command(true));
      assertEquals("\u0013\0\u0001\u0002" + w(400) + w(400), server.command(true));
      assertEquals("\u0013\0\u0001\u0003" + w(-10) + w(0), server.command(true));
   }

   @Test
   public void questionBlocksAreAnsweredWithTheirFiller() throws Exception
   {
      server = new TestServer(640, 480, 0);
      server.send("\f" + CommandCodec.writeCount(1) + "\u0006\0\0\u00ff" + "\u000b\u0001\u0002\u0002");
      String answer = server.command(true);
      assertEquals("\r\u000b\u0001\u0002\u0002", answer.substring(0, 5));
      assertEquals(5 + 2048, answer.length());
   }

   @Test
   public void theEndOfTheConnectionIsShownAndTheWindowStays() throws Exception
   {
      server = new TestServer(640, 480, 0);
      server.run();
      server.socket.close();
      long end = System.currentTimeMillis() + 10000;
      while (overlayPixels() == 0 && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertTrue(overlayPixels() > 0);
      assertTrue(server.client.isShowing());
   }

   private void closeWindow() throws Exception
   {
      EventQueue.invokeLater(() -> server.client.getWindowListeners()[0]
            .windowClosing(new WindowEvent(server.client, WindowEvent.WINDOW_CLOSING)));
   }

   @Test
   public void closingAsksUnlessSafeThenEndsTheConnectionAndCleansUp() throws Exception
   {
      server = new TestServer(640, 480, 0);
      closeWindow();
      Dialog question = null;
      for (long end = System.currentTimeMillis() + 10000; question == null && System.currentTimeMillis() < end;)
         for (Window window : Window.getWindows())
            if (window instanceof Dialog && window.isShowing())
               question = (Dialog) window;
      assertNotNull(question);
      question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
      server.run();
      assertFalse(server.client.closed);

      server.run(block(label(65001, 0, 0, "You die.")));
      closeWindow();
      // the question's dialog took the focus, so releases may come first
      while (!server.frame().equals("closed"))
         ;
      EventQueue.invokeAndWait(() -> { });
      assertTrue(server.client.closed);
      assertTrue(server.canvas.disposed);
      assertEquals(0, server.client.getComponentCount());
      assertFalse(server.client.isDisplayable());
   }
}
