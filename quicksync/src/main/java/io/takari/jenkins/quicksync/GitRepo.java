/*
 * Wraps a local JGit repository for scripted edits: one constructor runs git init in a directory,
 * the other clones a remote URL into it, and both then derive the .git directory that later calls
 * reopen. The add, commit, remove and push methods each open a fresh Repository on that directory,
 * do their work and close it on the normal path, so no handle is held between calls. They return
 * this so calls can be chained. Besides files on disk, the only state kept across calls is an
 * insertion-ordered map from path to the last commit recorded for it, which getCommits and
 * sha1ForCommit read. pushToRemote writes an origin remote into the repository config before
 * pushing.
 */
package io.takari.jenkins.quicksync;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitRepo {

    private final Logger LOGGER = Logger.getLogger(GitRepo.class.getName());

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getGitDirectory() {
        return gitDirectory;
    }

    private final File workingDirectory;
    private final File gitDirectory;
    /**
     * Keyed by the path or name passed to the commit methods. A LinkedHashMap keeps
     * first-insertion order, and a later commit for the same key replaces the value without moving
     * it: committing a.txt (c1), b.txt (c2), then a.txt again (c3) leaves [c3, c2]. commit() and
     * addFile record nothing here.
     */
    private final Map<String, RevCommit> commits;

    /** creates a git repository in the specified working directory */
    public GitRepo(File workingDirectory) throws Exception {
        this.workingDirectory = workingDirectory;
        this.gitDirectory = new File(workingDirectory.getAbsoluteFile(), ".git");
        commits = Maps.newLinkedHashMap();
        // The Repository built after init is closed at once; construction only makes sure the
        // repository exists on disk.
        createRepository(workingDirectory).close();
    }

    public GitRepo(String gitRepo, File workingDirectory, String remoteGitToken) throws Exception {
        this.workingDirectory = workingDirectory;

        CloneCommand cloneCommand = Git.cloneRepository().setURI(gitRepo).setDirectory(workingDirectory);
        UsernamePasswordCredentialsProvider userCredentialsProvider = new UsernamePasswordCredentialsProvider(remoteGitToken, "");
        cloneCommand.setCredentialsProvider(userCredentialsProvider);
        // The clone's Git handle is closed right away, and later methods reopen the repository
        // from gitDirectory. The token is given as the user name of the credentials provider.
        cloneCommand.call().close();

        this.gitDirectory = new File(workingDirectory.getAbsoluteFile(), ".git");
        commits = Maps.newLinkedHashMap();
        // Opened and closed only to check that a Repository can be built after the clone; nothing
        // is kept.
        openRepository(workingDirectory).close();
    }

    public Repository createRepository(File directory) throws Exception {
        // Initialises a repository in directory, then builds a separate Repository object that the
        // caller must close.
        Git.init().setDirectory(directory).call().close();
        return FileRepositoryBuilder.create(directory);
    }

    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "none")
    public Repository openRepository(File directory) throws Exception {
        // Treats directory as the git directory; readEnvironment lets GIT_* environment variables
        // take part in the build. The caller owns and must close the result.
        return new FileRepositoryBuilder().setGitDir(directory).readEnvironment().findGitDir().build();
    }

    public GitRepo commitFile(String fileName, String fileContents, String commitMessage) throws Exception {
        File fileToCommit = new File(workingDirectory, fileName);
        // Appends to any existing content rather than replacing it; the file is created if absent.
        Files.append(fileContents, fileToCommit, Charsets.UTF_8);
        return commitFile(fileToCommit, commitMessage);
    }

    public GitRepo commitFile(File fileToCommit, String commitMessage) throws Exception {
        // Only the bare file name is used as the add pattern and map key, so it is resolved
        // against the work-tree root.
        String fileName = fileToCommit.getName();
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);
        git.add().addFilepattern(fileName).call();
        // The commit includes whatever else is already staged, not just this file.
        commits.put(fileName, git.commit().setMessage(commitMessage).call());
        git.close();
        repository.close();
        return this;
    }

    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "none")
    public GitRepo writeAndCommitFile(String name, InputStream fileToCommit, String commitMessage) throws Exception {

        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);

        // name is a path relative to the working directory, so jobs/a/config.xml lands at
        // <workingDirectory>/jobs/a/config.xml.
        Path targetPath = Paths.get(workingDirectory.toString(), name);
        Path parent = targetPath.getParent();
        if (parent == null) {
            git.close();
            throw new IOException(new StringBuilder("targetPath has no parent:").append("workingDirectory:").append(workingDirectory).append(":name:").append(name).toString());
        } else {
            // Creates any missing subdirectories so a nested name can be written.
            parent.toFile().mkdirs();
        }

        // Overwrites an existing file. The input stream is read to its end but not closed here;
        // the caller owns it.
        try (FileOutputStream out = new FileOutputStream(targetPath.toFile())) {
            ByteStreams.copy(fileToCommit, out);
        }
        // name is also the add pattern and the key recorded in commits.
        git.add().addFilepattern(name).call();
        commits.put(name, git.commit().setMessage(commitMessage).call());
        git.close();
        repository.close();

        return this;
    }

    public GitRepo commit(String commitMessage) throws Exception {
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);

        // Commits whatever is staged; the result is not recorded in commits, so getCommits and
        // sha1ForCommit don't see it.
        git.commit().setMessage(commitMessage).call();
        git.close();
        repository.close();
        return this;
    }

    /**
     * pushes the local repo back to the gitrepo specified as a parameter
     */
    public GitRepo pushToRemote(String repoUrl, String authToken) throws Exception {

        // An empty URL skips the push and leaves the config untouched.
        if (repoUrl.isEmpty() || repoUrl.equals("")) {
            LOGGER.log(Level.INFO, String.format("NOT pushing to remote:no remote specified"));
            return this;
        }

        LOGGER.log(Level.INFO, String.format("pushing to remote:%s:", repoUrl));

        String DEFAULT_REFSPEC_STRING = "+refs/heads/*:refs/remotes/origin/*";
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);

        StoredConfig config = repository.getConfig();
        URIish uri = new URIish(repoUrl);

        // Loads any existing origin section from the config (a clone already has one), adds the
        // URL and the forced refspecs, then saves, so the remote persists in the repository
        // config.
        RemoteConfig remoteConfig = new RemoteConfig(config, "origin");
        remoteConfig.addURI(uri);
        remoteConfig.addFetchRefSpec(new RefSpec(DEFAULT_REFSPEC_STRING));
        remoteConfig.addPushRefSpec(new RefSpec(DEFAULT_REFSPEC_STRING));
        remoteConfig.update(config);
        config.save();

        String branch = "refs/heads/master";

        // Alongside this master refspec, setPushAll below adds every local branch to the push.
        RefSpec spec = new RefSpec(branch + ":" + branch);
        PushCommand pc = git.push();

        // A null token pushes with no credentials provider.
        if (authToken != null) {
            UsernamePasswordCredentialsProvider userCredentialsProvider = new UsernamePasswordCredentialsProvider(authToken, "");
            pc.setCredentialsProvider(userCredentialsProvider);
        }

        pc.setRemote("origin").setRefSpecs(spec).setPushAll().call();

        git.close();
        repository.close();
        return this;
    }

    /** adds a file without committing */
    public GitRepo addFile(String fileName, String fileContents) throws Exception {
        File fileToAdd = new File(workingDirectory, fileName);
        // Appends like commitFile, then only stages.
        Files.append(fileContents, fileToAdd, Charsets.UTF_8);

        return addFile(fileToAdd);
    }

    /** adds a file without committing */
    public GitRepo addFile(File fileToAdd) throws Exception {
        // As in commitFile, the bare name is the add pattern.
        String fileName = fileToAdd.getName();
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);
        git.add().addFilepattern(fileName).call();
        git.close();
        repository.close();
        return this;
    }

    /**
     * adds all files to the repo
     * 
     * git add -all
     */
    public GitRepo addAll() throws Exception {
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);
        // The pattern . stages every file under the work-tree root.
        git.add().addFilepattern(".").call();
        git.close();
        repository.close();
        return this;
    }

    public GitRepo deleteAndCommitFile(File fileToDelete, String commitMessage) throws Exception {
        // The path relative to the working directory, so a file in a subdirectory is found.
        String fileName = fileToDelete.getPath();
        Repository repository = openRepository(gitDirectory);
        Git git = new Git(repository);
        git.rm().addFilepattern(fileName).call();
        // The removal is recorded under the path; if that path was committed before, its entry now
        // holds the deletion commit in its original position.
        commits.put(fileName, git.commit().setMessage(commitMessage).call());

        git.close();
        repository.close();
        return this;
    }


    public String sha1ForCommit(int commit) {
        // commit indexes getCommits, a fresh list in map order, so 0 is the earliest key rather
        // than the earliest commit. An index past the end throws IndexOutOfBoundsException.
        // Returns the hex commit id.
        return getCommits().get(commit).getId().name();
    }



    /**
     * return list of commits in order they were made
     */
    public List<RevCommit> getCommits() {
        // A copy, so changing the list doesn't touch the map.
        return Lists.newArrayList(commits.values());
    }

    /** creates a ref with the same sha1 as the HEAD ref */
    public Ref createReferenceWithHead(String refName) throws Exception {
        // Used only as text in the error messages below.
        String newTagToString = "super tag tag";
        Repository repo = openRepository(gitDirectory);
        RevWalk revWalk = new RevWalk(repo);
        ObjectId objectId = repo.resolve("HEAD");

        RefUpdate reference = repo.updateRef(refName);
        reference.setNewObjectId(objectId);
        // Force lets an existing ref move to HEAD without a fast-forward check.
        reference.setForceUpdate(true);
        reference.setRefLogMessage("build tagged", false);

        RefUpdate.Result updateResult = reference.update(revWalk);
        // NEW means refName did not exist and FORCED that it moved; both return the stored ref. A
        // ref already at HEAD gives NO_CHANGE and lands in default, which throws.
        switch (updateResult) {
            case LOCK_FAILURE:
                throw new ConcurrentRefUpdateException(JGitText.get().couldNotLockHEAD, reference.getRef(), updateResult);
            case NEW:
            case FORCED:
                return repo.getRef(refName);
            case REJECTED:
                throw new RefAlreadyExistsException(MessageFormat.format(JGitText.get().tagAlreadyExists, newTagToString));
            default:
                throw new JGitInternalException(MessageFormat.format(JGitText.get().updatingRefFailed, refName, newTagToString, updateResult));
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the clone arguments; build always takes the clone path, so gitRepo must be set.
     */
    public static class Builder {

        private String gitRepo;
        private File workingDirectory;
        private String gitHubToken;

        public Builder gitRepo(String gitRepo) {
            this.gitRepo = gitRepo;
            return this;
        }

        public Builder workingDirectory(File workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public Builder gitHubToken(String gitHubToken) {
            this.gitHubToken = gitHubToken;
            return this;
        }

        public GitRepo build() throws Exception {
            // Clones at once, and gitHubToken becomes the clone credential's user name.
            return new GitRepo(gitRepo, workingDirectory, gitHubToken);
        }
    }

}
