/*
 * Packs directories into tarballs and unpacks them with the proviso archiver, and hands a tarball
 * to Deployer with Maven-style coordinates read from form data.
 */
package io.takari.jenkins.quicksync;

import io.tesla.proviso.archive.Archiver;
import io.tesla.proviso.archive.UnArchiver;

import java.io.File;
import java.io.IOException;

import net.sf.json.JSONObject;

public class NexusResource {

    private static final String NEXUS = "http://repo-host.example";
    /** The system property that points at another Nexus host than NEXUS. */
    static final String NEXUS_PROPERTY = "quicksync.nexus.url";
    static final String NEXUS_PATH = "/nexus/content/repositories/pangaea_snapshots";
    private static final String USER = "";
    private static final String PASS = "";

    public enum REPO_TYPE {
        RELEASE, SNAPSHOT
    };
    /**
     * Nothing shown changes this, so doPush always applies the snapshot rule.
     */
    private static REPO_TYPE repo_type = REPO_TYPE.SNAPSHOT;


    /**
     * create a tarball of a directory
     * 
     * @param tarball
     *            the final tarball file
     * @param directoryToArchive
     *            the directory to tarball
     */
    static void tarball(File tarball, File directoryToArchive) throws IOException {
        // useRoot(false) stores entries relative to the directory's contents, without its own name
        // as a prefix.
        Archiver archive = Archiver.builder().useRoot(false).build();
        archive.archive(tarball, new File[] { directoryToArchive });
    }

    static void tarball(File tarball, File directoryToArchive, Iterable<String> exclusions) throws IOException {
        // Same layout, minus the excluded entries; posixLongFileMode allows entry names longer
        // than the classic tar limit.
        Archiver archive = Archiver.builder().useRoot(false).excludes(exclusions).posixLongFileMode(true).build();
        archive.archive(tarball, new File[] { directoryToArchive });
    }

    static void untar(File tarball, File targetDir) throws IOException {
        UnArchiver.builder().build().unarchive(tarball, targetDir);
    }

    static void doPush(File tarball, JSONObject formData) throws IOException {

        String version = formData.getString("version");
        // Version 1.2 becomes 1.2-SNAPSHOT; 1.2-SNAPSHOT stays as is.
        if (repo_type == REPO_TYPE.SNAPSHOT && !version.endsWith("-SNAPSHOT")) {
            version = version + "-SNAPSHOT";
        }
        // For groupId org.acme, artifactId configs and version 1.2 this gives
        // org.acme:configs:tgz:1.2-SNAPSHOT.
        String coords = String.format("%s:%s:%s:%s", formData.getString("groupId"), formData.getString("artifactId"), "tgz", version);

        // The host comes from the quicksync.nexus.url system property when set, else NEXUS;
        // NEXUS_PATH is always appended.
        Deployer deployer = new Deployer(System.getProperty(NEXUS_PROPERTY, NEXUS) + NEXUS_PATH, USER, PASS);
        deployer.deploy(tarball, coords);
    }

}
