// Stand-in for Jenkins (not served here): the base of a describable class.
package hudson.model;

public abstract class AbstractDescribableImpl<T extends AbstractDescribableImpl<T>> {
}
