import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 /**
 * A Widget that shows one frame of a horizontal image strip, or, without
 * an image, one of a set of comma-separated labels taken from its text;
 * the frame is selected by the frame index.
 */

public final class StateIcon extends BaseCanvas implements ModelHolder
{
    // Size of a single frame
    private int frameWidth=0;
    private int frameHeight=0;
    // The current frame index and the number of frames
    private int frameIndex=0;
    /**
     * Must be at least 1: applyModel divides the strip width by it and paint clamps the index to
     * it.
     */
    private int frameCount=1;
    
    // The model/style used by this drawable
    private AnimationData model;

    // The frame image or the labels
    private Image image=null;
    private Rect stripRegion=null;
    private String[] labels=null;

// ------------------------------------------------------------------

    public StateIcon(){
    }

    public StateIcon(String name){
        this.setName(name);
     }

    public final AnimationData getModel(){
        return this.model;
    }

    public final void setModel(AnimationData model){
        this.model=model;
    }

    protected final void paint(Graphics g){
        
        super.paint(g);
        
        // paint features on the basis
        // of the model previously
        // harvested with applyModel()
        
        if(this.image != null){
    
            // set coordinates of the top left corner
            // of the GFX for the item
            int gX=0,gY=0;
            if(this.stripRegion != null){
                gX=this.stripRegion.getX();
                gY=this.stripRegion.getY();
            }
            
            // The upper clamp runs first, so a frameCount of 0 or less still ends at index 0; the
            // clamped value is written back to frameIndex.
            if(this.frameIndex > this.frameCount-1){
                this.frameIndex=this.frameCount-1;
            }
            
            if(this.frameIndex < 0){
                this.frameIndex=0;
            }
            
            // Example: a 120 px strip of 4 frames gives 30 px frames, and frame 2 is read from x =
            // gX + 60.
            g.drawRegion(this.image,
                gX+(this.frameWidth*this.frameIndex),gY,
                this.frameWidth,this.frameHeight,0,
                0,0,0);
            
             return;
        }
        
        g.setFont(this.getFont());

        String text=null;
        
        if(this.labels == null){
            text=this.getText();
        }
        else{
            // Unlike the image path, this index is not clamped; it must lie between 0 and
            // frameCount - 1.
            text=this.labels[this.frameIndex];
        }
        
        // text at total safety
        if(text == null)
            text="";
        
        if(this.isFocused())
        {
            g.setColor(this.getForeground());
            g.drawString(text, 0,0, 0);
        }
        else
        {
            g.setColor(this.getUnfocusedColor());
            g.drawString(text, 0,0, 0); 
        }
    }
    
    /**
    * Reads the model: frame index, frame count and the
    * frame image; without an image the text is split at
    * commas into the labels.
    */
    public final void applyModel(){
        
        if(this.model != null)
        {
            if(this.model.params != null){
                // params needs at least two entries: the initial frame index and the frame count.
                this.frameIndex=this.model.params[0][0];
                this.frameCount=this.model.params[0][1];
            }

            // harvest info about the specific GFX
            if(this.model.images != null &&
               this.model.images[0] != null){
                this.image=this.model.images[0].getImage();
                this.stripRegion=this.model.images[0].getClipRegion();
            }
            
            // calculate the size of a single frame
            if(this.image != null){
                
                if(this.stripRegion != null){
                    this.frameWidth=this.stripRegion.getWidth();
                    this.frameHeight=this.stripRegion.getHeight();
                }
                else{
                    this.frameWidth=this.image.getWidth();
                    this.frameHeight=this.image.getHeight();
                }

                // Integer division: 100 px over 3 frames gives 33 px, leaving the last pixel
                // unused.
                this.frameWidth/=this.frameCount;
            }
            else{
                
                // create an array of strings and load it up; labels
                // are loaded consecutively;
                this.labels=new String[this.frameCount];
                String str=null;
                if((str=this.getText())!=null){

                     // get first SEP
                    int i=str.indexOf(',');

                    // Text without a comma becomes labels[0] untrimmed; the other entries stay
                    // null.
                    int j=0;
                      // more than one labels?
                    if(i >= 0){
                        // Up to frameCount comma-separated pieces are trimmed and stored, e.g.
                        // "Jan, Feb,Mar" with 3 frames gives Jan, Feb and Mar; extra pieces are
                        // dropped and missing ones stay null, which paint shows as empty.
                        do{
                            // e.g. Jan Feb Mar ...
                            this.labels[j++]=str.substring(0,i).trim();

                            // get end for next
                            if(i < str.length()){
                                str=str.substring(i+1);
                                if((i=str.indexOf(','))>=0){ // get next SEP
                                    // continue in a do-while jumps to the while condition, so
                                    // storing stops once frameCount labels are filled.
                                    continue;
                                }
                            }
                            break;
                        }
                        while(j < this.frameCount);

                        // add final one
                        if(j < this.frameCount)
                            this.labels[j]=str.trim();
                    }
                    else{
                        // write single array entry
                        this.labels[0]=str;
                    }
                }
            }
        }
    }
    
    public final void reset(){
        this.setImage(null);
        // Clearing the image switches paint to the text path; labels built by an earlier
        // applyModel without an image are kept.
        this.image=null;
    }
    
    public final void setValue(int index){
        // No range check here; paint clamps only when an image is shown.
        this.frameIndex=index;
    }
}
