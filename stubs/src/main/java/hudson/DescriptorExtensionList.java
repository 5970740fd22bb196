// Stand-in for Jenkins (not served here): the descriptors of one describable type.
package hudson;

import hudson.model.Descriptor;

import java.util.ArrayList;

public class DescriptorExtensionList<T, D extends Descriptor<T>> extends ArrayList<D> {
}
