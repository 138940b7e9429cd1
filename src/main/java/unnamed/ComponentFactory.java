/*
 * Builds MapLayerController views from text. parseTokens lays out the text, turning each literal
 * backslash-n into a line break and each "tel:" followed by a phone number into a button that
 * calls app.call with the number's digits. buildSelectList and buildOptionsBlock lay out a title
 * followed by fields or text lines. Each builder fills a LineLayout and wraps it with the session
 * locale.
 */
package unnamed;

public final class ComponentFactory {
	/**
	 * The order is relied on: parseTokens treats index 0 as a line break and index 1 as a phone
	 * link.
	 */
	public static final String[] LINK_PREFIXES = {
		"\\n",
		"tel:"
	};

	private ComponentFactory() {
	}

	/**
	 * Starts the block with a break; a non-empty headline is added with style 13 pushed, and
	 * truncate restores the stack depth so that style does not reach later text.
	 */
	private static LineLayout newBlock(PageEventHandler dataObject, String headline,
			String markupStyle, StyleStack formatter, int maxWidth) {
		LineLayout block = new LineLayout(maxWidth, formatter);

		block.endLine();
		if (headline != null && headline.length() > 0) {
			int lastDepth = formatter.depth();

			formatter.push(13, new Integer(1));
			block.append(new TextBlock(headline, formatter));
			formatter.truncate(lastDepth);
			
			block.endLine();
			block.endLine();
		}

		return block;
	}

	public static MapLayerController parseTokens(PageEventHandler dataObject, String headline,
			String text, String[] linkPrefixes, String[] targetInfo,
			String[] labels, String[] ids, StyleStack formatter, int maxWidth) {
		LineLayout block = newBlock(dataObject, headline, null, formatter, maxWidth);
		int startPos = 0;

		// Holds the next occurrence of each prefix, or -1 when there is none; each pass handles
		// the earliest one, so the text is consumed from left to right.
		int[] nextPrefixPos = new int[linkPrefixes.length];
		
		for (int i = 0; i < linkPrefixes.length; ++i) {
			nextPrefixPos[i] = text.indexOf(linkPrefixes[i]);
		}
		
		while (true) {
			int matchIndex = -1;
			int endPos = text.length();
			// On a tie the lower index wins, because a later prefix must be strictly earlier to
			// replace the match.
			for (int i = 0; i < linkPrefixes.length; ++i) {
				if (nextPrefixPos[i] >= 0 && nextPrefixPos[i] < endPos) {
					matchIndex = i;
					endPos = nextPrefixPos[i];
				}
			}
			
			if (endPos - startPos > 0) {
				block.append(new TextBlock(text.substring(startPos, endPos), formatter));
			}
			
			if (matchIndex == -1) {
				break;
			}
			
			String payload;
			int tokenEndPos = endPos + linkPrefixes[matchIndex].length();
			
			switch (matchIndex) {
			case 0:
				block.endLine();
				startPos = tokenEndPos;
				break;
			case 1:
				// Extends over digits and phone separators. Example: "tel:+1 (555) 123x" stops
				// before the x, the trimmed payload is "+1 (555) 123", and app.call receives
				// "+1555123".
				int trailingEnd = tokenEndPos;
				boolean hasDigit = false;
				for (int j = trailingEnd, len = text.length(); j < len; ++j) {
					char c = text.charAt(j);
					if (Character.isDigit(c)) {
						hasDigit = true;
					}
					else if (c == ' ' || c == '\t' || c == '+' || c == '-' || c == ')' || c == '(') {
						// separators allowed inside a phone number
					}
					else {
						break;
					}
					trailingEnd = j + 1;
				}
				if (!hasDigit) {
					trailingEnd = tokenEndPos;
					startPos = endPos;
				}
				// If no digit follows, startPos moves to the prefix, and the prefix is emitted as
				// ordinary text with the next segment.
				if (trailingEnd > tokenEndPos) {
					// The prefix itself is shown as plain text just before the button.
					block.append(new TextBlock(text.substring(endPos, tokenEndPos), formatter));
					payload = text.substring(tokenEndPos, trailingEnd).trim();
					ButtonPart clickLayer = new ButtonPart(dataObject, formatter);
					clickLayer.text = payload;
					clickLayer.isLink = true;
					clickLayer.setTitle2(new StringBuffer().append("app.call('")
							.append(digitsOnly(payload)).append("')").toString());
					clickLayer.onInit(formatter);
					block.append(clickLayer);
					startPos = trailingEnd;
				}
				break;
			}
			
			// The search restarts after the prefix even when startPos was moved back to it, so a
			// "tel:" without digits is not matched again.
			nextPrefixPos[matchIndex] = text.indexOf(linkPrefixes[matchIndex], Math.max(startPos, tokenEndPos));
		}
		
		// targetInfo, labels and ids fill addOptions' ids, labels and refs; labels and ids must be
		// at least as long as targetInfo.
		if (targetInfo != null) {
			addOptions(dataObject, targetInfo, labels, ids, formatter, block);
		}

		return new MapLayerController(dataObject, maxWidth, block, new ObjectList(),
		        new Object[0], false, Session.getLocale());
	}

