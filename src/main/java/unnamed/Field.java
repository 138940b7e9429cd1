/*
 * Base for widgets that hold a display name, an activation script and an optional drop-down menu.
 * addItem keeps menu entries and their reply scripts in two parallel lists at matching indexes.
 * measure builds a popup from those entries. render records the field's absolute position so
 * showMenu can place the popup there. A menu choice comes back through event as an index string,
 * which updates the name, runs that entry's reply script and may run activate. The script handler
 * object is created on first use and reused by later script runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Field extends Widget implements EventSink
{
	String title;
	public String script;
	
	String name;
	private InputFieldScriptObject container;

	ListView menu;
	boolean hidden;

	/**
	 * Grows to the largest getY() of any added item and is never reduced; buildMenu uses it as the
	 * layout extent.
	 */
	private short menuWidth = 1;
	private PageView menuPopup;
	private short left, top;
	private TextStyle context;
	
	ObjectList items;
	ObjectList replies;
	private LinkTextItem selectedItem;

	protected Field(TextStyle context)
	{
		super(context);
		script="";
		items = null;
		replies = null;
		title="";
		name = "";
		menu = null;
		hidden=false;
		selectedItem = null;
		setDirty(true);
		this.context = context;
	}
	
	public void setTitle2(String title)
	{
		this.title = title;
	}
	
	/**
	 * Does nothing when the script is null or empty. When a menu exists, its handler is passed as
	 * a second script scope.
	 */
	public void activate(ScriptObject arg) {
		if (script == null || script.length() == 0) {
			return;
		}
		ScriptObject menuScope = menu != null ? menu.getHandler() : null;
		App.getInstance().runScript(script, getHandler(), menuScope, arg);
	}
	
	/**
	 * Built on first call and cached, so every script run for this field sees the same object.
	 */
	public final ScriptObject getHandler()
	{
		if (container == null)
		{
			container = new InputFieldScriptObject(this);
		}
		return container;
	}

	public void setName(String name) {
		this.name = name;
		// Clearing the selection here makes getSelectedTitle return null after any direct rename;
		// event reassigns selectedItem only after calling this.
		this.selectedItem = null;
		if (menu != null && menu.getParentPage() != null)
		{
			menu.getParentPage().refresh();
		}
	}

	public final String getSelectedTitle()
	{
		if (selectedItem != null)
		{
			return selectedItem.title;
		}
		else
		{
			return null;
		}
	}

	public void render(Graphics g, EventSink sink, short x, short y) {
		// Stores the position in untranslated coordinates, so showMenu is only correct after at
		// least one render.
		left = (short)(g.getTranslateX() + x);
		top = (short)(g.getTranslateY() + y);
	}
	
	protected final void paintBorder(Graphics g, short x, short y,
			boolean fancy) {
		if (!isVisible())
		{
			return;
		}

		g.setColor(255);
		if (fancy)
		{
			Painter.drawFrame(g, x, y, getY(), getWidth());
		}
		else
		{
			g.drawRect(x, y, getY() - 1, getWidth() - 1);
		}
	}

	protected void measure(TextStyle context)
	{
		if (hasItems())
		{
			buildMenu(context);
		}
	}
	
	public final void setHidden(boolean v)
	{
		// The dirty flag is raised only when the field is being shown; hiding clears it.
		setDirty(!v);
		hidden = v;
	}

	public final void addItem(String label, String link, String reply)
	{
		if (items == null)
		{
			items = new ObjectList();
			replies = new ObjectList();
		}
		if (link == null)
		{
			// With no link, the label doubles as the item text.
			link = label;
		}
		LinkTextItem item = new LinkTextItem(context);
		item.text = link;
		item.setTitle2(label);
		item.measure(context);
		if (item.getY() > menuWidth)
		{
			menuWidth = item.getY();
		}
		items.add(item);
		// replies gets an entry for every item, including null ones, so index i in both lists
		// refers to the same choice.
		replies.add(reply);
		// Rebuilds only if a popup already exists; otherwise the first measure call builds it with
		// all items.
		if (menuPopup != null)
		{
			buildMenu(context);
		}
	}

	private void buildMenu(TextStyle context)
	{
		Layout menul = new Layout(menuWidth, context);
		
		for (int i = 0; i < items.size; i++)
		{
			LinkTextItem item = (LinkTextItem)items.items[i];
			item.setY((short)200);
			// Each entry's script reports its own index, e.g. the third item runs
			// app.menuReply('2'), which event later parses back to 2.
			item.script = "app.menuReply('"+i+"')";
			menul.addItem(item);
			menul.endRow();
		}
		ListView menu = new ListView(menuWidth, menul, new ObjectList(), new Object[0], false);
		// The popup extent is the smaller of the root widget's height and the menu's total height,
		// so long menus are capped at the root height.
		short wwidth = ((RootWidget)App.getInstance().getRoot()).height;
		if (menu.getTotalHeight() < wwidth)
		{
			wwidth = menu.getTotalHeight();
		}
		menuPopup = new PageView(menu, menu.getWidth(), wwidth);
	}

	protected final void showMenu()
	{
		Screen screen = App.getInstance().getScreen();
		// Opens the popup at the recorded left edge, offset by getWidth() - 1 below the recorded
		// top, with this field receiving the result.
		screen.showMenu(menuPopup, left,(short)(top + getWidth() - 1), this);
	}

	protected final boolean hasItems()
	{
		return !(items == null || items.size <= 0);
	}

	public void event(Object source, Object e1, Object e2, Object arg) {
		// Only completion events are handled; a null first value means the menu was dismissed.
		if (source == MapLayerController.EVENT_DONE)
		{
			if (e1 == null)
			{
				// Canceled
				return;
			}
			try {
				// Parsing happens before any state changes, so a malformed value leaves the name
				// and selection untouched.
				int index = Integer.parseInt((String)e1);
				if (index < 0)
				{
					return; // Nothing selected.
				}
				LinkTextItem item = (LinkTextItem) items.items[index];
				setName(item.getDisplayText());
				selectedItem = item;
				String reply = (String) replies.items[index];
				
				// A null or empty reply script is skipped. Otherwise it runs with the same scopes
				// as activate but no argument.
				if (reply != null && reply.length() > 0)
				{
					App.getInstance().runScript(reply, getHandler(), menu != null ? menu.getHandler() : null, null);
				}
				
				// The field script runs with the default argument only when the app reports it is
				// not displayed.
				if (! App.getInstance().isDisplayed())
				{
					activate(ScriptObject.getDefault());
				}
				menu.getParentPage().refresh();
			}
			catch (NumberFormatException ex)
			{
				Logger.error("Field.event - failed to parse: "+e1, ex);
			}
		}
	}
	public void error(Object source, Object e1, Object e2, String error) {
		// Ignore
	}
}
