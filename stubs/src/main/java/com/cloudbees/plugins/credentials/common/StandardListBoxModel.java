// Stand-in for the credentials plugin (not served here): a select of credentials, by id.
package com.cloudbees.plugins.credentials.common;

import hudson.util.ListBoxModel;

public class StandardListBoxModel extends ListBoxModel {
  public StandardListBoxModel withEmptySelection() {
    add("- none -", "");
    return this;
  }

  public StandardListBoxModel withAll(Iterable<? extends IdCredentials> credentials) {
    for (IdCredentials c : credentials) {
      add(c.getId(), c.getId());
    }
    return this;
  }
}
