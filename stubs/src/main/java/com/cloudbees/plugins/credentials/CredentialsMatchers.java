// Stand-in for the credentials plugin (not served here): picks credentials out of a lookup.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.IdCredentials;

import java.util.function.Predicate;

public class CredentialsMatchers {
  public static Predicate<IdCredentials> withId(String id) {
    return credentials -> credentials.getId().equals(id);
  }

  public static <C> C firstOrDefault(Iterable<C> credentials, Predicate<? super C> matcher, C defaultValue) {
    for (C c : credentials) {
      if (matcher.test(c)) {
        return c;
      }
    }
    return defaultValue;
  }
}
