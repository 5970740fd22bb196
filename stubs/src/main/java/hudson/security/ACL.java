// Stand-in for Jenkins (not served here): ACL.SYSTEM names the system's authority in a lookup.
package hudson.security;

public class ACL {
  public static final ACL SYSTEM = new ACL();
}
