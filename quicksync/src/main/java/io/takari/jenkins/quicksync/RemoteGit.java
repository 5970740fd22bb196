/*
 * Holds a remote git URI with the token used to reach it.
 */
package io.takari.jenkins.quicksync;

public class RemoteGit {
  public String uri;
  public String token;
  public RemoteGit(String uri, String token) {
    this.uri = uri;
    this.token = token;
  }
}
