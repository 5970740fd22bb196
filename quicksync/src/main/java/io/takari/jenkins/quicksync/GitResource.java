/*
 * Moves files between a local directory tree and a remote git repository, each time through a
 * temporary clone that is deleted afterwards. A push clones the remote and walks the local tree
 * depth first. Each regular file that is not a symlink, not under a .git directory and not
 * excluded is copied into the clone at the same relative path and committed on its own, and the
 * clone is then pushed back. A pull clones the remote and copies its files, minus .git, over the
 * local tree. The form data supplies the repository URL under gitrepo and the token under
 * credentials.
 */
package io.takari.jenkins.quicksync;

import com.google.common.io.ByteStreams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.codehaus.plexus.util.FileUtils;

public class GitResource {

    private static Logger LOGGER = Logger.getLogger(GitResource.class.getName());

    private static class GitExcluder implements PathMatcher {
        /**
         * Matches the whole path string, so /var/jenkins/.git/config matches and is excluded while
         * /var/jenkins/.git itself does not; find rejects directories anyway.
         */
        private static final String pattern = ".*\\.git/.*";
        private static Pattern p;

        public GitExcluder() {
            p = Pattern.compile(pattern);
        }

        @Override
        public boolean matches(Path path) {
            // find passes an absolute path, so the pattern sees the full location.
            String name = path.toString();

            Matcher m = p.matcher(name);
            if (m.matches()) {
                return false; //we exclude, they didnt match
            }

            // A path that passes the .git check is still rejected when Watcher.excluded flags it
            // against QuickSync.excludeList.
            if (Watcher.excluded(QuickSync.excludeList, name)) {
                return false; //the name was excluded, so no match
            }

            return true;
        }
    }

    static void doPush(Path root, JSONObject formData) throws IOException, Exception {

        // A new temp directory is created per call and removed when the push ends.
        File tmpDir = Files.createTempDirectory("quick-sync").toFile();
        try {
            // The clone goes into tmpDir, and the same token is used for both clone and push.
            _doPush(tmpDir, root, formData, formData.getString("credentials"));
        } finally {
            // Runs even when the clone, commits or push fail, so the clone never outlives the
            // call.
            FileUtils.deleteDirectory(tmpDir);
        }
    }

    static void _doPush(File tmpDir, Path root, JSONObject formData, String token) throws Exception {

        // Constructing the GitRepo performs the clone, so the log line after it reports a finished
        // step.
        GitRepo gitClient = new GitRepo(formData.getString("gitrepo"), tmpDir, token);
        LOGGER.log(Level.INFO, String.format("Cloning remote gitrepo:%s:", formData.getString("gitrepo")));
        GitFileHandler.processList(root, gitClient);
        LOGGER.log(Level.INFO, String.format("Updated local copy and pushing back to gitrepo:%s:", formData.getString("gitrepo")));
        // Not reached when a file failed to commit: the walk rethrows, so nothing is pushed.
        gitClient.pushToRemote(formData.getString("gitrepo"), token);

        LOGGER.log(Level.INFO, String.format("Configs pushed back to gitrepo:%s:", formData.getString("gitrepo")));

    }

    private static class GitFileHandler {

        private static void processList(Path root, GitRepo gr) throws Exception {
            // A root that is not a directory throws before any commit, and the exception stops the
            // push.
            if (new File(root.toString()).isDirectory()) {
                LOGGER.log(Level.INFO, "processing directory ");

                GitFinder finder = new GitFinder(root, gr);
                Files.walkFileTree(root, finder);// depth first traversal of the directory

                // Reached only when the walk returns normally.
                finder.done();
            } else {
                throw new Exception("got a non directory");
            }
        }
    }

    /**
     * walks the directory tree and commits each regular, non-excluded file to the git repo
     */
    private static class GitFinder extends SimpleFileVisitor<Path> {
        private final PathMatcher matcher;
        private final GitRepo gr;
        /**
         * Counts files sent to the clone, logged by done.
         */
        private int numMatches = 0;
        private final Path root;

        GitFinder(Path root, GitRepo gr) {
            this.gr = gr;
            this.root = root;
            this.matcher = new GitExcluder();
        }

