// Stand-in for Jenkins (not served here): a type that extensions implement.
package hudson;

public interface ExtensionPoint {
}
