/*
 * Cleans up client.removedComponent and removes it from the client when that field is set. It does
 * nothing when the field is null, and it leaves the field unchanged.
 */
package gameclient;

final class RemoveComponentTask implements Runnable
{
   private GameClient client;

   RemoveComponentTask(GameClient client)
   {
      this.client = client;
   }

   public final void run()
   {
      if (client.removedComponent != null)
      {
         client.removedComponent.cleanup();
         client.remove(client.removedComponent);
      }
   }
}
