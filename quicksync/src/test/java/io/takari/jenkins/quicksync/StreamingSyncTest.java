/*
 * Turns streaming sync on for a bare remote and checks what reaches the remote's master. Files
 * created or deleted in the home must arrive, excluded files never may, and nothing more may
 * arrive once sync is off.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hudson.util.FormValidation;

import java.io.File;

import org.junit.Test;

public class StreamingSyncTest extends JenkinsHomeTestSupport {

  @Test public void pushesEachChangeUntilStopped() throws Exception {
    String remote = remote("sync.git");
    assertEquals("Streaming sync start to repo:" + remote + ":", SyncProvider.DescriptorImpl.doTurnOnSync(remote, "tok").getMessage());
    Thread.sleep(2000); // the watch starts on its own thread

    // Only config.xml should reach the remote, because the log and workspace files are excluded.
    write("config.xml", "a.log", "workspace/w.txt");
    assertTrue(await(() -> "config.xml".equals(files(remote).get("config.xml"))));
    write("jobs/c/config.xml");
    assertTrue(await(() -> files(remote).containsKey("jobs/c/config.xml")));
    assertTrue(new File(home, "jobs/c/config.xml").delete());
    assertTrue(await(() -> !files(remote).containsKey("jobs/c/config.xml")));

    assertEquals(FormValidation.Kind.OK, SyncProvider.DescriptorImpl.doTurnOffSync(remote, "tok").kind);
    write("after.xml");
    // Gives a stray push of after.xml time to show up before the final check.
    Thread.sleep(3000);
    assertEquals("[config.xml]", files(remote).keySet().toString());
  }

  @Test public void needsARemote() throws Exception {
    FormValidation answer = SyncProvider.DescriptorImpl.doTurnOnSync("", "tok");
    assertEquals(FormValidation.Kind.ERROR, answer.kind);
    assertEquals("To use streaming sync, specify a remote git repo URI", answer.getMessage());
  }
}
