package unnamed;

/*
 * Token types: 0 end of input, 1 quoted string, 2 number with a decimal point
 * (peekToken returns it for any number), 3 integer, 4 identifier; a symbol
 * character is returned as itself.
 */
public final class Tokenizer {

  String source;
  int position;
  public int intValue;
  public double doubleValue;
  public int tokenStart;
  public int tokenEnd;

  public final char nextToken() {
    char tokenType;
    
    if (this.position >= this.source.length()) {
      return 0; //end of input
    }

    this.tokenStart = this.position;
    char c = this.source.charAt(this.position);
    if ((c == '"') || (c == '\'')) { //read quoted string
      char quote = this.source.charAt(this.position);
      this.tokenStart = ++this.position;
      while (this.source.charAt(this.position) != quote) {
        if ((this.source.charAt(this.position) == '\n') || (this.source.charAt(this.position) == '\r')) {
          throw sneakyThrow(new Exception("Newline in string"));
        }
        ++this.position;
      }
      this.tokenEnd = this.position;
      ++this.position;
      tokenType = '\u0001';
    } else if ((c == '-') || ((c >= '0') && (c <= '9'))) { //read number
      tokenType = readNumber();
    } else if (isSymbolChar(c)) { //single symbol character
      ++this.position;
      this.tokenEnd = this.position;
      tokenType = c;
    } else if (isIdentifierStart(c)) { //[A-Za-z_] [0-9A-Za-z_]*
      tokenType = readIdentifier();
    } else {
      throw sneakyThrow(new Exception("Syntax error at " + this.position));
    }
    skipWhitespace();
    return tokenType;
  }

  private static boolean isSymbolChar(char c) {
    return ((c >= '!') && (c <= '/')) || ((c >= ':') && (c <= '@')) || ((c >= '[') && (c <= '^')) || ((c >= '{') && (c <= '~'));
  }

  private static boolean isIdentifierStart(char c) {
    return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || (c == '_');
  }

  private char readIdentifier() {
    this.tokenStart = this.position;
    ++this.position;
    while (this.position < this.source.length()) {
      char c;
      if ((((c = this.source.charAt(this.position)) >= 'A') && (c <= 'Z')) ||
          ((c >= 'a') && (c <= 'z')) ||
          ((c >= '0') && (c <= '9')) ||
          (c == '_')) {
        ++this.position;
      } else {
        break;
      }
    }
    this.tokenEnd = this.position;
    return '\u0004';
  }

  private char readNumber() {
    char c;
    boolean decimalPoint = false;

    this.tokenStart = this.position;
    ++this.position;
    while (this.position < this.source.length()) {
      c = source.charAt(this.position);
      if (c == '.') {
        decimalPoint = true;
      } else if ((c < '0') || (c > '9')) {
        break;
      }
      ++this.position;
    }
    this.tokenEnd = this.position;
    if (decimalPoint) {
      this.doubleValue = Double.parseDouble(this.source.substring(this.tokenStart, this.tokenEnd));
      return '\u0002';
    } else {
      this.intValue = Integer.parseInt(this.source.substring(this.tokenStart, this.tokenEnd));
      return '\u0003';
    }
  }

  public final char peekToken() { //return token type
    if (this.position >= this.source.length()) {
      return 0; //end of input
    }

    char c = this.source.charAt(this.position);
    if ((c == '"') || (c == '\'')) {
      return '\u0001';
    } else if ((c == '-') || ((c >= '0') && (c <= '9'))) {
      return '\u0002';
    } else if (isSymbolChar(c)) {
      return c;
    } else if (isIdentifierStart(c)) {
      return '\u0004';
    } else {
      throw sneakyThrow(new Exception("Syntax error at " + this.position));
    }
  }

  /**
   * Interned, as script objects compare member names by reference.
   */
  public final String tokenText() {
    return this.source.substring(this.tokenStart, this.tokenEnd).intern();
  }
  
  /**
   * A name that PropSet accepts: only [A-Za-z0-9_], so that PropSet.toText() output reads back.
   * The empty name is accepted: a page's fields without an id are collected under it.
   */
  public static boolean isValidName(String name) {
    if (name == null) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!isIdentifierStart(c) && ((c < '0') || (c > '9'))) {
        return false;
      }
    }
    return true;
  }

  final void skipWhitespace() {
    while ((this.position < this.source.length()) && ((this.source.charAt(this.position) == ' ') ||
            (this.source.charAt(this.position) == '\t') ||
            (this.source.charAt(this.position) == '\n') ||
            (this.source.charAt(this.position) == '\r'))) {
      ++this.position;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
