package blackboard.util.memory;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p> Background thread which constantly monitors low memory situations and if low memory is detected,
 * attempts to free up memory by scouring cache's and performing other deallocations.</p>
 *
 * <p>To Use:</p>
 *
 * Call <code>PanicRoom.getInstance().start();</code><br>from a main method
 *
 * Important!!! <b>For handling thread death please catch only Throwable objects.</b>  To deal with OutOfMemory you will have to catch things like OutOfMemory temorarily and then rethrow as Throwable without saving an OutOfMemory reference from your catch block.  (To do so would keep the memory allocated and would NOT free up the request).
 **/
public class PanicRoom extends Thread
 {
   /**
    * Single instance; the constructor is private so only this one thread can exist.
    */
   private static final PanicRoom THE_PANIC_ROOM = new PanicRoom();   //this panic room!
   /**
    * Written by LowMemoryIndicator.finalize on the finalizer thread and read by MemoryChecker; the
    * field is not volatile.
    */
   private static boolean MAY_NEED_MEMORY = false;  //used as notification path from LowMemoryIndicator to MemoryChecker
   /**
    * 135266304 bytes is 129 MiB (129 * 1024 * 1024), the default free-heap floor below which
    * caches get flushed.
    */
   public static final long DEFAULT_PANIC_SIZE = 135266304;

   private final Object _semaphore = new Object();
   private List<Panicable> _panicables = new ArrayList<Panicable>();
   /**
    * Softly held canary: the collector clears it only under memory pressure, and a cleared
    * reference is the signal that memory may be short.
    */
   private SoftReference<LowMemoryIndicator> _softReference = new SoftReference<LowMemoryIndicator>(new LowMemoryIndicator());
   private long _panicSize = DEFAULT_PANIC_SIZE;

   private final LogService _log = LogServiceFactory.getInstance();

   /**
   This class sole purpose is to wake up every second and check memory using PanicRoom.checkMemory
   */
   private static class MemoryChecker extends Thread
    {
      private PanicRoom _panicRoom;

      public MemoryChecker(PanicRoom panicRoom)
       {
         setName("MemoryChecker");
         setPriority(Thread.MAX_PRIORITY);
         setDaemon(true);
         _panicRoom = panicRoom;
       }

      public void run()
       {
         while(true)
          {
            try
             {
               // Polls once a second; an interrupt only shortens that one wait.
               Thread.sleep(1000);
             }
            catch (InterruptedException ie)
             {
               //throw away exception, let it go around again
             }
            _panicRoom.checkMemory();
          }
       }
    }

   private PanicRoom()
    {
      setName("PanicRoom");
      setPriority(Thread.MAX_PRIORITY);
      setDaemon(true);
    }

   public static PanicRoom getInstance()
    {
      return THE_PANIC_ROOM;
    }

    
  /**
   Main thread processing
   */
  public void run()
   {
     //start another thread to check into our memory situation.
     MemoryChecker memoryChecker = new MemoryChecker(this);
     memoryChecker.start();

     while(true)
     {
       try
       {
         while (true)
         {
           synchronized(_semaphore)
            {
              try {
                // Woken by checkMemory once the canary has been collected; a spurious wakeup or
                // interrupt just leads to a free-memory check that usually finds nothing to do.
                _semaphore.wait(); //Block until we get signaled
              }catch (InterruptedException ie)
              {
                //throw away exception, let it go around again
              }
            }
           
           // Runs outside the semaphore lock so a slow cleanup never blocks checkMemory's notify.
           freeMemoryIfRequired();
         }
       }catch(Exception ex)
       {
         //Just log if something failed here.
         LogServiceFactory.getInstance().logError("Failed while attempting to free memory" , ex);
       }
     }
   }

   /**
   This method registers an object with this panic room that should be notified when a memory panic occurs
   */
   public void registerMemoryPanic(Panicable r)
    {
      // The list is not synchronized, so registering while a cleanup round is running can throw
      // ConcurrentModificationException in runPanicables.
      _panicables.add(r);
    }

   /**
   This method is called by MemoryChecker to see if we need to rerun our low on memory event
   */
   private void checkMemory()
    {
      // Cheap unsynchronized check first; the flag is reset inside the lock.
      if (MAY_NEED_MEMORY)
       {
         synchronized(PanicRoom.class)
          {
            MAY_NEED_MEMORY = false;
            // Only reacts when the canary was really cleared; a finalizer run without clearing
            // just resets the flag.
            if (_softReference.get() == null)
             {
               synchronized(_semaphore)
                {
                  _semaphore.notifyAll();
                }
               // Re-arms the canary so the next memory pressure can be detected again.
               _softReference = new SoftReference<LowMemoryIndicator>(new LowMemoryIndicator());
             }
          }
       }
    }
   
   /**
    * Static inner class that when this object is garbage collected,
    * will set MAY_NEED_MEMORY back to true so system can garbage collect again
    */
   private static class LowMemoryIndicator
   {
    private StringBuilder _sb = null;

    public LowMemoryIndicator()
    {
      int sbsize = 10000;

      //try to allocate up to 10,000 chars. if you cant do that then just do nothing.
      while(_sb == null)
      {
        try
        {
          _sb = new StringBuilder(sbsize);
        }
        catch(OutOfMemoryError oom)
        {
          sbsize -= 100;

          if (sbsize <= 0)
          {
            return;
          }
        }
      }
    }

     @Override
    protected void finalize() throws Throwable
    {
      // Runs on the finalizer thread after collection; it only sets the flag, and MemoryChecker
      // does the rest.
      MAY_NEED_MEMORY = true;
    }
   }

  public void setPanicSize(long panicSize)
  {
    _panicSize = panicSize;
  }
  
  private long getPanicSize() {
    return _panicSize;
  }
  
  private void freeMemoryIfRequired() {
    long freemem = Runtime.getRuntime().freeMemory();
    long panicSize = getPanicSize();
        
    // Low free memory alone is not enough; the heap may still be able to grow.
    if (freemem < panicSize)
    {
      long maxMemory = Runtime.getRuntime().maxMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      
      // Headroom = unallocated heap (max - total) + free inside the current heap. For example, max
      // 1024 MB, total 900 MB and free 50 MB give 174 MB, which is at least the 129 MB default, so
      // nothing is flushed.
      if (maxMemory - totalMemory + freemem >= panicSize) {
        // the heap can still grow enough, so there is no need to free anything
        return;
      }
      
      actuallyFreeMemory();
    }
  }
  
  private void actuallyFreeMemory()
  {
    _log.logWarning("actuallyFreeMemory: Starting to free up registered caches");
     
    //Flush the LmsIntegrationManager cache
    LmsIntegrationManagerExFactory.getInstance().flushIntegrationCache();
        
    // Registered panicables run first, then extension-point panicables; a failure in one does not
    // stop the others.
    runPanicables(_panicables);
    
    //Panic for any panicables registered as extensions
    Collection<Panicable> extensionPanicables = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.panicRoomPanicable");
    runPanicables(extensionPanicables);
    
    _log.logWarning("actuallyFreeMemory: Finished freeing registered caches");
  }

  private void runPanicables(Collection<Panicable> panicables) throws ThreadDeath
  {
    if (panicables != null)
    {
      for (Panicable r : panicables)
      {
        try
        {
          r.cleanupOnLowMemory();
        }
        catch (Throwable th)
        {
          //Make sure thread death is rethrown
          ExceptionUtil.checkForThreadDeath(th);
          _log.logError("actuallyFreeMemory: Failure in one of the runnables - ignoring and continuing", th);
        }
      }
    }
  }

  /**
   * Flushes unconditionally, skipping both the canary and the free-memory checks.
   */
  public static void forceFreeMemory()
  {
    getInstance().actuallyFreeMemory();
  }
}
