/*
 * Checks the repo server. It clones the source remote and serves it over the git protocol on port
 * 9418, on the loopback address only. It names a clone by its folder when the source has no .git
 * suffix, and it won't start without a known credential.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hudson.util.FormValidation;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

import org.codehaus.plexus.util.FileUtils;
import org.eclipse.jgit.api.Git;
import org.junit.Test;

public class RepoServerTest extends JenkinsHomeTestSupport {

  @Test public void servesTheClonedSourceRepoOnLocalhostOnly() throws Exception {
    String source = remote("src.git", "config.xml");
    assertEquals("RepoServer started", SyncProvider.DescriptorImpl.doTurnOnRepoServer(source, "tok").getMessage());
    File clone = tmp.newFolder("clone");
    // Clone attempts repeat for up to 30 seconds, each failure counting as not yet, until one
    // holds config.xml.
    assertTrue(await(() -> {
      // The remote src.git is reached as /src.
      try (Git git = Git.cloneRepository().setURI("git://localhost:9418/src").setDirectory(clone).call()) {
        return new File(clone, "config.xml").isFile();
      } catch (Exception notYet) {
        return false;
      }
    }));
    for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(nic.getInetAddresses())) {
        if (!address.isLoopbackAddress()) {
          // A connection on any non-loopback address means the server listens beyond localhost.
          try (Socket socket = new Socket(address, 9418)) {
            fail("listens on " + address);
          } catch (IOException notListening) {
          }
        }
      }
    }
  }

  @Test public void namesASourceWithoutDotGitByItsFolder() throws Exception {
    // nanoTime makes the name unique, and its clone under the returned folder is deleted in
    // finally.
    String name = "quicksync-src-" + System.nanoTime();
    File served = new RepoServer(remote(name, "config.xml"), "tok").cloneRemote();
    try {
      assertTrue(new File(served, name + "/config.xml").isFile());
    } finally {
      FileUtils.deleteDirectory(new File(served, name));
    }
  }

  @Test public void needsACredential() {
    FormValidation answer = SyncProvider.DescriptorImpl.doTurnOnRepoServer("/nowhere/src.git", "unknown");
    assertEquals("Select a credential to use for talking to github", answer.getMessage());
  }
}
