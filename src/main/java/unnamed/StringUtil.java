package unnamed;

import java.util.Vector;

/**
 * Small static string helpers that CLDC's String lacks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits at each separator: a trailing separator adds no empty part, leading and inner ones
     * do.
     */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int index = s.indexOf(separator);
        if (index == -1) parts.addElement(s);
        else {
            while (index != -1) {
                parts.addElement(s.substring(0, index));
                s = index + 1 < s.length() ? s.substring(index + 1) : "";
                index = s.indexOf(separator);
            }
            if (!s.equals("")) parts.addElement(s);
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) result[i] = (String)parts.elementAt(i);
        return result;
    }

    public static boolean isEmpty(String s) {
        return UiStrings.isNullOrEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Null gives "", anything else is trimmed. */
    public static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    /** Joins the string forms of the parts, in order, with sep between them. */
    public static String join(Vector parts, String sep) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                buffer.append(sep);
            }
            buffer.append(parts.elementAt(i));
        }
        return buffer.toString();
    }

    /** The first index in s of any character of chars, or -1. */
    public static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    /** True for the ASCII letters A-Z and a-z only. */
    public static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Matches name against a pattern in which '*' stands for any run of characters, also an empty
     * one; every other character must match exactly. A null pattern matches every name.
     */
    public static boolean matches(String name, String pattern) {
        if (pattern == null) {
            return true;
        }
        return matchesFrom(name, 0, pattern, 0);
    }

    private static boolean matchesFrom(String name, int n, String pattern, int p) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                // Runs of '*' act as one.
                while (p < pattern.length() && pattern.charAt(p) == '*') {
                    p++;
                }
                if (p == pattern.length()) {
                    return true;
                }
                for (int i = n; i <= name.length(); i++) {
                    if (matchesFrom(name, i, pattern, p)) {
                        return true;
                    }
                }
                return false;
            }
            if (n >= name.length() || name.charAt(n) != c) {
                return false;
            }
            n++;
            p++;
        }
        return n == name.length();
    }

    /** The text to show for a hint; null shows as "". */
    public static String resolveText(String s) {
        return nullToEmpty(s);
    }

    /**
     * Turns the HTML character references in ad text from outside sources into their characters
     * ("&amp;", "&lt;", "&gt;", "&quot;", "&apos;", "&nbsp;", "&#233;", "&#xE9;"). Anything else,
     * an unknown reference too, is kept as it is.
     */
    public static String convert(String s) {
        if (s == null || s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer buffer = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end;
            if (c == '&' && (end = s.indexOf(';', i)) != -1 && end - i <= 10) {
                String name = s.substring(i + 1, end);
                int value = entityValue(name);
                if (value != -1) {
                    buffer.append((char) value);
                    i = end + 1;
                    continue;
                }
            }
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }

    private static int entityValue(String name) {
        if (name.equals("amp")) return '&';
        if (name.equals("lt")) return '<';
        if (name.equals("gt")) return '>';
        if (name.equals("quot")) return '"';
        if (name.equals("apos")) return '\'';
        if (name.equals("nbsp")) return ' ';
        if (name.length() > 1 && name.charAt(0) == '#') {
            try {
                int value;
                if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                    value = Integer.parseInt(name.substring(2), 16);
                } else {
                    value = Integer.parseInt(name.substring(1));
                }
                if (value >= 0 && value <= 0xFFFF) {
                    return value;
                }
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }
}
