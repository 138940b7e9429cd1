package unnamed;

/**
 * Parser for JSON-like data with member references and calls.
 */
public final class JsonParser {
    private final NameValidator tokenizer = new NameValidator();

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
    public final ISObject parse(String s) {
        try {
            this.parsing = true;
            try {
                NameValidator tok = this.tokenizer;
                tok.input = s;
                tok.position = 0;
                tok.column = 0;
                tok.state = 0;
                tok.reset();
                ISObject result = null;
                // try repeatedly until all input
                // is consumed.
                while (true) {
                    ISObject value;
                    if ((value = parseValue()) != null) {
                        result = value;
                    }

                    char tag;
                    if ((tag = tok.next()) == 0) {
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
            final JsonParser parser = this;

            switch (parser.tokenizer.peek()) { // peek the next type of token
                case 0: {
                    // end of input reached
                    return null;
                }
                case '\u0001': {
                    // string
                    parser.tokenizer.next();
                    return parseSuffix(new StringValue(parser.tokenizer.readText()));
                }
                case '\u0002': {
                    // number
                    if (parser.tokenizer.next() == '\u0002') {
                        return parseSuffix(new NumberValue(parser.tokenizer.number));
                    } else {
                        return parseSuffix(new IntValue(parser.tokenizer.text));
                    }
                }
                case '\u0004': {
                    // name
                    parser.tokenizer.next();
                    return parseSuffix(parseMember(parser.root,
                            parser.tokenizer.readText()));
                }
                case '[': {
                    // array
                    final ISObject result = parseArray();
                    return result;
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
                    throw new Exception(parser.errorMessage());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void expect(char c) {
        try {
            final JsonParser parser = this;
            if (parser.tokenizer.next() != c) {
                throw new Exception(parser.errorMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private ISObject parseArray() {
        final JsonParser parser = this;
        expect('['); // opening bracket
        final PropSet arr = new PropSet();
        int index = 0;
        while (true) {
            if (parser.tokenizer.peek() == ']') {
                parser.expect(']');
                return arr;
            }
            ISObject value = parser.parseValue(); // recursion!
            arr.setByIndex(index++, value);
            // a trailing or repeated separator is tolerated
            if (parser.tokenizer.peek() == ',') {
                parser.tokenizer.next(); // skip token
            }
        }
    }

    private ISObject parseRecord() {
        try {
            final JsonParser parser = this;
            expect('{'); // opening brace
            final PropSet obj = new PropSet();
            while (true) {
                char c = parser.tokenizer.next();

                switch (c) {
                    case '}': {
                        return obj;
                    }
                    case '\u0004': {
                        final String name = parser.tokenizer.readText();
                        parser.expect(':');
                        obj.setEntry(name, parser.parseValue()); // recursion!
                        if (parser.tokenizer.peek() == ',') {
                            parser.tokenizer.next();
                        }
                        break;
                    }
                    default: {
                        throw new Exception(parser.errorMessage());
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String errorMessage() {
        final JsonParser parser = this;
        return "Syntax Error at " + parser.tokenizer.position
                + " (" + this.tokenizer.readText() + ")";
    }

    private ISObject parseSuffix(ISObject parent) {
        try {
            final JsonParser parser = this;
            while (parser.tokenizer.peek() == '.') {
                parser.tokenizer.next();
                if (parser.tokenizer.next() != '\u0004') {
                    throw new Exception(parser.errorMessage());
                }
                parent = parseMember(parent, parser.tokenizer.readText());
            }
            return parent;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private ISObject parseMember(ISObject parent, String name) {
        ISObject arg = null;

        if (this.tokenizer.peek() == '(') {

            // call with an optional argument
            final JsonParser parser = this;

            expect('(');
            ISObject argument;
            if (parser.tokenizer.peek() == ')') {
                parser.tokenizer.next();
                argument = ISObject.getNullObject();
            } else {
                argument = parser.parseValue();
                parser.expect(')');
            }
            arg = argument;

        } else if (this.tokenizer.peek() == '=') {
            // assignment to property
            this.tokenizer.next();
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
