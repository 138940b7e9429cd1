/*
 * Text renderer that returns the data object's string at fieldIndex, upper-casing the first
 * character and every character after a separator and lower-casing all others. For example,
 * "o'neil-smith JR" becomes "O'Neil-Smith Jr".
 */
package unnamed;

public final class TitleCaser extends TextRenderer
{

    public TitleCaser()
    {
    }

    public final String resolveText(DataObject dataObject)
    {
        String text = dataObject.getString(super.fieldIndex);
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        // Starts as true, so the first character is capitalized; an empty string gives an empty
        // result.
        boolean upper = true;
        for(int j = 0; j < length; j++)
        {
            char c = text.charAt(j);
            if(upper)
                buffer.append(Character.toUpperCase(c));
            else
                buffer.append(Character.toLowerCase(c));
            // A new word starts after a space, apostrophe, slash, hyphen or period.
            upper = c == ' ' || c == '\'' || c == '/' || c == '-' || c == '.';
        }

        return new String(buffer);
    }
}
