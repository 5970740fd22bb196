// Stand-in for Jenkins (not served here): a descriptor describes the class it is nested in.
package hudson.model;

public abstract class Descriptor<T> {
  public final Class<?> clazz = getClass().getEnclosingClass();

  public abstract String getDisplayName();
}
