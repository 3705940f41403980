/*
 * Runs the client's main loop, client.runLoop, on a separate thread.
 */
package gameclient;

final class GameClientThread extends Thread
{
   private GameClient client;

   GameClientThread(GameClient client)
   {
      this.client = client;
   }

   public final void run()
   {
      client.runLoop();
   }
}
