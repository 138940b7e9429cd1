/*
 * Base for UI items that carry a name, a title run as a script on dispatch, read-only and hidden
 * flags, and an optional list of child choice items. The children and their target values sit in
 * two index-aligned lists that addChild, removeChild and clearChildren keep in step. setValue or
 * addChild picks the selected child by name, and getDisplayName and getSelectedLabel fall back to
 * the stored value when none matches. openPopup passes both lists and the selected name to a menu
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Handles viewing a single UI element. More complex menu or field items inherit from this.
 */
public abstract class UiNode extends ScreenItem
{
    private PageEventHandler owner;
    private String name = "";
    private String title = "";

    protected final StyleStack context;
    /**
     * The last value given to setValue, shown when no child matches it.
     */
    private String defaultName = "";

    private InputElement handler;
    private MapLayerController container;
    private boolean readOnly = false;
    private boolean hidden = false;
    protected ObjectList children = null;
    /**
     * Target names, aligned index by index with children.
     */
    private ObjectList childValues = null;
    private EditableFieldItem selectedChild = null;

    static {
        new Object();
    }

    protected UiNode(PageEventHandler owner,
                     StyleStack   context)
    {
        super(context);

        this.owner = owner;
        this.context = context;
        // Items built from an owner start focused; the copy constructor shares the other item's
        // owner but starts unfocused.
        this.setFocused(true);
    }

    protected UiNode(UiNode other, StyleStack context)
    {
        super(context);

        this.owner = other.owner;
        this.context = context;
        this.setFocused(false);
    }

