// Replacement for the maker's directory watcher (not taken from a registry): what a watch reports.
package io.takari.watcher;

import java.io.IOException;
import java.nio.file.Path;

public interface DirectoryChangeListener {
  void onCreate(Path path) throws IOException;

  void onModify(Path path) throws IOException;

  void onDelete(Path path) throws IOException;

  boolean stopWatching();
}
