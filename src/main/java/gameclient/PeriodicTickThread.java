package gameclient;

final class PeriodicTickThread extends Thread
{
   private GameCanvas client;
   
   PeriodicTickThread(GameCanvas client)
   {
      this.client = client;
   }
   
   public final void run()
   {
      while (!client.disposed)
      {
         synchronized (client.audioWaitLock)
         {
            try
            {
               // Ticks at least every 10 seconds, or sooner when notified. An interrupt ends the
               // thread.
               client.audioWaitLock.wait(10000L);
            }
            catch (Exception e)
            {
               return;
            }
         }

         GameCanvas.playQueuedSounds(client);
      }
   }
}
