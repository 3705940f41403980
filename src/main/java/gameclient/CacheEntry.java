/*
 * Holds one cached file's bytes with the time it was last used. AudioClipCache refreshes
 * lastAccess on each hit and evicts the oldest entry first.
 */
package gameclient;

import java.io.File;

final class CacheEntry
{
   public final File file;
   public final byte[] data;
   public long lastAccess;
   
   public CacheEntry(File file, byte[] data)
   {
      this.file = file;
      this.data = data;
      this.lastAccess = System.currentTimeMillis();
   }
}
