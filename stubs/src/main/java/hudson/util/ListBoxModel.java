// Stand-in for Jenkins (not served here): the options of a select on a configuration page.
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
  public static final class Option {
    public final String name;
    public final String value;

    public Option(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @Override public String toString() {
      return name + "=" + value;
    }
  }

  public void add(String name, String value) {
    add(new Option(name, value));
  }
}
