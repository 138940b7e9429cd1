package unnamed;

/**
 * Parser for JSON-like data with member references and calls.
 */
public final class JsonParser {
    private final Tokenizer tokenizer = new Tokenizer();

    /** root object used for name lookup */
    public ISObject root;

    /** true while {@link #parse} is running */
    public boolean parsing = false;

    public JsonParser() {
    }

    /**
     * Parses the given text and returns the last value found in it.
     * Values may be separated by ';'.
     *
     * @param s the data to be parsed
     */
    public final ISObject parse(String s) throws CodedException {
        try {
            this.parsing = true;
            try {
                Tokenizer tok = this.tokenizer;
                tok.source = s;
                tok.position = 0;
                tok.tokenStart = 0;
                tok.tokenEnd = 0;
                tok.skipWhitespace();
                ISObject result = null;
                // try repeatedly until all input
                // is consumed.
                while (true) {
                    ISObject value;
                    if ((value = parseValue()) != null) {
                        result = value;
                    }

                    char tag;
                    if ((tag = tok.nextToken()) == 0) {
                        return result;
                    } else if (tag == ';') {
                        continue;
                    }
                    throw new Exception(errorMessage());
                }
            } catch (CodedException ce) {
                throw ce;
            } catch (Exception e) {
                DebugCanvas.logException("error while parsing " + s, e);
                throw e;
            } finally {
                this.parsing = false;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses one value and returns a data structure representing
     * that value.
     */
    private ISObject parseValue() {
        try {
            switch (this.tokenizer.peekToken()) { // peek the next type of token
                case 0: {
                    // end of input reached
                    return null;
                }
                case '\u0001': {
                    // string
                    this.tokenizer.nextToken();
                    return parseSuffix(new StringValue(this.tokenizer.tokenText()));
                }
                case '\u0002': {
                    // number
                    if (this.tokenizer.nextToken() == '\u0002') {
                        return parseSuffix(new NumberValue(this.tokenizer.doubleValue));
                    } else {
                        return parseSuffix(new IntValue(this.tokenizer.intValue));
                    }
                }
                case '\u0004': {
                    // name
                    this.tokenizer.nextToken();
                    return parseSuffix(parseMember(this.root,
                            this.tokenizer.tokenText()));
                }
                case '[': {
                    // array
                    return parseArray();
                }
                case '{': {
                    // data set
                    return parseRecord();
                }
                case ';':
                case ',': {
                    // no value before a separator
                    return null;
                }
                default: {
                    // not a value
                    throw new Exception(errorMessage());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void expect(char c) {
        try {
            if (this.tokenizer.nextToken() != c) {
                throw new Exception(errorMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private ISObject parseArray() {
        expect('['); // opening bracket
        final PropSet arr = new PropSet();
        int index = 0;
        while (true) {
            final char next = this.tokenizer.peekToken();
            if (next == ']' || next == 0 || next == ';') {
                expect(']'); // fails unless the array is closed
                return arr;
            }
            ISObject value = parseValue(); // recursion!
            arr.setByIndex(index++, value);
            // a trailing or repeated separator is tolerated
            if (this.tokenizer.peekToken() == ',') {
                this.tokenizer.nextToken(); // skip token
            }
        }
    }

    private ISObject parseRecord() {
        try {
            expect('{'); // opening brace
            final PropSet obj = new PropSet();
            while (true) {
                char c = this.tokenizer.nextToken();

                switch (c) {
                    case '}': {
                        return obj;
                    }
                    case '\u0004': {
                        final String name = this.tokenizer.tokenText();
                        expect(':');
                        obj.setEntry(name, parseValue()); // recursion!
                        if (this.tokenizer.peekToken() == ',') {
                            this.tokenizer.nextToken();
                        }
                        break;
                    }
                    default: {
                        throw new Exception(errorMessage());
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String errorMessage() {
        return "Syntax Error at " + this.tokenizer.position
                + " (" + this.tokenizer.tokenText() + ")";
    }

    private ISObject parseSuffix(ISObject parent) {
        try {
            while (this.tokenizer.peekToken() == '.') {
                this.tokenizer.nextToken();
                if (this.tokenizer.nextToken() != '\u0004') {
                    throw new Exception(errorMessage());
                }
                parent = parseMember(parent, this.tokenizer.tokenText());
            }
            return parent;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private ISObject parseMember(ISObject parent, String name) {
        ISObject arg = null;

        if (this.tokenizer.peekToken() == '(') {

            // call with an optional argument
            expect('(');
            if (this.tokenizer.peekToken() == ')') {
                this.tokenizer.nextToken();
                arg = ISObject.getNullObject();
            } else {
                arg = parseValue();
                expect(')');
            }

        } else if (this.tokenizer.peekToken() == '=') {
            // assignment to property
            this.tokenizer.nextToken();
            final ISObject value = parseValue();
            parent.setEntry(name, value);
            return parent;
        }
        return parent.getField(name, arg);
    }

    // rethrows without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
