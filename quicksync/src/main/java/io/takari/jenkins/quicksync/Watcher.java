/*
 * Mirrors a watched directory into a git repository. start hands the real path, the repository, an
 * optional remote and the exclude patterns to a Runner on a new thread, which calls _watch to
 * build a DirectoryWatcher and block in it. Each create or modify event commits the file's
 * contents under its path relative to the watched root, each delete commits the removal, and a
 * push follows when a remote is given. stop closes the watcher that _watch stored in the shared
 * field.
 */
package io.takari.jenkins.quicksync;

import io.takari.watcher.DirectoryChangeListener;
import io.takari.watcher.DirectoryWatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.plexus.util.SelectorUtils;

public class Watcher {
	private static final Logger LOGGER = Logger.getLogger(Watcher.class.getName());
	private Runner runner;
	
	private DirectoryWatcher watcher = null;
	
	public Watcher() {
	}

	/**
	 * @param name
	 * @return true if we should exclude it 
	 */
  public static boolean excluded(List<String> excludes, String name) {
    if (excludes == null) {
      return false;
    }
    if (excludes.isEmpty()) {
      return false;
    }
    
    // Patterns are tried in list order with SelectorUtils.match and the first hit wins. Callers
    // pass the absolute path, so a pattern like "*.tmp" must allow for the leading directories.
    for (String x: excludes) {
      if (SelectorUtils.match(x, name)) {
        LOGGER.log(Level.INFO, String.format("identified excluded file:%s:", name));
        return true;
      }
    }
    return false;
  }

	public static void pushToRemote(GitRepo localRepo, RemoteGit remoteGit) throws Exception {
		// With a null remote nothing is pushed and commits stay local.
		if(remoteGit != null){
			LOGGER.log(Level.INFO, String.format("pushing to remote:uri:%s:", remoteGit.uri));
      localRepo.pushToRemote(remoteGit.uri, remoteGit.token);
    }
  }
	
  public Watcher start(final Path watchDir, final GitRepo localRepo, RemoteGit remoteGit, List<String> excludes) throws Exception {
    LOGGER.log(Level.INFO, String.format("starting sync on watchDir:%s:localRepo:%s:", watchDir.toString(), localRepo.getGitDirectory().toString()));
    // toRealPath resolves links and throws if the directory is missing. This method returns at
    // once while the watch runs on the new thread.
    runner = new Runner(this, watchDir.toRealPath(), localRepo, remoteGit, excludes);
		new Thread(runner).start();
		return this;
	}
	
	public void stop() throws Exception {
		// The watcher field is set only once the runner thread reaches _watch, so a stop issued
		// before that closes nothing.
		if(runner != null 
			&& 
				runner.owner != null 
			&& 	
				runner.owner.watcher != null
		) {
			LOGGER.log(Level.INFO, "watch stopping ...");
			runner.owner.watcher.close();
		}
	}
	
	private void _watch(
			final Path pathToWatch, 
			final GitRepo localRepo,
			final RemoteGit remoteGit,
			final List<String> excludes) throws Exception {
		watcher = DirectoryWatcher.builder()
			.directory(pathToWatch)
			.listener(new DirectoryChangeListener() {
				@Override
				public void onCreate(Path path) throws IOException {
					LOGGER.log(Level.INFO, new StringBuilder().append("onCreate:path:").append(path).toString());
					if(excluded(excludes, path.toString())){
						return;
					}
	        try(FileInputStream is = new FileInputStream(path.toFile());){
	          // For a watch root /w, an event at /w/a/b.txt is committed as "a/b.txt".
	          localRepo.writeAndCommitFile(pathToWatch.relativize(path).toString(), is, "quick-sync autocommit");
	          pushToRemote(localRepo, remoteGit);
	        } catch(Exception ex){
	          // Only the failure's message is carried over and the cause is not attached.
	          throw new IOException(ex.getMessage());
	        }
				}
				
				@Override
				public void onModify(Path path) throws IOException {
					LOGGER.log(Level.INFO, String.format("onModify:%s:", path.toString()));
					// A modification recommits the whole current file, exactly as a creation does.
					onCreate(path);
				}
				
				@Override
				public void onDelete(Path path) throws IOException {
					LOGGER.log(Level.INFO, String.format("onDelete:%s:", path.toString()));
					if(excluded(excludes, path.toString())){
						return;
					}
				  Path relName = pathToWatch.relativize(path);
          LOGGER.log(Level.INFO, String.format("onDelete:%s:", relName.toString()));
				  try {
	          localRepo.deleteAndCommitFile(relName.toFile(), "quick-sync autocommit");
	          pushToRemote(localRepo, remoteGit);
	        } catch (Exception ex) {
	          throw new IOException(ex.getMessage());
	        }
				}
				
				@Override
				public boolean stopWatching() {
					// Returning false keeps the watch going until stop closes it.
					return false;
				}	
			})
			.build();
		LOGGER.log(Level.INFO, String.format("calling watch..." + watcher));
		// Watch is synchronous
		watcher.watch();
	}

	static class Runner implements Runnable {
		private Watcher owner;
		private Path watchDir;
		private GitRepo localRepo;
		private RemoteGit remoteGit;
		private List<String> excludes;

		public Runner(Watcher owner, Path watchDir, GitRepo localRepo, RemoteGit remoteGit, List<String> excludes) {
			this.owner = owner;
			this.watchDir = watchDir;
			this.localRepo = localRepo;
			this.remoteGit = remoteGit;
			this.excludes = excludes;
		}
			
		@Override
		public void run() {
			LOGGER.log(Level.INFO, "watch starting ...");
			try {
				owner._watch(watchDir, localRepo, remoteGit, excludes);
			} catch (Exception e) {
				// A failure prints its stack trace and ends the thread, and the watch is not
				// restarted.
				e.printStackTrace();
			}
		}
	}
}
