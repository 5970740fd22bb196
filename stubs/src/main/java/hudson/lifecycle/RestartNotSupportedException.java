// Stand-in for Jenkins (not served here): thrown where Jenkins can't restart itself.
package hudson.lifecycle;

public class RestartNotSupportedException extends Exception {
  public RestartNotSupportedException(String message) {
    super(message);
  }
}
