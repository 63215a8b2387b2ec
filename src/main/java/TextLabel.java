import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* A Widget that displays a line of text that may scroll horizontally
* within its available width, according to the scrolling mode of its model
* (back-and-forth, forward, backward or removal from the animation container).
* An optional sequence of further lines is shown below the current line;
* when the current line has finished scrolling, the next line scrolls up
* and takes its place.
* In order to reset the Widget with a new single line of text or a sequence of lines 
* of text, the following methods can be invoked:
* <UL>
* <LI><code>setText</code>: replaces the current single line of text.</LI>
* <LI><code>setLines</code>: replaces the current sequence of lines of text
* with a new set and causes restart.</LI>
* <LI><code>reset</code>: releases the images held by the widget.</LI>
* </UL>
*/

public final class TextLabel extends BaseCanvas implements ModelHolder
{
    
// -----------------------------------------------------------------------------    

    // The style model for the TextLabel
    private AnimationData model;

    // Scrolling mode
    private int scrollMode;

    // The last time scrolling occured
    private long lastTick;
    // The animation pause interval in milisec
    private long pauseInterval;
    // The delay before scrolling starts after a pause;
    // defaults to 5 sec    
    private long initialDelay=5000;
    
    // Pixels to change position between ticks
    private int scrollStep=1;
    
    // reverse scroll from the start of text label
    // to the left edge of visibility box and back
    private boolean reverse=false;
    // determines if current label scrolling
    // paused
    private boolean paused=true;
    
    // text scroll length (overflow length)
    // of the string in pixels;
    private int scrollRange;
    // the current scrolling offset of a text
    // line from the start of the box; 0 = start, 
    // -scrollRange = end of line
    private int scrollOffset;
    // line offset during lines vertical scrolling
    private int lineOffset;
    
    // horizontal line alignment as static from Graphics
    // e.g. LEFT, RIGHT etc.
    private int lineAlign=Graphics.LEFT;
    // alignment of the next line; if the next line does not fit
    // into the width it is aligned LEFT, otherwise it uses the
    // alignment configured from the model
    private int nextLineAlign=lineAlign;
    
    // used only if style as GFX
    // the GFX glyph can be used as 
    // scrolling text
    private Image glyphImage;
    /**
     * Source rectangle of the glyph strip inside glyphImage; when it is null, the whole image is
     * the strip.
     */
    private Rect glyphRegion;
    /**
     * Width of one glyph, that is the strip width divided by 14 in applyModel; the height is not
     * divided because the glyphs sit in a single row.
     */
    private int charWidth;
    private int charHeight;

    // A configuration affected parameter
    private int color=0xFF000000;

    // An array of strings; each contains
    // consecutive line of scrolling text
    private String[] lines;
    // An array index counter into the lines;
    // -1 means the widget text is the current line
    private int lineIndex=-1;
    // positional variable set to true
    // when vertical advancing through
    // the lines[]
    private boolean advancing=false;

// -------------------------------------------------------------------------

    public TextLabel(){
    }
    
    /**
     * Creates a Widget that can display a single line of text that may optionally
     * scroll horizontally within its available width.
     * @param name The name of the widget.
     * @param style Not used.
     */
    public TextLabel(String name, String style){
        // The name is set but the text is cleared, so paint draws nothing until setText supplies a
        // line.
        this.setName(name);
        super.setText(null);
    }
    
    public final AnimationData getModel(){
        return this.model;
    }
  
