// Stand-in for the credentials plugin (not served here): credentials known by an id.
package com.cloudbees.plugins.credentials.common;

public interface IdCredentials {
  String getId();
}
