// Stand-in for the credentials plugin (not served here): the domain requirements of a URI. The
// stand-in store has no domains, so there are none to state.
package com.cloudbees.plugins.credentials.domains;

import java.util.ArrayList;
import java.util.List;

public class URIRequirementBuilder {
  public static URIRequirementBuilder fromUri(String uri) {
    return new URIRequirementBuilder();
  }

  public List<DomainRequirement> build() {
    return new ArrayList<>();
  }
}