        @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "none")
        void find(Path file) throws Exception {
            // called from visitFile and preVisitDirectory
            Path name = file.getFileName();

            // Directories reach find from preVisitDirectory but fail the directory test, so only
            // files and links get further. getFileName is null only for a filesystem root.
            if (name != null && matcher.matches(file.toAbsolutePath()) && !Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                // A link to a directory passes the directory test above because links are not
                // followed, so it is rejected here.
                if (!Files.isSymbolicLink(file)) {// skip symlinks
                    numMatches++;

                    // copy the file to a local location for committing
                    LOGGER.log(Level.INFO, new StringBuilder("making local copy of ").append(file.toString()).toString());

                    // With root /var/jenkins and file /var/jenkins/jobs/a/config.xml this gives
                    // jobs/a/config.xml, the same relative path inside the clone.
                    String relativeName = root.relativize(file).toString();

                    Path parent = Paths.get(file.toString()).normalize().getParent();

                    if (parent == null) {
                        throw new IOException(new StringBuilder("no parent found for path:").append(file.toString()).toString());
                    } else {
                        parent.toFile().mkdirs();
                    }

                    LOGGER.log(Level.INFO, new StringBuilder("committing from directory local copy of ").append(file.toString()).toString());

                    try (FileInputStream fileStream = new FileInputStream(file.toFile())) {
                        // One commit per file, all with the same message; the try block closes the
                        // stream that writeAndCommitFile leaves open.
                        gr.writeAndCommitFile(relativeName, fileStream, "quick-sync commit");
                    }

                }
            }
        }

        void done() {
            LOGGER.log(Level.FINE, new StringBuilder("Committed file count: ").append(numMatches).toString());
        }

        // Invoke the pattern matching
        // method on each file.
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            try {
                find(file);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.log(Level.WARNING, new StringBuilder("Threw in find:").append(file.toString()).append(":attrs:").append(attrs.toString()).append(":").toString());
                // Rethrown, so the walk and the push end with the error.
                throw new IOException(e);
            }
            return FileVisitResult.CONTINUE;
        }

        // Invoke the pattern matching
        // method on each directory.
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            try {
                find(dir);
            } catch (Exception e) {
                e.printStackTrace();
                // An error here ends the walk without an exception, so processList returns
                // normally and the push still runs.
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // An unreadable entry is logged and skipped, and the walk goes on.
            LOGGER.log(Level.WARNING, exc.getMessage());
            return FileVisitResult.CONTINUE;
        }
    }

    static void doPull(Path root, JSONObject formData) throws Exception {

        File tmpDir = Files.createTempDirectory("quick-sync").toFile();
        try {
            _doPull(tmpDir, root, formData);
        } finally {
            FileUtils.deleteDirectory(tmpDir);
        }
    }

    static void _doPull(File tmpDir, Path root, JSONObject formData) throws Exception {

        LOGGER.log(Level.INFO, String.format("Cloning remote gitrepo:%s:to temp location:%s:", formData.getString("gitrepo"), tmpDir.getName()));

        // The GitRepo is built only for its clone into tmpDir.
        new GitRepo(formData.getString("gitrepo"), tmpDir, formData.getString("credentials"));
        LOGGER.log(Level.INFO, String.format("Copying clone to jenkins root:gitrepo:%s:temp location:%s:", formData.getString("gitrepo"), tmpDir.getName()));
        // Files in root that the clone lacks are left in place; files it has are overwritten.
        copyDirectory(tmpDir, root.toFile());

    }

    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "none")
    static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // Any source path ending in .git, such as <tmp>/.git, is skipped with everything below it,
        // so the clone's metadata never reaches the target.
        if (sourceLocation.toString().endsWith(".git")) {

            return;// early exit
        }
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir suffices because the recursion creates each parent before its children.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            // list returns null when the directory can't be read, and that subtree is skipped.
            if (children == null) {
                LOGGER.severe(String.format("tried to copy a file with copyDir"));
                return;
            }
            for (String child : children) {
                copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        } else {

            // FileOutputStream truncates an existing target before the copy.
            try (InputStream in = new FileInputStream(sourceLocation); OutputStream out = new FileOutputStream(targetLocation)) {

                ByteStreams.copy(in, out);
            }
        }
    }

}