    public final void setModel(AnimationData model){
        this.model=model;
    }

/**
* Paint the scrolling text string according to its corresponding
* model.
*/
    protected final void paint(Graphics g)
    {
        super.paint(g);
        Font font;
        if((font=this.getFont())==null)
            font=Font.getDefaultFont(); // to prevent NullPointerException
        // Attn: set font before next calls
        g.setFont(font);
        g.setColor(getForeground());
        
        // With no widget text nothing is drawn, even when lines are set; super.paint, the font and
        // the colour have already been applied.
        if(this.getText() == null){
            return;
        }
        // horizontal position of the next line
        int nextLineX; 
        // The next line has its own alignment, chosen by restart. Centring uses half the width,
        // e.g. 101 px gives x = 50, and RIGHT anchors at the last pixel column.
        switch(this.nextLineAlign){
        
            case Graphics.HCENTER:
                nextLineX=this.getWidth()>>1;
                break;
            
            case Graphics.RIGHT:
                nextLineX=this.getWidth()-1;
                break;
            
            default:
                nextLineX=0;
                // last resort; alignment at LEFT
                this.nextLineAlign=Graphics.LEFT; 
                break;
        }
        
        // horizontal position and align of the current line
        int xTextAlign=0;
        // When the line overflows these stay 0 and LEFT, so scrollOffset shifts the text from the
        // left edge; only a fitting line uses the configured alignment.
        int hAlign=Graphics.LEFT;
        
        // if the text is at overflow the animated line shall be always
        // aligned LEFT; otherwise the configured align is used
        if(this.scrollRange <= 0){
            switch(this.lineAlign){
      
                case Graphics.HCENTER:
                    xTextAlign=this.getWidth()>>1;
                    break;
            
                case Graphics.RIGHT:
                    xTextAlign=this.getWidth()-1;
                    break;
                    
                default:
                    xTextAlign=0;
                    this.lineAlign=Graphics.LEFT; 
                    break;
             }
             hAlign=this.lineAlign;
        }
       
            
        // prepare; we shall scroll always two lines;
        // the current and the next one
        String currentLine=null,nextLine=null; 
        // lineIndex -1 shows the widget text with lines[0] below it. From 0 up, lines[i] is shown
        // with lines[i+1], or with the widget text after the last entry, so the sequence wraps
        // round.
        int i=this.lineIndex;
        int j=this.lineIndex + 1;
        // special cases
        if(i < 0){
            // first line shall show the widget text
            // the next shall show the lines[0]
            
            currentLine=this.getText(); // E.g. first run
            if( this.lines != null &&
                (j < this.lines.length) )
                nextLine=this.lines[j]; // preview of next
        }
        else{
        
            // set the lines properly
            if(this.lines != null){
                // copy pair of lines from lines array during
                // animation
                if(i < this.lines.length)
                    currentLine=this.lines[i];
                
                // copy next line
                if(j < this.lines.length)
                    nextLine=this.lines[j]; // next line to show during animations
                else
                    nextLine=this.getText(); 
            } 
            else{
                // copy only the widget text
                currentLine=this.getText();
            }
        }
        
        // set fixed distance between lines
        final int lineSeparation=font.getHeight()+2;
        
        // A glyph image takes precedence over font drawing; glyph rows are placed as the font
        // rows below.
        if(this.glyphImage != null){
   
            // Both lines move up together by lineOffset. When it reaches lineSeparation (font
            // height + 2, e.g. 14 for a 12 px font), the next line sits where the current one
            // started.
            drawGlyphs(g,currentLine,xTextAlign+this.scrollOffset,-this.lineOffset,hAlign | Graphics.TOP);

            // draw second line
            drawGlyphs(g,nextLine,nextLineX,lineSeparation-this.lineOffset,this.nextLineAlign | Graphics.TOP);
        }
        else if((this.color >>> 24) < 0xFF){
  
            // This path is reached only when the alpha byte of color is below 0xFF; the unsigned
            // shift keeps that byte positive, so the default 0xFF000000 goes to plain drawString.
            if(currentLine != null){
                ColorUtil.drawString(g,currentLine, // draw alpha-blended text
                    xTextAlign+this.scrollOffset,-this.lineOffset, // coordinates
                    getForeground(),// source; inherent color
                    getBackgroundColor(), // target; underlying color
                    hAlign | Graphics.TOP ); // anchor 
            }

            if(nextLine != null){
                // next line shall
                // always be aligned
                // at non-overflow
                ColorUtil.drawString(g,nextLine,
                    nextLineX,lineSeparation-this.lineOffset,
                    getForeground()/*color*/, getBackgroundColor()/*backgr*/,
                    this.nextLineAlign | Graphics.TOP );
            }
        }
        else{
        
            // draw text
            if(currentLine != null)
                g.drawString(currentLine, // draw plain text
                    xTextAlign+this.scrollOffset,-this.lineOffset,
                    hAlign | Graphics.TOP );

            // draw next text
            if(nextLine != null)
                g.drawString(nextLine, // draw plain text
                    nextLineX,lineSeparation-this.lineOffset,
                    this.nextLineAlign | Graphics.TOP );
        } 
    }    
    
