package unnamed;

/**
 * Builds view content for dynamically generated pages, such as
 * error messages and page replies.
 */
public final class PageBuilder {
	
	/** Special prefixes */
	public static final String[] SPECIAL_PREFIXES = { "\\n", "tel:" };
	
	
	// no public constructor
	private PageBuilder() {
	}
	
	
	/**
	 * Create re-laid out items from the given Strings.
	 * 
	 * @param content	text content of each given link
	 * @param script	script for each given link
	 * @return new page view holding the items
	 */
	public static PageView createPage(String[] content, String[] script, TextStyle ts, short availHeight) {
		// create view items
		LinkTextItem[] items = new LinkTextItem[content.length];
		// Tallest measured item height; every item is later forced to this height so all rows come
		// out equal.
		short linkHeight = 0;
		// content and script are read pairwise, so script needs at least content.length entries.
		for (int i = 0; i < items.length; i++) {
			items[i] = new LinkTextItem(ts);
			items[i].text   = content[i];
			items[i].script = script[i];
			items[i].measure(ts);
			linkHeight = (short) Math.max(items[i].getHeight(), linkHeight);
		}
		short width = App.getInstance().getRoot().width;
		Layout lt = new Layout(width, ts);
		for (int i = 0; i < items.length; i++) {
			// Applied only after all items are measured, because the shared height is known only
			// then.
			items[i].setHeight(linkHeight);
			lt.addItem(items[i]);
			// Ending the row after each item gives one link per row.
			lt.endRow();
		}
		// An empty page gets no layout pass: both this flag and the check below depend on
		// items.length > 0.
		ListView lv = new ListView(width, lt, new ObjectList(), new Object[0], items.length > 0);
		if (items.length > 0) {
			// 0x7FFF is the largest short, so the layout has no practical height limit here.
			lv.layout((short) 0, (short) 0, (short) 0x7FFF);
		}
		// The view takes the smaller of availHeight and the content height, e.g. availHeight 200
		// and total 120 gives 120.
		short height = availHeight;
		if (lv.getTotalHeight() < height) {
			height = lv.getTotalHeight();
		}
		PageView view = new PageView(lv, lv.getWidth(), height);
		return view;
	}
	
	
	/**
	 * Creates a layout container base for a new document, including a
	 * title etc.
	 * 
	 * @param title		title to be displayed in large text
	 * @param icon		optional icon for page
	 * @param ts		TextStyle
	 * @return root layout
	 */
	private static Layout buildBlock(String title, String icon, TextStyle ts) {
		short width = App.getInstance().getRoot().width;
		Layout root = new Layout(width, ts);
		root.endRow();
		if (icon != null) {
			ImageItem image = new ImageItem(width, root, ts);
			image.setY((short) 50);
			image.setWidth((short) 30);
			image.loadImage(icon);
			image.measure(ts);
			root.addItem(image);			
		}
		
		// The style stack depth is saved so truncate below removes exactly the entry pushed for
		// the title.
		int count = ts.getDepth();
		ts.push((short) 13, new Short((short) 1));
			root.addItem(new TextBlock(title, ts));
		ts.truncate(count);
		root.endRow();
		root.endRow();
		return root;
	}
	

