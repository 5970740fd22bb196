/*
 * Exercises Push to Nexus against a local Nexus server that writes into a temporary store. A push
 * must leave a gzip tar of the home, less its excluded files, at the Maven snapshot path. Both a
 * good and a failed push must leave the set of work folders in the system temp directory as it
 * was.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import hudson.util.FormValidation;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nexus.NexusServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Test;

public class NexusPushTest extends JenkinsHomeTestSupport {

  @Test public void uploadsTheHomeAsASnapshotTgz() throws Exception {
    writeHome();
    List<String> workdirs = workdirs();
    File store = tmp.newFolder("nexus");
    // Port 0 takes any free port, and the push finds it through the system property set below.
    HttpServer server = NexusServer.start(0, store.toPath());
    try {
      System.setProperty(NexusResource.NEXUS_PROPERTY, "http://localhost:" + server.getAddress().getPort());
      FormValidation answer = SyncProvider.DescriptorImpl.doNexusPush("org.example", "jenkins-config", "1.0");
      assertEquals("Configs pushed to nexus", answer.getMessage());
    } finally {
      server.stop(0);
    }
    // Version 1.0 is stored as 1.0-SNAPSHOT, laid out as Deployer builds the path: group dots
    // become folders, then the artifact, the version, and artifact-version.tgz.
    File tgz = new File(store, NexusResource.NEXUS_PATH + "/org/example/jenkins-config/1.0-SNAPSHOT/jenkins-config-1.0-SNAPSHOT.tgz");
    Set<String> entries = new TreeSet<>();
    try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tgz)))) {
      for (TarArchiveEntry entry; (entry = in.getNextEntry()) != null;) {
        entries.add(entry.getName());
      }
    }
    // Entry names are relative to the home, without its folder name, and the plugin, workspace and
    // log files are left out.
    assertEquals("[config.xml, jobs/a/config.xml]", entries.toString());
    assertEquals(workdirs, workdirs());
  }

  @Test public void reportsMissingFieldsAndAnUnreachableNexus() throws Exception {
    assertEquals("no push to nexus repo:formdata missing required input", SyncProvider.DescriptorImpl.doNexusPush("org.example", "", "1.0").getMessage());
    List<String> workdirs = workdirs();
    // Started and then stopped, so the port is known but refuses connections, which makes the push
    // fail.
    HttpServer server = NexusServer.start(0, tmp.newFolder("nexus").toPath());
    server.stop(0);
    System.setProperty(NexusResource.NEXUS_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    FormValidation answer = SyncProvider.DescriptorImpl.doNexusPush("org.example", "jenkins-config", "1.0");
    assertEquals(FormValidation.Kind.ERROR, answer.kind);
    assertEquals("Unable to push to nexus", answer.getMessage());
    assertEquals(workdirs, workdirs());
  }

  /** the work folders of Push to Nexus in the temp folder */
  private static List<String> workdirs() {
    return Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("quick-sync-nexus-workdir")));
  }
}
