import javax.microedition.lcdui.Graphics;

/**
* A Widget that paints nothing itself; it can be linked to a Menu
* and keeps a selection state.
*/

public final class ChildItem extends Widget
{
    // indicates the selected item
    private boolean selected=false;
    
    // indicates whether the item is enabled
    private boolean enabled=true;

    /**
    * Creates an item with no name and no linked Menu.
    * @param text The text of the item.
    */
    public ChildItem(String text){
        
        // Both constructors pass a null parent, so a ChildItem is linked only by a later call to
        // attach.
        this.init(null, text,null);
     }

    /**
    * Creates an item with a name and a text.
    * @param name The name of the item.
    * @param text The text of the item.
    * @param parent Not attached by this constructor.
    */
    public ChildItem(String name,String text,
                 Menu parent)
    {
        // the parent argument is not attached here
        this.init(name,text,null);
    }

    private void init(String name,String text,
                Menu parent)
    {
        // keep name
        this.setName(name);
        
        // set text
        this.setText(text);
        
        // attach Item to a parent, if possible
        attach(parent);
    }

    /**
     * Attaches only to a non-null parent with no linked widget; otherwise nothing happens and no
     * error is raised.
     */
    public final void attach(Menu parent){
    
        // attach only to a parent that has
        // no linked widget yet
        if(parent!=null &&
           parent.getParent()==null)
        {
            parent.setChild(this);

            this.attachTo(parent);

            // The parent is laid out only after both links are made, and then stops taking focus
            // itself.
            parent.layout();

            parent.setFocusable(false);
        }
    }

    /** Gives this item its submenu (see attach). */
    public final void setSubmenu(Menu submenu){
        attach(submenu);
    }

    /** The submenu, or null. */
    public final Menu getSubMenu(){
        return getOwner();
    }

    /** The name, e.g. the path of a skin or language file. */
    public final String getValue(){
        return getName();
    }

    /**
     * Returns the Menu to which this ChildItem has been attached.
     * @return The Menu instance to which this ChildItem is attached.
     */
    public final Menu getParent(){
        // The cast throws ClassCastException if the linked widget is not a Menu.
        return (Menu) super.getParent();
    }
    
    /**
     * Returns the Menu containing this.
     * @return The owning Menu.
     */
    public final Menu getOwner(){
        // The cast throws ClassCastException if the owning widget is not a Menu.
        return (Menu) this.getOwnerWidget();
    }

    /**
     * Specifies the selection state of the item.
     * @param selected A boolean value defining the new selection state of the ChildItem
     */
    public final void setSelected(boolean selected){
        this.selected=selected;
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