	/**
	 * Adds one field labelled with UI string 89 and, for each i, a child option keyed by i as a
	 * decimal string.
	 */
	public static void addOptions(PageEventHandler dataObject, String[] ids,
			String[] labels, String[] refs, StyleStack formatter, LineLayout block) {
		block.endLine();

		EditableFieldItem fieldLayer = new EditableFieldItem(dataObject, formatter);
		
		fieldLayer.setLabel(UiStrings.getString(89));
		
		for (int i = 0; i < ids.length; i++) {
		    fieldLayer.addChild(Integer.toString(i), ids[i], labels[i], refs[i]);
		}
		
		block.append(fieldLayer);
	}

	private static String digitsOnly(String text) {
		StringBuffer result = new StringBuffer();
		int len = text.length();
		for (short i = 0; i < len; ++i) {
			char c = text.charAt(i);
			if (Character.isDigit(c) || c == '+') {
				result.append(c);
			}
		}
		return result.toString();
	}

	public static MapLayerController buildSelectList(PageEventHandler dataObject, String title,
			String[] options, String[] values, StyleStack styleStack, int maxWidth) {
		LineLayout block = new LineLayout(maxWidth, styleStack);
		
		FontLabel titlePart = new FontLabel(styleStack, maxWidth);
		titlePart.text = title;
		block.append(titlePart);
		block.endLine();
		
		boolean blockEnded = (block.kindAt(block.itemCount - 1) == 0);
		if (!blockEnded) {
			block.endLine();
		}

		for (int i = 0; i < options.length; ++i) {
			EditableFieldItem fieldLayer = new EditableFieldItem(dataObject, styleStack);
			
			String entry = options[i];
			
			int comma;
			// An option "Label,value" gets a label and a value and becomes editable; without a
			// comma it gets only a label. values must be at least as long as options.
			if ((comma = entry.indexOf(',')) != -1) {
				fieldLayer.setLabel(entry.substring(0, comma));
				fieldLayer.setValue(entry.substring(comma + 1));
				fieldLayer.setEditable(true);
			}
			else {
				fieldLayer.setLabel(entry);
			}
			
			fieldLayer.setDefaultValue(values[i]);
			block.append(fieldLayer);
			block.endLine();
		}
		
		return new MapLayerController(dataObject, maxWidth, block, new ObjectList(),
		        new Object[0], false, Session.getLocale());
	}

	public static MapLayerController buildOptionsBlock(PageEventHandler dataObject,
	        String headline, String[] optionLabels, StyleStack formatter,
			int maxWidth, int defaultSelection) {
		LineLayout block = newBlock(dataObject, headline, null, formatter, maxWidth);

		if (optionLabels != null) {
			for (int i = 0; i < optionLabels.length; i++) {
				block.append(new TextBlock(optionLabels[i], formatter));
				block.endLine();
				block.endLine();
			}
		}

		Object[] pageScrollState;
		(pageScrollState = MapLayerController.getMode())[4] = new Integer(defaultSelection);

		return new MapLayerController(dataObject, maxWidth, block, new ObjectList(), pageScrollState,
		        false, Session.getLocale());
	}
}
