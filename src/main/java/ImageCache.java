import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Two-level image cache. */
public final class ImageCache
{
  /**
   * Images are looked up in the old cache first, then in the current cache.
   * The old cache is dropped when free memory is low.
   */
  private static Hashtable oldCache = null, cache = new Hashtable();

  /**
   * Load an image (from the caches or from the resource) and store it
   * in the current cache.
   * 通过输入流读取图片，并创建该图片对象
   * 
   * @param filename the resource to load
   */
  public static Image loadImage(String filename)
  {
    Image image;
    //May return null
    if ((image = fetchImage(filename)) != null)
    {
      // Only a non-null image is stored, because a Hashtable rejects null values. An image found
      // only in the old cache is copied into the current cache here. That lets it survive a later
      // trim with level 2.
      cache.put(filename, image);
    }
    return image;
  }

  /**
   * Look the image up in the caches; if it is not there, load and
   * decode it from the resource without caching it.
   * 
   * @param filename the resource to load
   */
  public static Image fetchImage(String filename)
  {
    if (filename == null)
      return null;
    Image image = null;
    //Check caches
    if (oldCache != null)
      image = (Image) oldCache.get(filename);
    if (image == null)
      image = (Image) cache.get(filename);
    if (image == null)
    {
      //Clear old cache if memory is too low
      int total = Navigator.getInstance().getWidth() *
                  Navigator.getInstance().getHeight() << 2;
      // Only the old cache is released. The current cache is kept, even when memory is low.
      if (Runtime.getRuntime().freeMemory() < total)
        oldCache = null;      
      java.io.InputStream is = null;
      try
      {
        is = ResourceLoader.open(filename);
        // A failed open or decode leaves image null, and the method then returns null. An image
        // loaded here is not cached, so only loadImage stores it.
        image = Image.createImage(is);
      } catch (Exception e) { }
      // The stream is null if the open failed. The resulting NullPointerException is swallowed.
      try { is.close(); } catch (Exception e) { }
    }
    return image;
  }
  
  /**
   * Release cached images.
   * 
   * @param level 1 - the current cache becomes the old cache and a new
   * empty current cache is started<br>
   * 2 - drop the old cache<br>
   * any other value - drop the old cache and clear the current cache
   */  
  public static void trimCache(int level)
  {
    switch (level)
    {
      case 1:
        // Entries in the old cache are still found by fetchImage. An image not requested again
        // before a level 2 trim is lost with the old cache.
        oldCache = cache;
        cache = new Hashtable();
        break;
      case 2:
        oldCache = null;
        break;
      // Unlike level 2, this also empties the current cache, so every image is reloaded from its
      // resource on the next request.
      default:
        oldCache = null;
        cache.clear();
    }
  }

  /**
   * Drop the image from the cache.
   * 
   * @param filename the resource to drop
   */
  public static void evict(Object filename)
  {
    if (filename == null)
      return;
    if (oldCache != null)
      oldCache.remove(filename);
    if (cache != null)
      cache.remove(filename);
  }
}
