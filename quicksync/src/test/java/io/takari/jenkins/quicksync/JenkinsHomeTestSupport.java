package io.takari.jenkins.quicksync;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.util.Secret;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import jenkins.model.Jenkins;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A Jenkins stand-in on a new home, with the secret-text credential "tok", and bare git remotes. */
public abstract class JenkinsHomeTestSupport {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  protected File home;
  protected Jenkins jenkins;

  @Before public void startJenkins() throws Exception {
    home = tmp.newFolder("home");
    jenkins = new Jenkins(home);
    CredentialsProvider.STORE.clear();
    CredentialsProvider.STORE.add(new StringCredentialsImpl(null, "tok", null, Secret.fromString("secret")));
  }

  @After public void stopJenkins() {
    jenkins.cleanUp();
  }

  /** writes each file under the home, its path as its content */
  protected void write(String... paths) throws Exception {
    for (String path : paths) {
      File file = new File(home, path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** a home with two configs and three files that QuickSync.excludeList leaves out */
  protected void writeHome() throws Exception {
    write("config.xml", "jobs/a/config.xml", "plugins/x.jpi", "workspace/w.txt", "a.log");
  }

  /** a new bare repository whose master holds the given files, their paths as their contents */
  protected String remote(String name, String... paths) throws Exception {
    File bare = tmp.newFolder(name);
    Git.init().setBare(true).setDirectory(bare).call().close();
    if (paths.length > 0) {
      GitRepo seed = GitRepo.builder().gitRepo(bare.getPath()).workingDirectory(tmp.newFolder()).build();
      for (String path : paths) {
        seed.writeAndCommitFile(path, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)), "seed");
      }
      seed.pushToRemote(bare.getPath(), null);
    }
    return bare.getPath();
  }

  /** the files on the remote's master: path to content */
  protected static Map<String, String> files(String remote) throws Exception {
    Map<String, String> files = new TreeMap<>();
    try (Repository repo = new FileRepositoryBuilder().setGitDir(new File(remote)).build(); RevWalk walk = new RevWalk(repo); TreeWalk tree = new TreeWalk(repo)) {
      ObjectId master = repo.resolve("refs/heads/master");
      if (master != null) {
        tree.addTree(walk.parseCommit(master).getTree());
        tree.setRecursive(true);
        while (tree.next()) {
          files.put(tree.getPathString(), new String(repo.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    return files;
  }

  /** waits up to 30 seconds for the condition */
  protected static boolean await(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      if (condition.call()) {
        return true;
      }
    }
    return false;
  }
}
