/*
 * Acts as a screen-level container that holds an optional MenuBar page, a list of attached
 * widgets, child canvases and a modal widget, and both paints them and routes input to them.
 * Widgets report changes through requestRepaint and addDirtyRegion, which collect up to ten
 * rectangles in dirtyRects and ask the Navigator to repaint. paint then swaps that buffer with
 * pendingRects under a lock and redraws only those areas, or the whole tree through paintTree when
 * repaintNeeded is set. Key events go to the modal widget, to the page, or to this container plus
 * its default widget, and keyTarget pairs each release with its press. Pointer events go to one
 * pointerTarget chosen on press and kept until release.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Component {
   /**
    * Menu bar shown with this container; it is painted before the children, and while focused it
    * takes key input and its chain of active items is painted over them.
    */
   private MenuBar page;
   
   /**
    * Private and never assigned elsewhere, so isActive returns true.
    */
   private boolean active = true;
   /**
    * Regions collected since the last paint, in container coordinates; addRegion stores at most
    * ten, and paint swaps this array with pendingRects.
    */
   private Rect[] dirtyRects = new Rect[10];
   private Rect[] pendingRects = new Rect[10];
   private int dirtyCount = 0;
   /**
    * Number of pendingRects entries repainted by the current paint call; paint resets it to zero
    * when it finishes.
    */
   private int pendingCount = 0;
   /**
    * Widgets that revalidate checks for dirtiness; the Vector is created on the first addWidget.
    */
   private Vector attached; // Vector of widgets
   /**
    * When set, the next paint redraws everything with paintTree instead of the dirty rectangles;
    * only that branch clears it.
    */
   private boolean repaintNeeded = true;
   /**
    * Guards the swap of the two rectangle buffers in paint.
    */
   private java.lang.Object lock = new java.lang.Object();
   
   /**
    * Widget that got the current pointer press; drags and the release go to it, and further
    * presses are ignored until the release clears it.
    */
   private Widget pointerTarget = null;
   
   /**
    * The page or modal widget that got the last key press; the release goes there too, so a key
    * that chose a menu entry or closed the menu does not act again on the screen.
    */
   private Widget keyTarget = null;
   
   public final boolean isActive() {
      return active;
   }
   
   /**
    * Duplicates are ignored, so a widget is listed at most once.
    */
   public final void addWidget(Widget w) {
      if(attached == null) {
         attached = new Vector();
      }
      if(!attached.contains(w)) {
         attached.addElement(w);
      }
   }
   
   public final void removeWidget(Widget w) {
      if(attached != null) {
         attached.removeElement(w);
      }
   }
   
   final boolean hasWidgets() {
      if(attached != null && attached.size() > 0) {
         return true;
      } else {
         return false;
      }
   }
   
   public final MenuBar getPage() { return page; }
   
   public final void setPage(MenuBar menu) {
      if(menu == null) {
         if(page != null) {
            page.setParent(null);
            page = null;
         }
      } else if(menu.getParent() == null) {
         // A menu that already has a parent is ignored, and the current page is kept. A
         // replaced page is released, so it can be set as a page again.
         if(page != null) {
            page.setParent(null);
         }
         menu.setParent(this);
         page = menu;
      }
   }
   
   /**
    * The page is held apart from the children, so it is flagged for layout here and laid out when
    * it is next painted.
    */
   protected final void layout() {
      Widget widget = page;
      if(widget != null) {
         widget.setNeedsLayout(true);
      }
      super.layout();
   }
   
   protected final void paint(Graphics g) {
      synchronized(lock) {
         // Swapping the buffers lets regions added during painting go into a fresh list, and
         // pendingCount counts the rectangles this call repaints.
         pendingCount = dirtyCount;
         Rect[] tmpRects = dirtyRects;
         dirtyRects = pendingRects;
         pendingRects = tmpRects;
         dirtyCount = 0;               
      }

      // Partial repaint applies only when no full repaint is flagged and one to ten rectangles are
      // pending; otherwise the whole tree is drawn.
      if(!repaintNeeded
            && pendingRects != null 
            && pendingCount <= pendingRects.length && pendingCount >= 1) 
      {
         int originalClipX = g.getClipX();
         int originalClipY = g.getClipY();
         int originalClipWidth = g.getClipWidth();
         int originalClipHeight = g.getClipHeight();
         // The background is redrawn inside each dirty rectangle alone, and the full clip is
         // restored after each one.
         for(int i = 0; i < pendingCount; i++) {
            g.clipRect(pendingRects[i].getX(), pendingRects[i].getY(), pendingRects[i].getWidth(), pendingRects[i].getHeight());
            paintBackground(g);
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
         }
         
         // paintWidget skips invisible widgets, so a focused but hidden page is made visible for
         // the call and then given back its former state.
         if(page != null
               && (page.isFocused() || page.isVisible()))
         {
            boolean wasVisible = page.isVisible();
            page.setVisible(true);
            paintWidget(g, page);
            page.setVisible(wasVisible);
         }
         
         // Each child is clipped to the dirty rectangles it overlaps.
         Enumeration e = getChildren();
         while(e.hasMoreElements()) {
            Widget widget = (BaseCanvas) e.nextElement();
            paintWidget(g, widget);
         }
         if(page != null && page.isFocused()) {
            Item item = page.getActiveItem();
            // With one rectangle, the open items are clipped to it; with several, each item is
            // drawn whole within its own bounds, because setClip replaces the clip instead of
            // narrowing it.
            if(pendingCount == 1) {
               while(item != null) {                  
                  paintWidget(g, item);
                  item = item.getNext();
               }
            } else {
               while(item != null) {                  
                  g.translate(item.getX(), item.getY());
                  g.setClip(0, 0, item.getWidth(), item.getHeight());
                  item.paint(g);
                  g.translate(-item.getX(), -item.getY());
                  g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                  item = item.getNext();
               }
            }
         }
         Widget widget;
         // The modal widget is drawn last and whole, on top of everything else.
         if((widget = getModalWidget()) != null) {
            g.translate(widget.getX(), widget.getY());
            g.setClip(0, 0, widget.getWidth(), widget.getHeight());
            widget.paint(g);
            g.translate(-widget.getX(), -widget.getY());
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
         }                  
      } else {
         paintTree(g);
         repaintNeeded = false;
      }
      // The swapped-out rectangles are spent; dirtyRects keeps whatever was added after the swap.
      pendingCount = 0;
   }
   
   /**
    * Draws everything in order (background, page, visible children, the page's active items, then
    * the modal widget), so each later one covers the earlier ones. The page is painted without a
    * clip of its own, while every other widget is laid out if needed and clipped to its bounds.
    */
   public void paintTree(Graphics g) {
      Widget widget;
      BaseCanvas canvas;
      paintBackground(g);
      int originalClipX = g.getClipX();
      int originalClipY = g.getClipY();
      int originalClipWidth = g.getClipWidth();
      int originalClipHeight = g.getClipHeight();
      
      if(page != null
            && (page.isVisible() 
                  || page.isFocused()))
      {
         if(page.needsLayout()) {
            page.layout();
         }
         g.translate(page.getX(), page.getY());
         page.paint(g);
         g.translate(-page.getX(), -page.getY());
      }

      Enumeration e = getChildren();
      while(e.hasMoreElements()) {
         if((canvas = (BaseCanvas) e.nextElement()).isVisible()) {
            if(canvas.needsLayout()) {
               canvas.layout();
            }
            g.translate(canvas.getX(), canvas.getY());
            g.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.paint(g);
            g.translate(-canvas.getX(), -canvas.getY());
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
         }
      }
      
      if(page != null) {
         Item activeItem = page.getActiveItem();
         // The item chain stops at the first invisible item, so items after it are not drawn even
         // if they are visible.
         while(activeItem != null
               && activeItem.isVisible()) {
            g.translate(activeItem.getX(), activeItem.getY());
            g.clipRect(0, 0, activeItem.getWidth(), activeItem.getHeight());
            activeItem.paint(g);
            g.translate(-activeItem.getX(), -activeItem.getY());
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
            activeItem = activeItem.getNext();
         }
      }
      
      if((widget = getModalWidget()) != null
           && widget.isVisible()) 
      {   
         g.translate(widget.getX(), widget.getY());
         g.clipRect(0, 0, widget.getWidth(), widget.getHeight());
         widget.paint(g);
         g.translate(-widget.getX(), -widget.getY());
         g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
      }
      
   }
   
   /**
    * Paints the widget once for each pending rectangle it overlaps, clipped to the overlap and to
    * this container's size, so a widget touching two rectangles is painted twice. For example,
    * rectangle (0,0,50,50) and widget bounds (40,40,20,20) give a clip of (40,40,10,10) before the
    * widget is translated to its origin.
    */
   private void paintWidget(Graphics g, Widget widget) {
      if(widget.isVisible()) {
         if(widget.needsLayout()) {
            widget.layout();
         }
         int originalClipX = g.getClipX();
         int originalClipY = g.getClipY();
         int originalClipWidth = g.getClipWidth();
         int originalClipHeight = g.getClipHeight();
         g.clipRect(0, 0, this.getWidth(), this.getHeight());
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight(); 
         for(int i = 0; i < pendingCount; i++) {
            Rect intersection;
            if((intersection = Rect.intersect(pendingRects[i], widget.getBounds())) != null) {
               g.clipRect(intersection.getX(), intersection.getY(), intersection.getWidth(), intersection.getHeight());
               g.translate(widget.getX(), widget.getY());
               widget.paint(g);
               g.translate(-widget.getX(), -widget.getY());
               // The clip goes back to the container clip so that the next rectangle is not
               // narrowed by this one.
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
         g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
      }      
   }
   
   public final boolean insertElement(BaseCanvas bc) {
      return addChild(bc);
   }
   
   /**
    * Order of routing: the modal widget, then the enabled page when focused or for a soft key
    * (which opens its menu), otherwise this container and then the default widget.
    */
   public void dispatchKeyPress(int keyCode) {
      // Cleared first, so a press handled in the last branch leaves no target and its release
      // follows the fallback routing.
      keyTarget = null;
      if(getModalWidget() != null) {
         keyTarget = getModalWidget();
         getModalWidget().dispatchKeyPress(keyCode);
      }  else if(page != null
            && page.isEnabled()
            && (page.isFocused()
                  || keyCode == -6
                  || keyCode == -7))
      {
         keyTarget = page;
         page.dispatchKeyPress(keyCode);
      } else {
         // This container handles the key, and then the enabled default widget gets it as well.
         super.dispatchKeyPress(keyCode);
         if(getDefaultWidget() != null 
              && getDefaultWidget().isEnabled()) 
            getDefaultWidget().dispatchKeyPress(keyCode);
         }

   }
   
   public final void dispatchKeyRelease(int keyCode) {
      // The recorded target is taken and cleared, so each press pairs with at most one release.
      Widget target = keyTarget;
      keyTarget = null;
      if(target != null) {
         target.dispatchKeyRelease(keyCode);
      } else if(getModalWidget() != null) {
         getModalWidget().dispatchKeyRelease(keyCode);
      } else if(page != null
            && page.isEnabled()
            && page.isFocused())
      {
         // Unlike the press, codes -6 and -7 do not reach an unfocused page here; such a press was
         // already recorded in keyTarget.
         page.dispatchKeyRelease(keyCode);
      } else {
         super.dispatchKeyRelease(keyCode);
         if(getDefaultWidget() != null 
              && getDefaultWidget().isEnabled()) 
            getDefaultWidget().dispatchKeyRelease(keyCode);
         }
   }
   
   /**
    * Routes the same way as dispatchKeyPress but does not record keyTarget.
    */
   public void dispatchKeyHeld(int keyCode) {
      if(getModalWidget() != null) {  //We have a modal widget, pass it the key code and stop bubbling.
         getModalWidget().dispatchKeyHeld(keyCode);
      } else if(page != null
            && page.isEnabled()
            && (page.isFocused() 
                  || keyCode == -6 
                  || keyCode == -7))  //We are a popup, thus all input is directed here.
      {
         page.dispatchKeyHeld(keyCode);
      } else {
         super.dispatchKeyHeld(keyCode);        
         if(getDefaultWidget() != null
              && getDefaultWidget().isEnabled())  //Default activity.
         {
            getDefaultWidget().dispatchKeyHeld(keyCode);
         }
      }
   }
   
   public void dispatchPointerPress(int x, int y) {
      // A press while another press is still held is ignored.
      if(pointerTarget == null) {
         // A modal widget takes all pointer input.
         if(getModalWidget() != null) {
            pointerTarget = getModalWidget();
         } else {
            if(page != null
                  && page.isFocused()) {
               Item item = page.getActiveItem();
               Item target = null;
               // Every item in the chain is tested, so where items overlap the last matching one
               // wins; the edges do not count as a hit.
               while(item != null) //Determine which of the opened items, if any, have been pressed.
               {
                  if(x > item.getX()
                        && y > item.getY()
                        && x < item.getX() + item.getWidth()
                        && y < item.getY() + item.getHeight()) {
                     target = item;
                  }
                  item = item.getNext();
               }
               if(target == null) {
                  // A press inside the page's bounds, edges included, falls through to the page
                  // check below, which excludes the edges, so an edge press ends in super. Any
                  // other press outside the open items sends key-held -7 and returns with no
                  // target.
                  if(page != null
                        && page.isVisible()
                        && page.isEnabled()
                        && x >= page.getX()
                        && y >= page.getY()
                        && x <= page.getX() + page.getWidth()
                        && y <= page.getY() + page.getHeight()) {
                     
                  } else {
                     dispatchKeyHeld(-7);
                     return;
                  }
               } else {
                  pointerTarget = target;
               }
            } else {
               int nWidgets;
               if((nWidgets = getChildCount()) > 0) {
                  // Children are tested from the highest index down, and the first visible,
                  // enabled child that strictly contains the point wins.
                  for(int i = nWidgets - 1; i >= 0; i--) {
                     Widget widget;
                     if((widget = (BaseCanvas) getChild(i)).isVisible()
                           && widget.isEnabled()
                           && x > widget.getX()
                           && y > widget.getY()
                           && x < widget.getX() + widget.getWidth()
                           && y < widget.getY() + widget.getHeight()) {
                        pointerTarget = widget;
                        break;
                     }
                  }
               }
            }
            // The page is the fallback target when nothing else was hit.
            if(pointerTarget == null
                  && page != null
                  && page.isVisible()
                  && page.isEnabled()
                  && x > page.getX()
                  && y > page.getY()
                  && x < page.getX() + page.getWidth()
                  && y < page.getY() + page.getHeight())
            { 
               pointerTarget = page;
            }
         }
         if(pointerTarget != null) {
            // Coordinates are made relative to the target; a press at (50,30) on a target at
            // (40,20) arrives as (10,10).
            pointerTarget.dispatchPointerPress(x - pointerTarget.getX(), y - pointerTarget.getY());
         } else {
            super.dispatchPointerPress(x, y);
         }
      }
   }
   
   public final void dispatchPointerDrag(int x, int y) {
      if(pointerTarget != null) {
         pointerTarget.dispatchPointerDrag(x - pointerTarget.getX(), y - pointerTarget.getY());
      } else {
         super.dispatchPointerDrag(x, y);
      }
   }
   
   public final void dispatchPointerRelease(int x, int y) {
      if(pointerTarget != null) {
         pointerTarget.dispatchPointerRelease(x - pointerTarget.getX(), y - pointerTarget.getY());
         // Cleared so that the next press picks a new target.
         pointerTarget = null;
      } else {
         super.dispatchPointerRelease(x, y);
      }
   }
   
   /**
    * When there is a modal widget, only it is asked to repaint if dirty, and if it is a Container
    * its own widgets are revalidated too. Otherwise every dirty attached widget is asked to
    * repaint, unless the page is focused, in which case nothing is requested.
    */
   protected final void revalidate() {
      Widget widget;
      if(getModalWidget() != null) {
         if(getModalWidget().isDirty()) {
            getModalWidget().requestRepaint();
            if(getModalWidget() instanceof Container) {
               ((Container) getModalWidget()).revalidate();
            }
         }
      } else if(page == null
            || !page.isFocused())
      {
         if(attached != null) {
            for(int i = 0; i < attached.size(); i++) {
               if((widget = (Widget) attached.elementAt(i)).isDirty()) {
                  widget.requestRepaint();
               }
            } 
         }
      }
   }
   
   public final void setFocused(boolean focused) {
      // Only a real change flags a full repaint.
      if(focused != isFocused()) {
         super.setFocused(focused);
         repaintNeeded = true;
      }
   }
   
   public final void setVisible(boolean visible) {
      if(visible != isVisible()) {
         super.setVisible(visible);
         repaintNeeded = true;
      }
   }
   
   /**
    * Turns a widget's change into a region in this container's coordinates: its dirty rectangle
    * offset by the widget's position, or a copy of its full bounds when it has none. Items and the
    * modal widget either repaint through the Navigator, when the top byte of their background
    * colour is zero, or replace the whole list with their region. Other widgets add their region
    * and also pull in the page's open items and the modal widget.
    */
   protected final void addDirtyRegion(Widget widget) {
      if(isVisible()) {
         Rect newDirty;
         if((newDirty = widget.getDirtyRect()) == null) {
            newDirty = new Rect(widget.getBounds());
         } else {
            newDirty.setX(newDirty.getX() + widget.getX());
            newDirty.setY(newDirty.getY() + widget.getY());
         }
         // Once regions are pending, a change to an item or the modal widget adds nothing and
         // requests no repaint.
         if((widget instanceof Item || widget == getModalWidget())
               && dirtyCount > 0) {
            return;
         }         
         if((widget instanceof Item 
               || widget == getModalWidget())
               && (widget.getBackgroundColor() >>> 24) <= 0) {
            Navigator.getInstance().repaint(widget);
         } else {
            if(widget instanceof Item 
                  || widget == getModalWidget()) 
            {
               // Replacing leaves just this region, so paint redraws only it.
               addRegion(newDirty, true);
            } else {
               addRegion(newDirty, false);
               if(page != null) {
                  Item item = page.getActiveItem();
                  if(item != null) {
                     if((item.getBackgroundColor() >>> 24) > 0) {
                        while(item != null) { // If the Item is at least part translucent, Active Item region should be added.
                           addRegion(item.getBounds(), false);
                           item = item.getNext();
                        }
                     } else {                     
                        while(item != null) {
                           Navigator.getInstance().repaint(item);
                           item = item.getNext();
                        }
                     }
                  }
               }
               
               if(getModalWidget() != null) {
                  addRegion(getModalWidget().getBounds(), false);
               }
            }
            // Whatever was added, the Navigator is asked to repaint this container.
            Navigator.getInstance().repaint(this);
         }
      }
   }
   
   /**
    * Keeps the list short by merging on containment: a region inside a stored one is dropped, and
    * one that covers a stored one takes its slot. For example, with (0,0,100,100) stored,
    * (10,10,20,20) is dropped, while (0,0,200,200) replaces it. Null regions are ignored, and so
    * is any region once ten are stored, replacing ones included.
    */
   private void addRegion(Rect region, boolean replace) {
      if(region != null 
            && dirtyCount < dirtyRects.length) {
         if(replace) {
            dirtyRects[0] = region;
            dirtyCount = 1;
         } else {            
            for(int i = 0; i < dirtyCount; i++) {
               if(dirtyRects[i].contains(region)) { // New region is already contained in dirty region.

                  return;
               } else if(region.contains(dirtyRects[i])){  // New region is larger than a current dirty one.
                  dirtyRects[i] = region;
                  return;
               }
            }
            dirtyRects[dirtyCount++] = region;
         }
      }
   }
   
   /**
    * A container with a parent passes itself to the parent's addDirtyRegion. A top-level one flags
    * a full repaint and asks the Navigator to repaint only when it is the current screen.
    */
   public void requestRepaint() {
      if(getParent() != null) {
         getParent().addDirtyRegion(this);
      } else if(isVisible())  {
         repaintNeeded = true;
         if(Navigator.getInstance().getCurrent() == this) {
            Navigator.getInstance().repaint(this);
         }
      }
   }
   
   public final void removeElement(BaseCanvas w) {
      super.removeChild(w);
   }
   
   /**
    * Empties the attached list as well as the children.
    */
   protected void clear() {
      if(attached != null) {
         attached.removeAllElements();
      }
      super.clear();
   }
}
