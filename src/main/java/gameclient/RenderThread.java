package gameclient;

final class RenderThread extends Thread
{
   private GameCanvas client;
   
   RenderThread(GameCanvas client)
   {
      this.client = client;
   }
   
   public final void run()
   {
      while (client.running)
      {
         // While the cache is empty, the thread waits for a notify on renderLock. The 8 ms sleep
         // then paces each render pass.
         synchronized (client.renderLock)
         {
            if (client.running && client.cacheSize() == 0)
               try
               {
                  client.renderLock.wait();
               }
               catch (Exception e)
               {
                  ;
               }
         }

         try
         {
            sleep(8L);
         }
         catch (Exception e)
         {
            ;
         }

         GameCanvas.releaseStaleKeys(client);
      }
   }
}
