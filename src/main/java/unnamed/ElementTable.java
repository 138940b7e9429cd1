/*
 * A static initializer builds four lookup tables for a markup vocabulary: element names, alias
 * pairs, numeric type codes, and the allowed values of fixed-value attributes.
 */
package unnamed;

public class ElementTable {
    static {
        // Order matters here. Empty strings fill slots that have no element name, so each named
        // entry keeps its position.
        String[] elementNames = {
            "", "idoc", "", "", "", "", "", "", "",
            "", "color", "backgroundColor", "fontSize", "fontStyle", "fontFamily", "alignX", "alignY",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "text", "br", "style",
            "image", "apply", "textField", "value", "id",
            "action", "width", "height", "ref", "checkbox",
            "label", "title", "icon", "expiration", "button",
            "space", "linkStyle", "name", "readonly", "hidden",
            "shared", "table", "option", "allowTextInput", "info",
            "layer", "symbolLayer", "dataset", "minScale", "maxScale",
            "visible", "handler", "tag", "categorySymbol", "coverage",
            "symbol", "webServiceFormat", "selectable", "lineLayer", "polygonLayer",
            "categoryColor", "categoryWidth", "tr", "td", "bounds",
            "section", "sectionheader"
        };
        // Each pair gives an alternative name first and the name it stands for second; for
        // example, category is read as tag.
        String[][] elementAliases = {
            { "category", "tag" }, { "markerLayer", "symbolLayer" }
        };
        int[] elementTypes = {
            30, 30, 30, 30, 30, 30, 30, 30,
            30, 30, 20, 20, 14, 2, 16, 0, 1,
            30, 30, 30, 30, 30, 30, 30, 30,
            30, 30, 30, 30, 30, 12,
            12, 12, 12, 16, 12, 16, 16,
            16, 14, 14, 16, 12, 16, 16,
            16, 17, 12, 12, 3, 16, 3,
            3, 3, 12, 12, 3, 12, 12,
            12, 16, 15, 15, 3, 12, 12,
            12, 12, 16, 16, 3, 12, 12,
            12, 12, 12, 16, 12, 12
        };
        // Each row lists one attribute's allowed values in order. In the third row, *unused* holds
        // position 3, so underlined stays at position 4 after plain, bold and italic at 0 to 2.
        String[][] attributeFixedValues = {
            { "left", "middle", "right" }, { "top", "middle", "bottom" },
            { "plain", "bold", "italic", "*unused*", "underlined" }, { "false", "true" }
        };
    }
}
