/*
 * Loads audio clips from XOR-masked files as AudioInputStreams wrapped in VolumeInputStream for
 * gain and balance. A file of at most maxFileSize bytes is read once and kept in entries under its
 * File, and each later call wraps the stored bytes in a fresh stream. Larger files are streamed
 * from disk on every call. After each insert, trimCache drops the least recently used entries.
 */
package gameclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import script.CommandCodec;

public final class AudioClipCache
{
   private static long maxFileSize = 250000L; // larger files are streamed instead of cached
   private static long maxTotalSize = 5000000L; // limit for all cached bytes together
   private HashMap entries = new HashMap();
   
   public final AudioInputStream openStream(File audioFile, double gain, double balance) throws 
           IOException, UnsupportedAudioFileException
   {
      CacheEntry cacheEntry;
      if ((cacheEntry = (CacheEntry) entries.get(audioFile)) == null) {
         if (audioFile.length() > maxFileSize) {
            // BufferedInputStream supplies the mark and reset support that
            // AudioSystem.getAudioInputStream needs to probe the file format.
            return AudioSystem.getAudioInputStream(new VolumeInputStream(new BufferedInputStream(new XorFileInputStream(audioFile)), gain,
                  balance));
         }
         byte[] data;
         try (FileInputStream fileInputStream = new XorFileInputStream(audioFile))
         {
            data = new byte[(int)audioFile.length()];
            CommandCodec.readFully(fileInputStream, data);
         }
         catch (Exception e)
         {
            // A failed read caches nothing and returns null instead of throwing, so callers have
            // to check for null.
            return null;
         }
         cacheEntry = new CacheEntry(audioFile, data);
         entries.put(audioFile, cacheEntry);
         trimCache();
      }
      else
         cacheEntry.lastAccess = System.currentTimeMillis();

      return AudioSystem.getAudioInputStream(new VolumeInputStream(new ByteArrayInputStream(cacheEntry.data), gain, balance));
   }

   // Evicts the least recently used entries until the total size fits the limit
   private void trimCache()
   {
      while (true)
      {
         long totalSize = 0L;
         CacheEntry oldest = null;

         for (CacheEntry entry : (Collection<CacheEntry>)entries.values()) {
             totalSize += entry.data.length;
             if (oldest == null || oldest.lastAccess > entry.lastAccess) {
                 oldest = entry;
             }
         }

         if (totalSize <= maxTotalSize)
            break;

         // Example: entries of 4,900,000 and 200,000 bytes total 5,100,000, which is over the
         // 5,000,000 limit, so the oldest entry goes and the total is checked again. An empty map
         // totals 0 and breaks above, so oldest is not null here.
         entries.remove(oldest.file);
         totalSize -= oldest.data.length;

         if (totalSize <= maxTotalSize) {
            break;
         }
      }
   }
}
