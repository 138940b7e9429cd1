/*
 * Builds, once when the class initializes, tables of element and attribute names, their aliases, a
 * type number per name and groups of enumerated values; the arrays stay local to the static block.
 */
package unnamed;

/**
 * elementTypes runs parallel to elements, so alignX, alignY and fontStyle carry types 0, 1 and 2,
 * the positions of the horizontal, vertical and style groups in constants; each elementAliases
 * pair maps an alternative name to the name it stands for.
 */
public class TagTables {

	static {
		// element and attribute names, indexed by their code
		String[] elements = { "", "idoc", "", "", "", "", "", "", "", "",
				"color", "backgroundColor", "fontSize", "fontStyle",
				"fontFamily", "alignX", "alignY", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "text", "br", "style", "image",
				"apply", "textField", "value", "id", "action", "width",
				"height", "ref", "checkbox", "label", "title", "icon",
				"expiration", "button", "space", "linkStyle", "name",
				"readonly", "hidden", "shared", "table", "option",
				"allowTextInput", "info", "layer", "symbolLayer", "dataset",
				"minScale", "maxScale", "visible", "handler", "tag",
				"categorySymbol", "coverage", "symbol", "webServiceFormat",
				"selectable", "lineLayer", "polygonLayer", "categoryColor",
				"categoryWidth", "tr", "td", "bounds" };

		// alternative names and the names they stand for
		String[][] elementAliases = { { "category", "tag" },
				{ "markerLayer", "symbolLayer" } };

		// type of each name above
		int[] elementTypes = { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 20, 20,
				14, 2, 16, 0, 1, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30,
				30, 12, 12, 12, 12, 16, 12, 16, 16, 16, 14, 14, 16, 12, 16, 16,
				16, 17, 12, 12, 3, 16, 3, 3, 3, 12, 12, 3, 12, 12, 12, 16, 15,
				15, 3, 12, 12, 12, 12, 16, 16, 3, 12, 12, 12, 12, 12, 12, 16 };

		// enumerated attribute values
		String[][] constants = { { "left", "middle", "right" },
				{ "top", "middle", "bottom" },
				{ "plain", "bold", "italic", "*unused*", "underlined" },
				{ "false", "true" } };
	}

}
