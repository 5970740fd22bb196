package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hudson.util.FormValidation;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.Test;

public class RepoServerTest extends JenkinsHomeTestSupport {

  @Test public void servesTheClonedSourceRepo() throws Exception {
    System.setProperty("quicksync.repoServer.host", "localhost");
    String source = remote("src.git", "config.xml");
    assertEquals("RepoServer started", SyncProvider.DescriptorImpl.doTurnOnRepoServer(source, "tok").getMessage());
    File clone = tmp.newFolder("clone");
    assertTrue(await(() -> {
      try (Git git = Git.cloneRepository().setURI("git://localhost:9418/src").setDirectory(clone).call()) {
        return new File(clone, "config.xml").isFile();
      } catch (Exception notYet) {
        return false;
      }
    }));
  }

  @Test public void needsACredential() {
    FormValidation answer = SyncProvider.DescriptorImpl.doTurnOnRepoServer("/nowhere/src.git", "unknown");
    assertEquals("Select a credential to use for talking to github", answer.getMessage());
  }
}