    // special draw method for the graphics; the glyph image
    // holds 14 equally wide chars starting at '-'
    private void drawGlyphs(Graphics g,String text,int x,int y,int anchor)
    {
        // A missing line draws nothing.
        if(text==null)
            return;
        
        // set coordinates of the top left corner
        // of the GFX for the text
        int gX=0,gY=0;
        if(this.glyphRegion != null){
            gX=this.glyphRegion.getX();
            gY=this.glyphRegion.getY();
        }
      
        final int w=this.charWidth,h=this.charHeight; // one char for each metric
        
        // align vertically
        if( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM ){
            // TOP needs no shift; BOTTOM moves up one glyph height and VCENTER half of it.
            y-=this.charHeight;
        } 
        else if( (anchor & Graphics.VCENTER) == Graphics.VCENTER ){
            y-=this.charHeight>>1;
        }

        // align horizontally
        if( (anchor & Graphics.RIGHT) == Graphics.RIGHT ){
            // The string is measured as text.length() glyphs, e.g. 5 glyphs of 10 px anchored
            // RIGHT at x = 99 start at 49.
            x-=text.length()*this.charWidth;
        } 
        else if( (anchor & Graphics.HCENTER) == Graphics.HCENTER ){
            x-=(text.length()*this.charWidth)>>1;
        }
        
        // run
        for(int i=0;i < text.length();i++){
        
            // calc source glyph offset
            int offs=text.charAt(i)-'-';
            // Only the 14 codes from '-' through ':' (minus, period, slash, the ten digits and
            // colon) have glyphs; other characters leave a blank cell but still advance x.
            if(offs >= 0 && 
                offs < 14){
                // Anchor 0 places the region's top-left corner at (x, y); transform 0 draws the
                // glyph unrotated.
                g.drawRegion(this.glyphImage,
                   gX+(offs * this.charWidth),gY,
                   w,h,0,
            	   x,y,0);
            }
            // move on
            x+=this.charWidth;
        }
    }
    
    /**
     * Sets multiple text lines to be scrolling in turn,
     * always according to the scrolling mode of the model.
     * @param lines A user-defined sequence of strings; each element
     * contained in the array represents one line of text.
     * A null array clears the lines; the array already set is ignored.
     */
    public final void setLines(String[] lines){
        if(this.lines != lines){
            this.lines=lines;
            this.lineIndex=-1;
            this.restart();
        }
    }
    
    /**
     * Sets a single text string to be scrolling within
     * the width of the TextLabel based on
     * the scrolling mode configured in the external model.
     * @param text A user-defined string of characters.
     */
    public final void setText(String text){
        super.setText(text);
        // the scroll range follows the new text
        this.restart();
    }

