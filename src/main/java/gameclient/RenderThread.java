package gameclient;

final class RenderThread extends Thread
{
   private GameCanvas canvas;
   
   RenderThread(GameCanvas canvas)
   {
      this.canvas = canvas;
   }
   
   public final void run()
   {
      while (canvas.running)
      {
         // While the cache is empty, the thread waits for a notify on renderLock. The 8 ms sleep
         // then paces each render pass.
         synchronized (canvas.renderLock)
         {
            if (canvas.running && canvas.cacheSize() == 0)
               try
               {
                  canvas.renderLock.wait();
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

         GameCanvas.releaseStaleKeys(canvas);
      }
   }
}
