// Stand-in for Jenkins (not served here): a secret value; this one is held in plain text.
package hudson.util;

public final class Secret {
  private final String value;

  private Secret(String value) {
    this.value = value;
  }

  public static Secret fromString(String value) {
    return new Secret(value);
  }

  public String getPlainText() {
    return value;
  }
}
