/*
 * Implements a text-entry field. When it has menu items, an action opens the drop-down menu;
 * otherwise it opens an LCDUI Form. The form holds a TextField for the current name and, unless
 * suppressed, one TextField for each history entry. Each TextField is recorded in replyMap with a
 * tag naming its source. The form's commands go to a FieldCommandListener built with this field
 * and form. setTitle2 fills the history from AccountManager for the given title. render draws a
 * box and frame, the name, and a downward triangle when items exist.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputField extends Field
{
	private final Font font;
	/**
	 * Taken from the constructor argument named history; true hides the history section of the
	 * form.
	 */
	private final boolean hideHistory;
	private final int textColor;
	final Vector history;
	final Hashtable replyMap;

	public InputField(TextStyle context, boolean history)
	{
		super(context);
		this.hideHistory = history;
		textColor = context.getColor();
		font = context.getFont();
		this.history = new Vector();
		replyMap = new Hashtable();
	}

	protected final void measure(TextStyle context)
	{
		super.measure(context);
		// Computed only while getY() is still zero. The result is name width + 8, plus 8 +
		// font.getSize() when items exist. getSize returns the LCDUI size constant, so a small
		// font (8) with a 40-pixel name gives 40 + 8 + 16 = 64.
		if (getY() == 0)
		{
			setY((short) (context.stringWidth(name) + 8 + (hasItems()?8 + font.getSize() : 0)));
		}
		setWidth((short) (context.getHeight() + 4));
		setHeight((short) (context.getBaseline() + 2));
	}

	public final void handleAction(byte ptr, ListView list)
	{
		if (hasItems())
		{
			showMenu();
		}
		else
		{
			showForm();
		}
	}
	
	private void addField(Form form, String value, String reply, Command cancel, Command done, ItemCommandListener listener)
	{
		// Accepts at most 200 characters with constraint 0, which is TextField.ANY.
		Item field = new TextField(null, value, 200, 0);
		field.addCommand(cancel);
		field.addCommand(done);
		// cback, the OK-typed command, is the default, although both commands are attached.
		field.setDefaultCommand(cancel);
		field.setItemCommandListener(listener);
		form.append(field);
		// The key is the TextField itself, so the listener can map the item back to its tag.
		replyMap.put(field, reply);
		AutomationProvider.getAutomation();
	}

	public final void showForm()
	{
		final Form form = new Form("Input");
		form.setTitle("Enter text " + title);
		Command cback = new Command(Messages.getMessage(18), Command.OK, 1);
		Command done = new Command(Messages.getMessage(19), Command.CANCEL, 1);
		FieldCommandListener listener = new FieldCommandListener(this, form);
		addField(form, name, "default", cback, done, listener);
		if (!hideHistory && history.size() > 0)
		{
			StringItem past = new StringItem(Messages.getMessage(65), null);
			past.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
			form.append(past);
			for (int i = 0; i < history.size(); i++)
			{
				// Tags follow history order, e.g. the third entry gets "previous_2".
				addField(form, (String)history.elementAt(i), "previous_" + i, cback, done, listener);
			}
		}
		AutomationProvider.getAutomation();
		App.getInstance().setDisplay(form);
	}

	public final void render(Graphics g, EventSink sink, short x, short y)
	{
		super.render(g, sink, x, y);
		// layout sets scrollX to 4, so after layout off equals x.
		int off = x + scrollX - 4;

		if (!hidden)
		{
			g.setColor(isVisible() ? Painter.SELECTED : Painter.BACKGROUND);
			g.fillRect(off + 2, y + 2, getY() - 4, getWidth() - 4);
			
			g.setColor(isVisible() ? 255 : Painter.LIGHT_GRAY);
			Painter.drawFrame(g, off + 1, y + 1, getY() - 2, getWidth() - 2);
		}
		drawText(g, x, y, 0, name, font, textColor);
		if(hasItems()) {
			short height = getHeight();
			// The triangle's tip sits near the right end at the bottom of the field. With height
			// 20, half is 10 and triHeight is 8, so the base runs from left-5 to left+5 at top-8.
			// The 87/100 factor approximates sqrt(3)/2.
			int left = x + getY() - 2 - height / 2;
			int top = y + height;
			height = (short)(height / 2);
			int triHeight = height * 87 / 100; // Height of an equilateral triangle
			g.setColor(0);
			g.fillTriangle(left, top, left + height / 2, top - triHeight, left
					- height / 2, top - triHeight);
		}
	}

	public final void layout(short width, short minHeight, short firstDescent)
	{
		scrollX = 4;
		this.scrollY = firstDescent;
		// Clamps the stored getY() value so it never exceeds the width offered by the layout.
		if (width < getY())
		{
		    setY(width);
		}
	}

	public final void setVisible(boolean b)
	{
		super.setVisible(b);
	}

	public final void setTitle2(String title) {
		super.setTitle2(title);
		// Loads entries for this title into the history vector that showForm lists.
		AccountManager.getInstance().loadLayers(title, history);
	}
}
