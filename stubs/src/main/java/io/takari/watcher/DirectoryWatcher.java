// Replacement for the maker's directory watcher (not taken from a registry), on the JDK's
// WatchService: watches a whole tree, folders created later included, and reports each file
// created, modified or deleted. A listener's exception is logged and the watch goes on.
package io.takari.watcher;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryWatcher {
  private static final Logger LOGGER = Logger.getLogger(DirectoryWatcher.class.getName());
  private final DirectoryChangeListener listener;
  private final WatchService service;
  private final Map<WatchKey, Path> directories = new HashMap<>();

  private DirectoryWatcher(Path directory, DirectoryChangeListener listener) throws IOException {
    this.listener = listener;
    this.service = directory.getFileSystem().newWatchService();
    register(directory, false);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Blocks until close(), or until the listener asks to stop. */
  public void watch() throws IOException {
    while (!listener.stopWatching()) {
      WatchKey key;
      try {
        key = service.take();
      } catch (ClosedWatchServiceException | InterruptedException e) {
        return;
      }
      Path directory = directories.get(key);
      for (WatchEvent<?> event : key.pollEvents()) {
        if (event.kind() == OVERFLOW) {
          continue;
        }
        Path path = directory.resolve((Path) event.context());
        if (event.kind() == ENTRY_DELETE || !Files.isDirectory(path)) {
          report(event.kind(), path);
        } else if (event.kind() == ENTRY_CREATE) {
          try {
            register(path, true);
          } catch (IOException e) {
            LOGGER.log(Level.WARNING, "can't watch " + path, e);
          }
        }
      }
      if (!key.reset()) {
        directories.remove(key);
      }
    }
  }

  public void close() throws IOException {
    service.close();
  }

  private void report(WatchEvent.Kind<?> kind, Path path) {
    try {
      if (kind == ENTRY_CREATE) {
        listener.onCreate(path);
      } else if (kind == ENTRY_MODIFY) {
        listener.onModify(path);
      } else {
        listener.onDelete(path);
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.log(Level.WARNING, "listener failed on " + path, e);
    }
  }

  /** Watches a folder and those below it; in a new folder, the files already there are created. */
  private void register(Path directory, boolean created) throws IOException {
    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
      @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        directories.put(dir.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), dir);
        return FileVisitResult.CONTINUE;
      }

      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (created) {
          report(ENTRY_CREATE, file);
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  public static class Builder {
    private Path directory;
    private DirectoryChangeListener listener;

    public Builder directory(Path directory) {
      this.directory = directory;
      return this;
    }

    public Builder listener(DirectoryChangeListener listener) {
      this.listener = listener;
      return this;
    }

    public DirectoryWatcher build() throws IOException {
      return new DirectoryWatcher(directory, listener);
    }
  }
}