    /**
     * Computes vertical offset for text that will be vertically centered in an UI element
     */
    protected static int computeOffset(int def) {
        // The offset is the smaller of 50 and a tenth of the canvas height. On pointer canvases
        // wider than 300 px it becomes (offset minus font height) / 2, e.g. height 400 gives 40
        // and font 16 gives 12; otherwise def is returned.
        int offset = 50;
        int top = ((Displayable)GuiCanvas.getInstance()).getHeight() / 10;
        if ((top < offset))
            offset = top;

        boolean touchOrWide = (GuiCanvas.getCanvasInstance().hasPointerEvents()) && (((Displayable) GuiCanvas.getCanvasInstance()).getWidth() > 300);
        offset = touchOrWide
                ? ((offset - GuiCanvas.getInstance().getSettings().fontHeight()) / 2)
                : def;
        return offset;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final void setTitle2(String title)
    {
        this.title = title;
    }

    public final String getTitle()
    {
        return title;
    }

    public void dispatch( ISObject param )
    {
        // The title text is what gets run, only when non-empty, with this item's handler and the
        // container's view, or null without a container.
        if ((title != null) && (title.length() != 0)) {
            ISObject uiParam;
            uiParam = (container != null) ? container.getView() : null;
            ScriptRunner.getInstance().runScript(
                title,
                getHandler(),
                uiParam,
                param
            );
        }
    }

    public final ISObject getHandler()
    {
        if ( handler == null ) {
            // Created on first use and reused afterwards.
            handler = new InputElement(this);
        }
        return handler;
    }

    public void setValue(String name)
    {
        this.defaultName = name;
        this.selectedChild = null;

        EditableFieldItem node;
        // Matching ignores case and the first match wins; with no match the selection stays null
        // and defaultName is shown.
        for (int i = 0; children != null && i < this.children.size; i++)
        {
            node = (EditableFieldItem) this.children.elements[i];
            String nodeName = ((UiNode) node).name;
            if ((nodeName != null) && nodeName.equalsIgnoreCase(name) )
            {
                this.selectedChild = node;
                break;
            }
        }

        GuiCanvas.getInstance().requestRepaint();
    }

    public final String getDisplayName()
    {
        String name = getSelectedName();
        if (name != null)
            return name;
        else
            return defaultName;
    }

    public final String getSelectedName()
    {
        if (selectedChild != null)
            return ((UiNode) selectedChild).name;
        else
            return null;
    }

    public final String getSelectedLabel()
    {
        if (selectedChild != null)
            return selectedChild.getLabel();
        return getDisplayName();
    }

    /**
     * Sets the associated map layer controller, if any.
     */
    public final void setContainer(MapLayerController c)
    {
        this.container = c;
    }

    /**
     * Gets the associated map layer controller.
     *
     * @return the controller, or null if not set.
     */
    public final MapLayerController getContainer()
    {
        return this.container;
    }

    /**
     * Renders the focus frame.
     */
    protected final void paintFocus(Graphics g, int x, int y, boolean touch)
    {
        // Nothing is drawn when unfocused, or for touch frames on a pointer canvas, so the touch
        // border appears only on canvases without pointer events.
        if (!isFocused())
            return;

        if ( GuiCanvas.getCanvasInstance().hasPointerEvents() && touch )
            return;

        g.setColor( 0x335577 ); // Blue
        if ( touch ) {
            Palette.drawBorder( g, x, y, getWidth(), getHeight() );
        }
        else {
            g.drawRect(x, y, getWidth()-1, getHeight()-1);
        }
    }

    /**
     * The read-only flag (tag 51).
     */
    public void setReadOnly(boolean is)
    {
        this.readOnly = is;
    }

    public final boolean isReadOnly()
    {
        return this.readOnly;
    }

    public final void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public final boolean isHidden()
    {
        return this.hidden;
    }

    public final boolean isEmpty()
    {
        // True until a non-empty name is set.
        return name.length() == 0;
    }

    public final void addChild(String name, String text, String targetName, String icon)
    {
        if (this.children == null)
        {
            children = new ObjectList();
            childValues = new ObjectList();
        }

        // A null text makes the label fall back to the name.
        if (text == null)
            text = name;

        EditableFieldItem node = new EditableFieldItem(owner, context);
        node.setLabel(text);
        node.setReadOnly(true);
        node.setName(name);
        if ( icon != null )
            node.setIconPath(icon);

        children.add(node);
        childValues.add(targetName);

        // A child added after setValue becomes selected when its name matches the pending
        // display name.
        if ((name != null) && name.equals(getDisplayName()) )
            selectedChild = node;
    }

    public final void removeChild(String label)
    {
        UiNode child;
        int index = -1;
        if ( children != null ) for ( int i = 0; i < children.size; ++i ) {
            child = (UiNode) children.elements[ i ];
            // Matching here is exact and case-sensitive, unlike setValue.
            if ( label.equals( child.name ) ) {
                index = i;
                break;
            }
        }
        // An unknown label, or having no children at all, leaves everything unchanged.
        if ( index < 0 ) return;
        if ( children.elements[ index ] == selectedChild )
            selectedChild = null;
        children.removeAt( index );
        // Both lists lose the same index, keeping them aligned.
        childValues.removeAt( index );
    }

    public final void clearChildren()
    {
        if (this.children == null)
            return;
        // The lists are emptied but kept, so hasChildren reports false afterwards.
        this.children.clear();
        this.selectedChild = null;
        this.childValues.clear();
    }

    /**
     * Hook for further initialization; does nothing by default.
     *
     * @param outerStyle  the outer context this item is added to.
     */
    protected void onInit( StyleStack outerStyle ) {
        // nothing by default
    }

    public String getHint()
    {
        return "";
    }

    protected final void openPopup()
    {
        String s = getHint();
        // The hint goes through StringUtil.resolveText; children and childValues are passed as
        // they are and are null if no child was ever added.
        s = StringUtil.resolveText(s);
        MenuScreen.show(ServerClient.instance, owner, s,  this, children, childValues, getSelectedName());
    }

    protected final boolean hasChildren()
    {
        return (children != null) && (children.size > 0);
    }

    static String nameOf( UiNode node )
    {
        return node.name;
    }

    public void onChange( String value )
    {
        // Override to do something when value is changed
    }
}
