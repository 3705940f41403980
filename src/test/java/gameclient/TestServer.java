package gameclient;

import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import script.CommandCodec;

/**
 * The game server's side of a test: starts a GameClient on a loopback
 * connection, sends it frames and collects the frames it sends.
 */
final class TestServer
{
   final Socket socket;
   final GameClient client;
   final GameCanvas canvas;
   final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

   TestServer(int width, int height, int flags) throws IOException
   {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         Socket clientSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
         socket = server.accept();
         send(w(1) + w(width) + w(height) + (char) flags);
         client = GameClient.start(clientSide);
         canvas = client.canvas;
      }
      Thread reader = new Thread(() -> {
         try
         {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true)
            {
               byte[] count = new byte[3];
               in.readFully(count);
               byte[] frame = new byte[CommandCodec.readCount(new String(count, StandardCharsets.ISO_8859_1), 0)];
               in.readFully(frame);
               received.add(new String(frame, StandardCharsets.ISO_8859_1));
            }
         }
         catch (IOException e)
         {
            received.add("closed");
         }
      });
      reader.setDaemon(true);
      reader.start();
   }

   static String w(int value)
   {
      return CommandCodec.writeInt(value);
   }

   /** A command block (0x17) of the commands. */
   static String block(String... commands)
   {
      return "\u0017" + CommandCodec.writeCount(commands.length) + String.join("", commands);
   }

   void send(String frame) throws IOException
   {
      OutputStream out = socket.getOutputStream();
      out.write((CommandCodec.writeCount(frame.length()) + frame).getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
   }

   /** Sends the blocks and waits until the client has run them. */
   void run(String... blocks) throws Exception
   {
      for (String block : blocks)
         send(block);
      send("\f" + CommandCodec.writeCount(0) + "\u000b\0\0\0");
      while (!command(true).startsWith("\r"))
         ;
   }

   /** The next frame the client sends, or "closed". */
   String frame() throws InterruptedException
   {
      String frame = received.poll(10, TimeUnit.SECONDS);
      assertNotNull("no frame from the client", frame);
      return frame;
   }

   /**
    * The command of the next frame, passing over the release of both mouse
    * buttons that a loss of focus sends unless it is asked for.
    */
   String command(boolean skipFocusLoss) throws InterruptedException
   {
      String frame;
      do
         frame = frame().substring(5);
      while (skipFocusLoss && frame.startsWith("\u0013\u00ff"));
      return frame;
   }

   /** The layers as the canvas shows them. */
   BufferedImage render()
   {
      BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      for (int i = 0; i <= canvas.maxTileIndex; i++)
         if (canvas.tiles[i] != null)
            canvas.tiles[i].paint(g, null, new Rectangle(image.getWidth(), image.getHeight()));
      return image;
   }

   Color pixel(int x, int y)
   {
      return new Color(render().getRGB(x, y));
   }

   /** Closes the window as a player would, safe to quit. */
   void close()
   {
      if (!client.closed)
      {
         client.setSafeToQuit(true);
         GameClient.shutdown(client);
      }
   }
}
