// Stand-in for Jenkins (not served here): the answer a configuration page shows for a button.
package hudson.util;

public final class FormValidation {
  /**
   * Jenkins also has WARNING.
   */
  public enum Kind { OK, ERROR }

  public final Kind kind;
  private final String message;

  private FormValidation(Kind kind, String message) {
    this.kind = kind;
    this.message = message;
  }

  /**
   * The text is kept as given, whereas Jenkins escapes it as HTML.
   */
  public static FormValidation ok(String message) {
    return new FormValidation(Kind.OK, message);
  }

  public static FormValidation ok(String format, Object... args) {
    return ok(String.format(format, args));
  }

  public static FormValidation error(String message) {
    return new FormValidation(Kind.ERROR, message);
  }

  public static FormValidation error(String format, Object... args) {
    return error(String.format(format, args));
  }

  public String getMessage() {
    return message;
  }

  @Override public String toString() {
    return kind + ": " + message;
  }
}