	/**
	 * Extracts the digit and + characters from the given string.
	 *
	 * @param url url to extracts number from
	 * @return number digits
	 */
	private static String extractPhoneNumber(String url) {
		// Keeps only digits and '+', e.g. "+1 (555) 12-34" becomes "+15551234".
		StringBuffer buffer = new StringBuffer();
		int len = url.length();
		for (short i = 0; i < len; ++i) {
			char c = url.charAt(i);
			if (Character.isDigit(c) || c == '+') {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Parse the given marked up text document and return a view.
	 * 
	 * @param title		text of header
	 * @param newname	text of document
	 * @param logo		unused
	 * @param links		markup prefixes to look for: line break first, then phone number
	 * @param texts		text of options
	 * @param scripts	scripts of options
	 * @param ts		TextStyle
	 * @return new view
	 */
	public static ListView parseMarkup(String title, String newname, String logo,  String[] links, 
			String[] texts, String[] scripts, TextStyle ts) {
		Layout f = buildBlock(title, null, ts);
		final String[] specialPrefixes = links;
		// Holds the next index of each prefix in newname, or -1 once that prefix has no further
		// match.
		int[] specials  = new int[specialPrefixes.length];
		int length = newname.length();
		int offset = 0;
		for (int j = 0; j < specials.length; ++j) {
			specials[j] = newname.indexOf(specialPrefixes[j]);
		}
		while (true) {
			int b = -1;
			int limit = length;
			// Picks the earliest pending prefix; on a tie the lower index wins because of the
			// strict comparison.
			for (int j = 0; j < specials.length; ++j) {
				if (specials[j] >= 0) {
					if (specials[j] < limit) {
						b = j;
						limit = specials[j];
					}
				}
			}
			// Plain text between the last consumed position and the found prefix, or the rest of
			// the text when none is left.
			if ((limit - offset) > 0) {
				f.addItem(new TextBlock(newname.substring(offset, limit), ts));
			}
			// With no prefix left, the trailing text was just added above, so parsing ends.
			if (b == -1) {
				break;
			}
			// position right after the found prefix
			int next = limit + specialPrefixes[b].length();
			switch (b) {
				case 0: {
					f.endRow();
					offset = next;
					break;
				}
				case 1: {
					// The scan accepts digits, spaces, tabs, '+', '-' and parentheses, and stops
					// at the first other character.
					int j = next;
					boolean b2 = false;
					int k = j;
					for (int l = newname.length(); k < l; ++k) {
						char c = newname.charAt(k);
						if (Character.isDigit(c)) {
							b2 = true;
						} else {
							if (c != ' ' && c != '\t' && c != '+' && c != '-' && c != ')' && c != '(') {
								break;
							}
						}
					}
					// Without any digit tmp equals next, nothing is consumed, offset moves to the
					// prefix and the prefix becomes part of the next plain segment.
					int tmp = b2 ? k : j;
					if (!b2) {
						offset = limit;
					}
					if (tmp > next) {
						// The prefix text itself is kept as a plain block in front of the number
						// link.
						f.addItem(new TextBlock(newname.substring(limit, next), ts));
						// Trailing separators consumed by the scan are dropped from the link text
						// but stay skipped by offset.
						String numberText = newname.substring(next, tmp).trim();
						LinkTextItem i = new LinkTextItem(ts);
						i.text = numberText;
						i.linkMode = true;
						// E.g. "tel: +1 (555) 12x" gives link text "+1 (555) 12" and script
						// app.call('+155512').
						i.script = "app.call('" + extractPhoneNumber(numberText) + "')";
						i.measure(ts);
						f.addItem(i);
						offset = tmp;
					}
					break;
				}
			}
			// Searches from past both the prefix and any consumed number, so the same match is
			// never found again.
			specials[b] = newname.indexOf(specialPrefixes[b], Math.max(offset, next));
		}
		
		// Buttons are added only when texts is given; scripts must then be at least as long.
		if (texts != null) {
			f.endRow();
			f.endRow();
			appendButtons(f, texts, scripts, true, ts);
		}
		
		short width = App.getInstance().getRoot().width;
		return new ListView(width, f, new ObjectList(), new Object[0], false);
	}
	
	
	/**
	 * Adds linked items to the given layout.
	 * 
	 * @param f			layout to add to
	 * @param texts		text of options
	 * @param scripts	scripts of options
	 * @param linkMode	whether links have cursors and status bar text
	 * @param ts		TextStyle
	 */
	public static void appendButtons(Layout f, String[] texts, String[] scripts, boolean linkMode, TextStyle ts) {
		// The buttons start on a fresh row unless the last row is already empty.
		boolean rowEmpty = f.getRowSize(f.rowCount - 1) == 0;
		if (!rowEmpty) {
			f.endRow();
		}
		for (int i = 0; i < texts.length; ++i) {
			LinkTextItem item = new LinkTextItem(ts);
			item.text   = texts[i];
			item.script = scripts[i];
			item.linkMode = true;
			item.measure(ts);
			f.addItem(item);
			// One button per row.
			f.endRow();
		}
	}
	
	
	/**
	 * Create a document consisting of a heading and a vertical list
	 * of links.
	 * 
	 * @param title		text of header
	 * @param texts		text of links
	 * @param scripts	scripts of links
	 * @param ts		TextStyle
	 * @return new document
	 */
	public static ListView buildMenu(String title, String[] texts, String[] scripts, TextStyle ts) {
		Layout f = buildBlock(title, null, ts);
		appendButtons(f, texts, scripts, true, ts);
		
		short width = App.getInstance().getRoot().width;
		return new ListView(width, f, new ObjectList(), new Object[0], false);
	}
	
	
	/**
	 * Creates a page consisting of a title an icon and text lines with
	 * optional additional replies.
	 * 
	 * @param title		text of header
	 * @param lines		lines of text in body
	 * @param icon		optional icon to display
	 * @param replies	optional replies
	 * @param ts		TextStyle of text items
	 * @return new page
	 */
	public static ListView buildReplyPage(String title, String[] lines, String icon, String[] replies, 
			TextStyle ts) {
		Layout f = buildBlock(title, icon, ts);
		if (lines != null) {
			for (int i = 0; i < lines.length; ++i) {
				TextBlock item = new TextBlock(lines[i], ts);
				f.addItem(item);
				
				// Two row ends follow every body line.
				f.endRow();
				f.endRow();
			}
		}
		if (replies != null) {
			// Two row ends separate the body from the replies.
			f.endRow();
			f.endRow();
			
			for (int i = 0; i < replies.length; ++i) {
				LinkTextItem item = new LinkTextItem(ts);
				item.text   = replies[i];
				// A reply is identified only by its position in replies.
				item.script = "app.pageReply(" + i + ")";
				item.measure(ts);
				// No row break is added between replies.
				f.addItem(item);
			}
		}
		
		short width = App.getInstance().getRoot().width;
		return new ListView(width, f, new ObjectList(), new Object[0], false);
	}

}
