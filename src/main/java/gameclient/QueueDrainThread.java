/*
 * Moves commands from client.queue into client.pendingCommands and notifies waiters on that list
 * after each one. When nextCommand returns null, it calls GameClient.onQueueDrained under the same
 * lock, notifies, and ends.
 */
package gameclient;

import script.AbstractCommand;

final class QueueDrainThread extends Thread
{
   private GameClient client;
   
   QueueDrainThread(GameClient client)
   {
      this.client = client; 
   }
   
   public final void run()
   {
      AbstractCommand command;
      do
      {
         command = client.queue.nextCommand();
         synchronized (client.pendingCommands)
         {
            if (command == null)
               GameClient.onQueueDrained(client);
            else
            {
               client.pendingCommands.add(command);
            }

            client.pendingCommands.notifyAll();
         }
      } while (command != null);
   }
}
