// Stand-in for the plain-credentials plugin (not served here): a secret text; scope and
// description are not kept.
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public class StringCredentialsImpl implements StringCredentials {
  private final String id;
  private final Secret secret;

  public StringCredentialsImpl(Object scope, String id, String description, Secret secret) {
    this.id = id;
    this.secret = secret;
  }

  @Override public String getId() {
    return id;
  }

  @Override public Secret getSecret() {
    return secret;
  }
}
