/*
 * Drives Push to Git and Pull from Git against bare repositories in the temporary folder, using
 * the "tok" credential. A push carries the home less its excludes, and a push that can't commit
 * every file leaves the remote as it was. A pull copies the remote's files into the home without a
 * .git folder and asks Jenkins to restart.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hudson.util.FormValidation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class RepoPushPullTest extends JenkinsHomeTestSupport {

  @Test public void pushCommitsTheHomeLessTheExcludes() throws Exception {
    writeHome();
    String remote = remote("push.git");
    FormValidation answer = SyncProvider.DescriptorImpl.doRepoPush(remote, "tok");
    assertEquals(answer.getMessage(), FormValidation.Kind.OK, answer.kind);
    // Only the two configs arrive, and each file's content is its path, as write stores it.
    assertEquals(new HashSet<>(Arrays.asList("config.xml", "jobs/a/config.xml")), files(remote).keySet());
    assertEquals("jobs/a/config.xml", files(remote).get("jobs/a/config.xml"));
  }

  @Test public void pushFailsAndPushesNothingWhenAFileCanNotBeCommitted() throws Exception {
    String remote = remote("taken.git", "jobs/a/config.xml");
    // The remote holds a folder jobs/a, so a file at jobs/a clashes and the whole push must fail.
    write("config.xml", "jobs/a"); // a file where the remote has a folder
    FormValidation answer = SyncProvider.DescriptorImpl.doRepoPush(remote, "tok");
    assertEquals(FormValidation.Kind.ERROR, answer.kind);
    assertEquals(Collections.singleton("jobs/a/config.xml"), files(remote).keySet());
  }

  @Test public void pullCopiesTheRemoteAndRestarts() throws Exception {
    String remote = remote("pull.git", "config.xml", "jobs/b/config.xml");
    FormValidation answer = SyncProvider.DescriptorImpl.doRepoPull(remote, "tok");
    assertEquals("Configs pulled and Jenkins restart initiated...", answer.getMessage());
    assertEquals("jobs/b/config.xml", new String(Files.readAllBytes(new File(home, "jobs/b/config.xml").toPath()), StandardCharsets.UTF_8));
    assertFalse(new File(home, ".git").exists());
    assertTrue(jenkins.restartRequested);
  }

  @Test public void pushAndPullNeedARepo() {
    // An empty and a null repo both fail, and the pull answer uses the same message as the push.
    for (FormValidation answer : Arrays.asList(SyncProvider.DescriptorImpl.doRepoPush("", "tok"), SyncProvider.DescriptorImpl.doRepoPull(null, "tok"))) {
      assertEquals(FormValidation.Kind.ERROR, answer.kind);
      assertEquals("no push to git repo:formdata missing required input", answer.getMessage());
    }
    // Neither pull ran, so no restart may be asked for.
    assertFalse(jenkins.restartRequested);
  }
}
