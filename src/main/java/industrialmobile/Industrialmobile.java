/*
 * A recursive-descent parser in which expression, term and factor each handle one precedence
 * level, so * and / bind tighter than + and -. All three advance one shared cursor, mPos, through
 * the formula, and more() skips spaces before each token. Any problem is thrown as an
 * IllegalArgumentException, whose message evaluateFormula returns. Positions in messages count
 * from 1.
 */
package industrialmobile;

/**
 * Checks the formulas that the app lets its users write: arithmetic on decimal numbers with
 * + - * /, unary minus and parentheses. On the phone this was the app's Go library, bound with gomobile.
 */
public final class Industrialmobile {
  private final String mFormula;
  private int mPos;

  private Industrialmobile(String formula) {
    mFormula = formula;
  }

  /** Returns "" when the formula evaluates, otherwise what is wrong with it and where. */
  public static String evaluateFormula(String formula) {
    // Checked before parsing, so the parser never starts on a formula without a token.
    if (formula == null || formula.trim().isEmpty()) {
      return "the formula is empty";
    }
    Industrialmobile parser = new Industrialmobile(formula);
    try {
      parser.expression();
      // Text left after a full expression cannot be an operator: in "2 3" the parse stops at '3',
      // giving "an operator is missing before '3' at position 3".
      if (parser.more()) {
        throw parser.operatorExpected();
      }
      return "";
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
  }

  private double expression() {
    double value = term();
    while (true) {
      if (eat('+')) {
        value += term();
      } else if (eat('-')) {
        value -= term();
      } else {
        return value;
      }
    }
  }

  private double term() {
    double value = factor();
    while (true) {
      if (eat('*')) {
        value *= factor();
      } else if (eat('/')) {
        // Skips spaces first, so at marks the divisor's first character: "1/(2-2)" gives index 2,
        // reported as position 3.
        more();
        int at = mPos;
        double divisor = factor();
        // Tested on the evaluated divisor, so "1/(2-2)" fails while "1/2-2" passes.
        if (divisor == 0) {
          throw error("division by zero", at);
        }
        value /= divisor;
      } else {
        return value;
      }
    }
  }

  private double factor() {
    if (eat('-')) {
      // Recursive, so repeated minus signs stack: "--2" is 2.
      return -factor();
    }
    if (!more()) {
      throw error("an operand is missing", mPos);
    }
    int start = mPos;
    if (eat('(')) {
      double value = expression();
      if (eat(')')) {
        return value;
      }
      // If text remains, it stands where ')' or an operator belongs; if not, the error points at
      // the '(': "(1+2" gives position 1.
      throw more() ? operatorExpected() : error("the parenthesis is not closed", start);
    }
    // '.' counts as a number character, so "1.2.3" is taken whole and parseDouble rejects it,
    // reported at the number's start.
    while (mPos < mFormula.length() && isNumberChar(mFormula.charAt(mPos))) {
      mPos++;
    }
    if (mPos == start) {
      // The check at more() above guarantees a character at mPos here.
      char c = mFormula.charAt(mPos);
      throw "+*/)".indexOf(c) >= 0 ? error("an operand is missing before '" + c + "'", mPos) : badCharacter(c);
    }
    try {
      return Double.parseDouble(mFormula.substring(start, mPos));
    } catch (NumberFormatException e) {
      throw error("malformed number '" + mFormula.substring(start, mPos) + "'", start);
    }
  }

  /** What stands where an operator or the end should be. */
  private IllegalArgumentException operatorExpected() {
    char c = mFormula.charAt(mPos);
    // A ')' with no open parenthesis: "1+2)" gives position 4.
    if (c == ')') {
      return error("the parenthesis is not opened", mPos);
    }
    if (c == '(' || isNumberChar(c)) {
      return error("an operator is missing before '" + c + "'", mPos);
    }
    return badCharacter(c);
  }

  private IllegalArgumentException badCharacter(char c) {
    return error("the character '" + c + "' has no place in a formula", mPos);
  }

  private IllegalArgumentException error(String what, int at) {
    // at is a 0-based index; 1 is added for the message.
    return new IllegalArgumentException(what + " at position " + (at + 1));
  }

  private static boolean isNumberChar(char c) {
    return (c >= '0' && c <= '9') || c == '.';
  }

  /** Skips spaces; tells whether anything is left. */
  private boolean more() {
    while (mPos < mFormula.length() && Character.isWhitespace(mFormula.charAt(mPos))) {
      mPos++;
    }
    return mPos < mFormula.length();
  }

  private boolean eat(char c) {
    if (more() && mFormula.charAt(mPos) == c) {
      mPos++;
      return true;
    }
    return false;
  }
}
