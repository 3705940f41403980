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
         // While no key press is timed, the thread waits for a notify on keyTapLock. The 8 ms
         // sleep then paces each check for keys to release.
         synchronized (canvas.keyTapLock)
         {
            if (canvas.running && canvas.timedKeyCount() == 0)
               try
               {
                  canvas.keyTapLock.wait();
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
