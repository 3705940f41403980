/*
 * Until the canvas is disposed, waits on audioWaitLock for a notify or at most 10 seconds, then
 * plays queued sounds. An exception during the wait ends the thread.
 */
package gameclient;

final class PeriodicTickThread extends Thread
{
   private GameCanvas canvas;
   
   PeriodicTickThread(GameCanvas canvas)
   {
      this.canvas = canvas;
   }
   
   public final void run()
   {
      while (!canvas.disposed)
      {
         synchronized (canvas.audioWaitLock)
         {
            try
            {
               canvas.audioWaitLock.wait(10000L);
            }
            catch (Exception e)
            {
               return;
            }
         }

         GameCanvas.playQueuedSounds(canvas);
      }
   }
}
