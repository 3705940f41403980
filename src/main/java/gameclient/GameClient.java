package gameclient;

import script.CommandBlock;
import script.CommandCodec;
import script.CommandList;
import script.Command;
import script.NestedCommand;
import script.ScriptSource;
import script.TextCommand;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The game window. It connects to the game server, shows what the server
 * draws on one GameCanvas and sends the player's input back.
 */
public final class GameClient extends Frame
{
   private static final String TITLE = "Game client";

   /** The settings, gameclient.properties; a -D system property of the same name wins. */
   static ResourceBundle resources = new ResourceBundle()
   {
      private final ResourceBundle file = ResourceBundle.getBundle("gameclient");

      protected Object handleGetObject(String key)
      {
         return System.getProperty(key, file.getString(key));
      }

      public Enumeration getKeys()
      {
         return file.getKeys();
      }
   };

   private Socket socket;
   private OutputStream out;
   /** The server's frames; drained by QueueDrainThread into pendingCommands. */
   ScriptSource queue;
   ArrayList pendingCommands = new ArrayList();
   GameCanvas canvas;
   /** The canvas being removed by RemoveComponentTask. */
   GameCanvas removedComponent;
   volatile boolean closed = false;
   private volatile boolean connectionEnded = false;
   private boolean safeToQuit = false;

   private GameClient(Socket socket) throws IOException
   {
      super(TITLE);
      this.socket = socket;
      out = socket.getOutputStream();
      queue = new ScriptSource(socket.getInputStream());
   }

   public static void main(String[] args) throws InterruptedException
   {
      String host = resources.getString("server.host");
      String port = resources.getString("server.port");
      GameClient client;
      try
      {
         client = start(new Socket(host, Integer.parseInt(port)));
      }
      catch (IOException e)
      {
         System.err.println("Cannot connect to the game server at " + host + ":" + port + ": " + e.getMessage());
         System.exit(1);
         return;
      }
      synchronized (client.pendingCommands)
      {
         while (!client.closed)
            client.pendingCommands.wait();
      }
      System.exit(0);
   }

   /**
    * Reads the handshake, opens the window with its canvas and starts the
    * threads that read and run the server's commands.
    */
   static GameClient start(Socket socket) throws IOException
   {
      GameClient client = new GameClient(socket);
      client.canvas = new GameCanvas(client, client.queue, setting("scale.numerator"), setting("scale.denominator"),
            setting("font.size"), 0, 0, client.getGraphicsConfiguration(), isOn("double.buffering"),
            isOn("key.taps"), isOn("sound"), setting("cell.size"));
      client.add(client.canvas);
      client.pack();
      client.setVisible(true);
      client.canvas.createBuffers();
      client.canvas.requestFocus();
      new QueueDrainThread(client).start();
      new GameClientThread(client).start();
      client.addWindowListener(new WindowCloseListener(client));
      return client;
   }

   private static int setting(String key)
   {
      return Integer.parseInt(resources.getString(key));
   }

   private static boolean isOn(String key)
   {
      return Boolean.parseBoolean(resources.getString(key));
   }

   /**
    * Runs each block of commands in turn and answers question blocks, until
    * the connection has ended and every block has run, or the window closes.
    */
   final void runLoop()
   {
      while (true)
      {
         CommandBlock block;
         synchronized (pendingCommands)
         {
            while (pendingCommands.isEmpty())
            {
               if (closed)
                  return;
               if (connectionEnded)
               {
                  canvas.setOverlayText("The connection to the game server has ended.");
                  return;
               }
               try
               {
                  pendingCommands.wait();
               }
               catch (InterruptedException e)
               {
                  return;
               }
            }
            block = (CommandBlock) pendingCommands.remove(0);
         }
         canvas.processCommands(block.getBody().getCommands());
         if (block.getTrailer() != null)
            send(queue.getClientId(), new TextCommand(block.getTrailer()));
      }
   }

   /**
    * Called by QueueDrainThread, holding pendingCommands, when the server's
    * stream has ended. runLoop tells the player once the last block has run.
    */
   static void onQueueDrained(GameClient client)
   {
      client.connectionEnded = true;
   }

   /**
    * Sends one command to the server as one frame; a dead connection is
    * ignored.
    */
   final void send(int clientId, Command command)
   {
      ArrayList commands = new ArrayList(1);
      commands.add(command);
      String data = new NestedCommand(clientId, new CommandList(commands)).encode();
      try
      {
         synchronized (out)
         {
            out.write((CommandCodec.writeCount(data.length()) + data).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
         }
      }
      catch (IOException e)
      {
         ;
      }
   }

   final void setSafeToQuit(boolean safe)
   {
      safeToQuit = safe;
   }

   final void setAvailableCharacter(String character)
   {
      setTitle(TITLE + " - " + character);
   }

   /**
    * Shows a text resource in a window of its own.
    */
   final void processTextResource(String text)
   {
      JTextArea area = new JTextArea(text, 25, 80);
      area.setEditable(false);
      JDialog window = new JDialog(this, getTitle(), false);
      window.add(new JScrollPane(area));
      window.pack();
      window.setVisible(true);
   }

   /**
    * @return The cache folder, made if missing.
    */
   static File cacheDirectory()
   {
      File directory = new File(resources.getString("cache.dir"));
      directory.mkdirs();
      return directory;
   }

   /**
    * Closes the window, once the player confirms when the game is neither
    * safe to quit nor on the main menu: the connection closes, the canvas is
    * cleaned up and removed, and the window goes.
    */
   static void shutdown(GameClient client)
   {
      if (!client.safeToQuit && !client.canvas.isOnMainMenu() && JOptionPane.showConfirmDialog(client,
            "Quit the game?", client.getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         return;
      client.closed = true;
      try
      {
         client.socket.close();
      }
      catch (IOException e)
      {
         ;
      }
      client.removedComponent = client.canvas;
      Runnable task = new RemoveComponentTask(client);
      if (EventQueue.isDispatchThread())
         task.run();
      else
         try
         {
            EventQueue.invokeAndWait(task);
         }
         catch (Exception e)
         {
            ;
         }
      client.dispose();
      synchronized (client.pendingCommands)
      {
         client.pendingCommands.notifyAll();
      }
   }
}
