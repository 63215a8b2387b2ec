import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Describes how to derive an image from a cached one: optional crop, scale and alpha.
 */
public final class ImageSpec {
   private String imageName;
   private boolean scaled;
   private Rect clipRegion;
   /** Set once getImage has derived the image, crop included. */
   private boolean cropped;
   /**
    * Only 1 to 255 counts as an alpha change. 0 leaves pixels as loaded.
    */
   private int alpha = 0;
   private int extra = 0;
   private int targetWidth;
   private int targetHeight;
   
   public final Image getImage() {
      if(imageName == null) {
         return null;
      } else {
         Image image = ImageCache.loadImage(imageName);
         // A missing image gives null. The cached image is returned unchanged unless a nonzero
         // target size differs from its size, or alpha is 1 to 255. The clip region applies only
         // inside this branch.
         if(image != null && ((scaled 
               && targetWidth != 0
               && targetHeight != 0
               && (targetWidth != image.getWidth()
                     || targetHeight != image.getHeight()))
                     || (alpha > 0
                           && alpha < 256)))
         {
            if(clipRegion != null) {
               image = Image.createImage(image, clipRegion.getX(), clipRegion.getY(), clipRegion.getWidth(), clipRegion.getHeight(), Sprite.TRANS_NONE);
            }
            if(scaled) {
               image = ColorUtil.scaleImage(image, targetWidth, targetHeight);
            }
            if(alpha > 0) {
               // Scale the alpha channel of every pixel by (255 - alpha) / 255.
               int width = image.getWidth();
               int height = image.getHeight();
               int[] pixels = new int[width * height];
               image.getRGB(pixels, 0, width, 0, 0, width, height);
               for(int i = 0; i < pixels.length; i++) {
                  // For example, alpha 64 gives an opaque pixel alpha 191 and leaves a transparent
                  // one at 0, and alpha 255 makes the image fully transparent.
                  pixels[i] = (pixels[i] & 0xffffff) | ((pixels[i] >>> 24) * (255 - alpha) / 255 << 24);
               }
               image = Image.createRGBImage(pixels, width, height, true);
            }
            // The crop is done here, so no clip region is left for the caller to apply.
            cropped = true;
         }
         return image;
      }
   }
   
   public final String getImageName() {
      return imageName;
   }
   
   public final void setTargetWidth(final int width) {
      targetWidth = width;
   }
   
   public final void setTargetHeight(final int height) {
      targetHeight = height;
   }
   
   public final void setImageName(final String name) {
      imageName = name;
   }

   public final boolean isScaled() {
      return scaled;
   }
   
   public final void setScaled(boolean scaled) {
      this.scaled = scaled;
   }
   
   public final Rect getClipRegion() {
      return cropped ? null : clipRegion;
   }
   
   public final void setClipRegion(Rect region) {
      this.clipRegion = region;
   }
   
   public final int getAlpha() {
      return alpha;
   }
   
   public final void setAlpha(int alpha) {
      this.alpha = alpha;
   }
   
}
