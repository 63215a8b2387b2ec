/*
 * Plays a vertical strip of equal-height frames, cut from one image or image region, as a timed
 * animation widget. setData supplies the model, and applyModel then copies the start frame, frame
 * count, loop flag and rate from it, measures one frame, and registers the widget with its
 * container. applyModel has to run after the widget has a container. tick is then called
 * repeatedly to advance the frame once its delay has passed, and paint draws the slice for the
 * current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends BaseCanvas
  implements ModelHolder {
  private AnimationData data;
  private int frame;
  private int frameCount;
  private long lastFrameTime;
  private int frameDelay;
  private int frameHeight;
  private int frameWidth;
  private boolean looping = true;
  
  public FrameAnimation() {
  }

  public FrameAnimation(String pictureName) {
    setName(pictureName);
  }

  public final AnimationData getModel() {
    return this.data;
  }

  public final void applyModel() {
    if (this.data.frameValues != null) {
      this.frame = this.data.frameValues[0];
      this.frameCount = this.data.frameValues[1];
      this.looping = this.data.loopFlags[0];
      if (this.data.frameValues[2] > 0) {
        // The third value is a rate in frames per second, turned into milliseconds per frame: 20
        // gives 1000 / 20 = 50 ms.
        this.frameDelay = 1000 / this.data.frameValues[2];
      } else {
        this.frameDelay = 30;
      } 
    } 
    if (getImage() != null) {
      Rect region; if ((region = getRegion()) != null) {
        this.frameWidth = region.getWidth();
        this.frameHeight = region.getHeight();
      } else {
        this.frameWidth = getImage().getWidth();
        this.frameHeight = getImage().getHeight();
      } 
      // Frames are stacked top to bottom, so one frame is the full height split evenly: 120 pixels
      // over 4 frames gives frameHeight 30.
      this.frameHeight /= this.frameCount;
    } 
    Container container; if ((container = getContainer()) == null) {
      throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
    }
    // Starting the clock here makes the first tick wait one full delay before leaving the start
    // frame.
    this.lastFrameTime = System.currentTimeMillis();
    container.addWidget(this);
  }

  public final void reset() {
    setImage(null);
  }

  protected final void paint(Graphics g) {
    Image image; if ((image = getImage()) != null && this.frame < this.frameCount) {
      int x = 0;
      int y = 0;
      Rect rect;
      if ((rect = getRegion()) != null)
      {
        x = rect.getX();
        y = rect.getY();
      } 

      // With frameHeight 30 and frame 2, the source slice starts 60 pixels below the region top. A
      // frame that has reached frameCount draws nothing.
      g.drawRegion(image, x, y + this.frameHeight * this.frame, this.frameWidth, this.frameHeight, 0, 0, 0, 0);
    } 
  }

  
  public final void setData(AnimationData data) {
    this.data = data;
  }

  /** The per-frame step. */
  public final boolean tick() {
    boolean result = false;
    // Time is measured from the previous step, not from a fixed schedule, so a late tick shifts
    // all later frames.
    if (isVisible() && this.lastFrameTime + this.frameDelay < System.currentTimeMillis()) {
      this.lastFrameTime = System.currentTimeMillis();
      if (++this.frame < this.frameCount) {
        result = true;
      } else if (this.looping) {
        // Here frame equals frameCount, so the modulo wraps it to 0.
        this.frame %= this.frameCount;
        result = true;
      } else {
        // A non-looping animation leaves frame at frameCount, which paint treats as nothing to
        // draw, and takes itself out of its container.
        Container container;
        if ((container = getContainer()) != null) {
          container.removeWidget(this);
        }
      } 
    } 
    return result;
  }
}
