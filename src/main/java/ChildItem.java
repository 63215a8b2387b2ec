import javax.microedition.lcdui.Graphics;

/**
* A Widget that paints nothing itself; it can be linked to an Item2
* and keeps a selection state.
*/

public final class ChildItem extends Widget
{
    // indicates the selected item
    private boolean selected=false;
    
    // indicates whether the item is enabled
    private boolean enabled=true;

    /**
    * Creates an item with no name and no linked Item2.
    * @param postBoxLabel The text of the item.
    */
    public ChildItem(String postBoxLabel){
        
        // Both constructors pass a null parent, so a ChildItem is linked only by a later call to
        // attach.
        this.init(null, postBoxLabel,null);
     }

    /**
    * Creates an item with a name and a text.
    * @param keepLabel The name of the item.
    * @param postBoxLabel The text of the item.
    * @param parent Not attached by this constructor.
    */
    public ChildItem(String keepLabel,String postBoxLabel,
                 Item2 parent)
    {
        // the parent argument is not attached here
        this.init(keepLabel,postBoxLabel,null);
    }

    private void init(String keepLabel,String postBoxLabel,
                Item2 parent)
    {
        // keep name
        this.setName(keepLabel);
        
        // set text
        this.setText(postBoxLabel);
        
        // attach Item to a parent, if possible
        attach(parent);
    }

    /**
     * Attaches only to a non-null parent with no linked widget; otherwise nothing happens and no
     * error is raised.
     */
    public final void attach(Item2 parent){
    
        // attach only to a parent that has
        // no linked widget yet
        if(parent!=null &&
           parent.getParent()==null)
        {
            parent.setChild((Widget)this);

            this.attachTo(parent);

            // The parent is laid out only after both links are made, and then stops taking focus
            // itself.
            parent.layout();

            parent.setFocusable(false);
        }
    }

    /** Gives this item its submenu (see attach). */
    public final void setSubmenu(Item2 submenu){
        attach(submenu);
    }

    /** The submenu, or null. */
    public final Item2 getSubMenu(){
        return getOwner();
    }

    /** The name, e.g. the path of a skin or language file. */
    public final String getValue(){
        return getName();
    }

    /**
     * Returns the Item2 to which this ChildItem has been attached.
     * @return The Item2 instance to which this ChildItem is attached.
     */
    public final Item2 getParent(){
        // The cast throws ClassCastException if the linked widget is not an Item2.
        return (Item2) super.getParent();
    }
    
    /**
     * Returns the Item2 containing this.
     * @return The owning Item2.
     */
    public final Item2 getOwner(){
        // The cast throws ClassCastException if the owning widget is not an Item2.
        return (Item2) this.getOwnerWidget();
    }

    /**
     * Specifies the selection state of the item.
     * @param v A boolean value defining the new selection state of the ChildItem
     */
    public final void setSelected(boolean v){
        this.selected=v;
    }
    
    /** The selection (check) state. */
    public final boolean isChecked(){
        return this.selected;
    }

     /**
     * Identifies whether this item is enabled.
     * @return Always true.
     */
    public final boolean isEnabled(){
        return this.enabled;
    }
    
     /**
    * The ChildItem does not paint itself.
    */
    protected final void paint(Graphics g){
    }
}