    /**
    * Return true if the scrolling position has changed
    * in this tick.
    */
    public final boolean tick(){
     
        // Scroll this item if it is scrolling and its 
        // scrolling period is over
        
        boolean scrolling=false;
        
        // While paused, only initialDelay is waited out and the tick reports no change; the first
        // step comes one pauseInterval after the pause ends.
        if(this.paused)
        {
            if(this.lastTick+this.initialDelay 
               < 
               System.currentTimeMillis()){
                   // start scrolling
                   this.lastTick=System.currentTimeMillis();
                   this.paused=false;
            }
        }
        else if( this.lastTick+this.pauseInterval 
                 < 
                 System.currentTimeMillis() )
        {
            // At most one step per pauseInterval, however long since the last tick; the next
            // interval counts from this tick, not from when the step was due.
            this.lastTick=System.currentTimeMillis();
            
            scrolling=true;
            
            // Vertical advancing comes before horizontal scrolling. It is set when a line finishes
            // scrolling, or on the next step when the line fits but lines are set.
            if(this.advancing)
            {   
                if(this.lines!=null)
                {
                    // The threshold height + 2 must match lineSeparation in paint, or the next
                    // line stops short of or past the top; with step 1 and a 12 px font the lines
                    // move 14 steps and the following step restarts.
                    Font font; // local Object holder
                    if((font=this.getFont())==null)
                        font=Font.getDefaultFont(); // to prevent NullPointerException
                    
                    // move up until a full line height is passed
                    if(this.lineOffset < font.getHeight()+2)
                        this.lineOffset+=this.scrollStep;
                    else // invoke a restart with the next
                    {
                        this.lineOffset=0;
                        this.lineIndex++;
                        // After the last entry the index returns to -1, so the widget text comes
                        // round again.
                        if(this.lineIndex > this.lines.length-1)
                        {
                            this.lineIndex=-1;
                        }
                        // Recomputes scrollRange and alignment for the new pair and resets offsets
                        // and pause; since lines is set here, it throws if the widget has no
                        // container.
                        this.restart();
                        this.advancing=false;
                    }
                }
                else{
                    this.advancing=false;
                }
            } 
            else if(scrollRange > 0)
			{
				// horizontal scroll
				switch(this.scrollMode)
				{
                    // Mode -1 does not scroll: the widget removes itself from its container once
                    // an overflowing line comes up, and the tick reports no change.
                    case -1: // not scrolled; leave the animation container
                        scrolling=false;
                        final Container pane;
                        if((pane=this.getContainer())!=null){
                            pane.removeWidget(this);
                        }
					    break;
                    // The default label also catches 0 and every value other than -1, 1 and 2; its
                    // position in the switch does not matter.
                    default: // back and forth
                        // Forward leg: left until the end of the line is visible, then a pause.
                        // The step can overshoot, e.g. range 10 and step 3 stop at -12.
                        if(!this.reverse){
                            this.scrollOffset-=this.scrollStep;
                            if(this.scrollOffset<=-this.scrollRange){
                                this.reverse=true;
                                this.paused=true;
                            }
                        }
                        else{
                            // Return leg: right until the offset passes 0, then pause and advance
                            // to the next line; e.g. from -12 with step 3 it stops at 3, which
                            // restart resets to 0.
                            this.scrollOffset+=this.scrollStep;
                            if(this.scrollOffset > 0){
                                this.reverse=false;
                                this.paused=true;
                                this.advancing=true;
                            }
                        }
                        break;
					// After the end is reached the line jumps back to its start before pausing.
					case 1: // forward
						this.scrollOffset-=this.scrollStep;
                        if(this.scrollOffset<=-this.scrollRange){
                            this.paused=true;
                            this.scrollOffset=0;
                            this.advancing=true;
                        }
						break;
					case 2: // backward
						this.scrollOffset+=this.scrollStep;
                        if(this.scrollOffset > 0){
                            this.scrollOffset=-this.scrollRange;
                            this.paused=true;
                            this.advancing=true;
                        }
						break;
				}
			}
			else if(this.lines!=null)
				this.advancing=true;
			else
				scrolling=false;
        
        }
        
// -------------------------------------------------------------------                
        
        return scrolling;
    }
    
