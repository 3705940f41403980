/*
 * Until the canvas is disposed, repeatedly finds every live thread named "Direct Clip" and adds it
 * to canvas.directClips. After 25 seconds it interrupts each of them and clears the list, then
 * pauses 5 seconds before the next pass. A thread found in one pass is interrupted even if it has
 * already ended.
 */
package gameclient;

import java.util.ArrayList;

final class ClipInterruptThread extends Thread
{
   private GameCanvas canvas;
   
   ClipInterruptThread(GameCanvas canvas)
   {
      this.canvas = canvas;
   }
   
   public final void run()
   {
      while (!canvas.disposed)
      {
         // Walk up to the root thread group so every thread can be enumerated
         ThreadGroup group;
         ThreadGroup parent;
         for (group = Thread.currentThread().getThreadGroup(); (parent = group.getParent()) != null; group = parent)
            ;

         Thread[] threads;
         // A completely filled array may mean some threads were left out, so the array doubles
         // until enumerate returns fewer. For example, activeCount 10 returning 10 retries with
         // 20.
         for (threads = new Thread[group.activeCount()]; group.enumerate(threads, true) == threads.length; threads = new Thread[threads.length << 1])
            ;

         for (int i = 0; i < threads.length; ++i)
         {
            Thread thread;
            if ((thread = threads[i]) != null && "Direct Clip".equals(thread.getName()))
            {
               canvas.directClips.add(thread);
            }
         }

         try
         {
            sleep(25000L);
         }
         catch (Exception e)
         {
            ;
         }

         for (Thread thread : (ArrayList<Thread>)canvas.directClips) {
             thread.interrupt();
         }

         canvas.directClips.clear();

         try
         {
            sleep(5000L);
         }
         catch (Exception e)
         {
            ;
         }
      }
   }
}
