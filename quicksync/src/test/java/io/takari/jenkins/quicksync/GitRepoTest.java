/*
 * Builds a repository through GitRepo's chained calls. It then checks GitRepo's own commit list
 * and sha lookup, and compares them with what JGit reads back from the folder: the head commit,
 * the tag's target, the indexed entries and a file's content.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitRepoTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void commitsFilesAndRefsHead() throws Exception {
    File dir = tmp.newFolder();
    GitRepo repo = new GitRepo(dir).commitFile("a.txt", "a", "first").commitFile("a.txt", "+", "second").addFile("b.txt", "b").commit("third");
    new File(dir, "c.txt").createNewFile();
    repo.addAll().commit("fourth");
    Ref ref = repo.createReferenceWithHead("refs/tags/t");

    assertEquals(1, repo.getCommits().size());
    assertEquals("second", repo.getCommits().get(0).getFullMessage());
    assertEquals(repo.getCommits().get(0).getName(), repo.sha1ForCommit(0));
    try (Git git = Git.open(dir)) {
      RevCommit head = git.log().call().iterator().next();
      assertEquals("fourth", head.getFullMessage());
      assertEquals(head.getId(), ref.getObjectId());
      // Three entries: a.txt, b.txt, and the c.txt that addAll picked up after it was created
      // outside GitRepo.
      assertEquals(3, git.getRepository().readDirCache().getEntryCount());
      // Both commitFile calls wrote a.txt, and "a" then "+" must leave "a+", so the second call
      // appends rather than replaces.
      assertEquals("a+", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
    }
  }
}
