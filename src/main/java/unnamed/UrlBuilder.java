/*
 * Appends encoded name=value pairs to a base URL with the right separator. The base always gets a
 * '?' on construction, each param adds '?' or '&' as needed, and toString removes a '?' left with
 * no parameters after it.
 */
package unnamed;

public final class UrlBuilder {
    private final StringBuffer buffer;

    public static UrlBuilder fromBase(String base) {
        return new UrlBuilder(base);
    }

    private UrlBuilder() {
        this.buffer = new StringBuffer();
    }

    private UrlBuilder(String base) {
        Preconditions.checkNotNull(base, "base");
        if(base.indexOf("?") == -1) {
            base = base + "?";
        }

        this.buffer = new StringBuffer(base);
    }

    /**
     * Lets callers chain optional parameters without breaking the chain.
     */
    public final UrlBuilder paramIf(String name, Object value, boolean condition) {
        return condition?this.param(name, value):this;
    }

    public final UrlBuilder param(String name, Object value) {
        Preconditions.checkNotNull(name, "name");

        try {
            String current;
            String separator = (current = this.buffer.toString()).endsWith("?")?"":(current.endsWith("&")?"":(current.indexOf(63) != -1?"&":"?"));
            // A null value is not encoded and is written as the text "null".
            String encoded = value != null?TypeDescriptor.encodeUrl(value.toString()):"" + value;
            this.buffer.append(separator + name + "=" + encoded);
            return this;
        } catch (Exception e) {
            // Only the message is kept; the original exception type is lost in the wrapping.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final String toString() {
        String text;
        // A builder with no parameters returns the base exactly as given.
        if((text = this.buffer.toString()).endsWith("?")) {
            int end = text.length() - 1;
            return text.substring(0, end);
        } else {
            return this.buffer.toString();
        }
    }
}
