// Stand-in for the plain-credentials plugin (not served here): a secret text.
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.common.IdCredentials;

import hudson.util.Secret;

public interface StringCredentials extends IdCredentials {
  Secret getSecret();
}
