/*
 * Clones a configured remote git repository into the system temp area and serves it over the git
 * protocol with a JGit Daemon that also accepts pushes. start spawns a thread running run, which
 * calls cloneRemote and builds the resolver and daemon only if a directory comes back. Failures
 * are logged and end that thread without reaching the caller.
 */
package io.takari.jenkins.quicksync;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.storage.pack.PackConfig;
import org.eclipse.jgit.transport.Daemon;
import org.eclipse.jgit.transport.DaemonClient;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.resolver.FileResolver;

class RepoServer implements Runnable 
{
    int port = Daemon.DEFAULT_PORT; // 9418, the official IANA assigned git port
    /**
     * Remote URI to clone; its last path segment names the local directory.
     */
    String configRemote;
    /**
     * Sent as the username, with an empty password, when cloning.
     */
    String remoteGitToken;
    int timeout = -1; // negative leaves the daemon default, 0 means no timeout
    private final static Logger LOGGER = Logger.getLogger(RepoServer.class.getName());

    public RepoServer(String configRemote, String remoteGitToken) 
    {
	this.configRemote = configRemote;
	this.remoteGitToken = remoteGitToken;
    }

    private static String getRepoName(String repo) {
	if (repo.startsWith(Constants.DOT_GIT) && repo.endsWith(Constants.DOT_GIT)) { return null; }
	if (repo.endsWith(Constants.DOT_GIT)) { repo = repo.substring(0, repo.length() - Constants.DOT_GIT.length()); }
	int loc = repo.lastIndexOf('/');
	if (loc < 0) { return null; }
	return repo.substring(loc);
    }

    @SuppressFBWarnings(value="RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
	    justification="none")
    public File cloneRemote() {
	File localDir;
	try {
	    // createTempFile is used here to locate the platform temp directory through getParent.
	    localDir = File.createTempFile("TestGitRepository", "");
	} catch (IOException e) {
	    LOGGER.severe("Couldn't clone remote:" + e.getMessage());
	    return null;
	}
	localDir.delete(); // only its folder is used

	String repoName = getRepoName(configRemote);
	if (repoName == null) { 
	    LOGGER.severe("Remote URI looks invalid:" + configRemote + ":"); 
	    return null;
	}
	// The clone goes to a fixed path, the temp directory plus the repo name, so a directory left
	// by an earlier run is removed first.
	localDir=Paths.get(localDir.getParent(), repoName).toFile();
	if (localDir.exists()) {
	    try {
		// Deletion is depth-first: files go in visitFile and each directory in postVisitDirectory
		// once its contents are gone, since Files.delete refuses a non-empty directory.
		Files.walkFileTree(localDir.toPath(), new SimpleFileVisitor<Path>() {
		    @Override
		    	public 
		    FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
			    throws IOException {
			Files.delete(file);
			return FileVisitResult.CONTINUE;
		    }

		    @Override
		    	public 
		    FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			Files.delete(dir);
			return FileVisitResult.CONTINUE;
		    }
		});
	    } catch (IOException e1) {
		e1.printStackTrace();
		LOGGER.severe("Can't delete old repo Dir:" + localDir + ":error:" +  e1.getMessage());
		return null;
	    }
	}
	localDir.delete();
	localDir.mkdirs();
	if (!localDir.exists()) {
	    LOGGER.severe("Failed to make git repo dir:" + localDir.toString() + ":");
	    return null;
	}

	System.out.println("Cloning from " + configRemote + " to " + localDir);
	try (Git result = Git.cloneRepository()
		.setURI(configRemote)
		.setDirectory(localDir)
		.setCredentialsProvider(new UsernamePasswordCredentialsProvider(remoteGitToken, ""))
		.call()) {
	  // Note: the call() returns an opened repository already which needs to be closed to avoid file handle leaks!
	  System.out.println("Having repository: " + result.getRepository().getDirectory());
	} catch (GitAPIException e) {
		LOGGER.severe("Couldn't clone remote:" + configRemote + ":error:" + e.getMessage());
		return null;
	}
	// The parent is returned, not the clone, because FileResolver exports a base directory and
	// resolves client paths beneath it, so clients ask for the repo by its name.
	return localDir.getParentFile();
    }

    public void start() throws Exception 
    {
		LOGGER.log(Level.INFO, String.format("starting RepoServer"));
	System.out.println("Current relative path is: " + Paths.get("").toAbsolutePath());
	// Clone and daemon setup run on a new thread, so start returns to its caller at once.
	new Thread(this).start();
    }

    @Override
    public void run(){
	File directory = cloneRemote();
	if (directory == null) {
	    LOGGER.severe("Couldn't clone remote:" + configRemote + ":"); 
	    return;
	}
	final PackConfig pc = new PackConfig();
	// A PackConfig thread count of zero or less means use every available processor, and a pool is
	// set only when more than one thread results. Example: threads 0 on 8 cores gives a fixed pool
	// of 8.
	final int threads = pc.getThreads();
	final int cores = Runtime.getRuntime().availableProcessors();
	final int maxThreads = threads <= 0 ? cores : threads;
	if (1 < maxThreads) {
	    pc.setExecutor(Executors.newFixedThreadPool(maxThreads));
	}

	final FileResolver<DaemonClient> rpr = new FileResolver<>();

	LOGGER.info("Including directory:" + directory.getAbsolutePath() + ":");
	rpr.exportDirectory(directory);
	// setExportAll serves repositories without requiring the git-daemon-export-ok marker file.
	rpr.setExportAll(true);

	// pushes are not authenticated, so it listens on localhost unless the system property
	// quicksync.repoServer.host names another address
	final Daemon d = new Daemon(new InetSocketAddress(System.getProperty("quicksync.repoServer.host", "localhost"), port));
	d.setPackConfig(pc);
	d.setRepositoryResolver(rpr);
	// With the default timeout of -1 this is skipped and the daemon keeps its own setting.
	if (0 <= timeout) {
	    d.setTimeout(timeout);
	}
	// JGit creates receive-pack disabled, so this is what lets clients push to the served repo.
	d.getService("git-receive-pack").setEnabled(true);
	try {
	    // start binds the socket and returns, and connections are then accepted on the daemon's
	    // own thread, so run ends after logging the address.
	    d.start(); 
	} catch (IOException e) {
	    LOGGER.severe("Failed to start repo server:" + e.getMessage());
	    return;
	}
	LOGGER.info("repo server listening on:" + d.getAddress() + ":");
    }
}
