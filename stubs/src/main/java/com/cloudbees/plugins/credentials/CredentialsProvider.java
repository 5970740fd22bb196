// Stand-in for the credentials plugin (not served here): looks credentials up in one store, which
// the host fills. This store has no domains, so domain requirements don't narrow a lookup.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.security.ACL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.Jenkins;

public abstract class CredentialsProvider {
  public static final List<Object> STORE = new CopyOnWriteArrayList<>();

  public static <C> List<C> lookupCredentials(Class<C> type, Jenkins context, ACL authentication, List<DomainRequirement> requirements) {
    List<C> found = new ArrayList<>();
    for (Object credentials : STORE) {
      if (type.isInstance(credentials)) {
        found.add(type.cast(credentials));
      }
    }
    return found;
  }
}