   /**
    * Begins the scrolling cycle from the starting point
    * of the string.
    */ 
   protected final void restart()
    {
        Font font; // local Object holder
        if((font=this.getFont())==null)
            font=Font.getDefaultFont(); // to prevent NullPointerException
    
        // For a valid lineIndex this pair matches the one paint draws; an index out of range is
        // treated like -1. scrollRange is measured on currentLine and the alignment on nextLine.
        String currentLine, nextLine;
        int strW=0;
        
        // default case; typical case when the animation invokes 1st time
        if(this.lines == null ||
            this.lineIndex < 0 ||
            this.lineIndex >= this.lines.length) 
        {
            // currentLine gets the widget text
            // and nextLine the first of the lines, if any
            currentLine=this.getText();
             
            if( this.lines == null || this.lines.length == 0 )
                nextLine=null;
            else
                nextLine=this.lines[0];
        }
        else{
            // lines array is used starting from lineIndex
            // to set consecutive lines of text during animations
            currentLine=this.lines[this.lineIndex]; // first string of the pair is valid
            
            // set the right second string of the pair
            if(this.lineIndex+1< this.lines.length){
               nextLine=this.lines[this.lineIndex+1]; // get next element  
            }
            else
                nextLine=this.getText();
        }
        
        // A null currentLine leaves strW 0, so scrollRange becomes minus the width and the line counts
        // as fitting. Example: 150 px of text in a 100 px box gives scrollRange 50, scrolled from
        // 0 to -50 so the right end meets the right edge.
        if(currentLine != null)
            strW=this.glyphImage != null ? currentLine.length()*this.charWidth : font.stringWidth(currentLine);
        
		// get string scroll range without screen width
		this.scrollRange=strW-this.getWidth();
                
        // set alignment for next line;
        //      when next is fit for alignment
        //      preserve alignment set from model
        //      otherwise overwrite alignment left
        if(nextLine != null){
            // A next line exactly as wide as the box is also treated as overflowing and drawn
            // LEFT.
            if((this.glyphImage != null ? nextLine.length()*this.charWidth : font.stringWidth(nextLine)) >= this.getWidth())
               this.nextLineAlign=Graphics.LEFT;
            else
               this.nextLineAlign=this.lineAlign;
        }
        else
            this.nextLineAlign=this.lineAlign;

        // reset; a backward scroll starts at the end of an overflowing line
        this.lineOffset=0;
        this.scrollOffset=this.scrollMode == 2 && this.scrollRange > 0 ? -this.scrollRange : 0;
        // Every restart begins paused at that offset, so initialDelay passes again before
        // scrolling.
        this.reverse=false;
        this.paused=true;
        this.advancing=false;
        
    	// even non-scrolling strings use the timer for changing the 
        // string at line2 in a timely manner;
        if(this.scrollRange > 0 ||
           this.lines != null ){
            // Only a widget that will move is added to the container; a fitting single line with
            // no lines gets no ticks. Without a container this throws, so restart must come after
            // the widget is placed in one.
            final Container container;
            if((container=this.getContainer())==null){
                throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
            }
            
            // The initialDelay is counted from now.
            this.lastTick=System.currentTimeMillis();
            container.addWidget(this);
        }
        
        super.restart();
     }
    
   /**
    * Read the model and harvests parameterized
    * behavioral features about speed, steps, etc
    */
   public final void applyModel(){
        if(this.model != null)
        {
            if(this.model.params != null){
                // params needs at least five entries: mode, pause interval in ms, step in px,
                // alignment code and initial delay in ms; fewer throw
                // ArrayIndexOutOfBoundsException.
                this.scrollMode=this.model.params[0][0];
                this.pauseInterval=this.model.params[0][1];
                this.scrollStep=this.model.params[0][2];

                // Alignment code 1 is centre, 2 is right, anything else left.
                switch(this.model.params[0][3]){
                    case 1: this.lineAlign=Graphics.HCENTER;
                    break;
                    case 2: this.lineAlign=Graphics.RIGHT;
                    break;
                    default: this.lineAlign=Graphics.LEFT;
                }

                this.initialDelay=this.model.params[0][4];
            }
 
            // harvest info about the specific GFX
            if( this.model.images!=null &&
            	this.model.images[0]!=null){
                // Only the first image and the first colour of the first colour set are read.
                this.glyphImage=this.model.images[0].getImage();
                this.glyphRegion=this.model.images[0].getClipRegion();
            }
            
            if(this.model.colors!=null &&
               this.model.colors[0]!=null){
                this.color=this.model.colors[0][0];
            }
        }
        
        // calculate pixel offsets for GFX font of 14 chars
        if(this.glyphImage != null){
            
            // The glyph size is recomputed on every call, also for a glyph image kept from an
            // earlier model.
            if(this.glyphRegion != null){
                this.charWidth=this.glyphRegion.getWidth();
                this.charHeight=this.glyphRegion.getHeight();
            }
            else{
                this.charWidth=this.glyphImage.getWidth();
                this.charHeight=this.glyphImage.getHeight();
            }

            // Integer division: a 140 px strip gives 10 px glyphs; a remainder below 14 px is
            // ignored.
            this.charWidth/=14;
        }
    }
    
    public final void reset(){
        this.setImage(null);
        
        // Without the glyph image paint falls back to font drawing; the glyph sizes stay until
        // applyModel recomputes them.
        this.glyphImage=null;
    }
}
