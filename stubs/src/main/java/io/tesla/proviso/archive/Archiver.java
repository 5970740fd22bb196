// Replacement for the maker's archiver (not taken from a registry), on commons-compress: writes
// the files of folders into a gzip tar, less those whose path matches an Ant-style exclude.
package io.tesla.proviso.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.plexus.util.SelectorUtils;

public class Archiver {
  private final boolean useRoot;
  private final Iterable<String> excludes;
  private final boolean posixLongFileMode;

  private Archiver(boolean useRoot, Iterable<String> excludes, boolean posixLongFileMode) {
    this.useRoot = useRoot;
    this.excludes = excludes;
    this.posixLongFileMode = posixLongFileMode;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Entries are paths inside each folder, under the folder's own name where useRoot is set. */
  public void archive(File archive, File[] directories) throws IOException {
    // Always writes a gzip tar, whatever the archive's name, whereas the proviso archiver picks
    // its format from the file's extension.
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(archive))))) {
      if (posixLongFileMode) {
        out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      }
      for (File directory : directories) {
        Path base = useRoot ? directory.getAbsoluteFile().getParentFile().toPath() : directory.toPath();
        Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
          @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String name = base.relativize(file).toString().replace(File.separatorChar, '/');
            if (attrs.isRegularFile() && !excluded(name)) {
              out.putArchiveEntry(new TarArchiveEntry(file.toFile(), name));
              Files.copy(file, out);
              out.closeArchiveEntry();
            }
            return FileVisitResult.CONTINUE;
          }
        });
      }
    }
  }

  private boolean excluded(String name) {
    for (String pattern : excludes) {
      if (SelectorUtils.matchPath(pattern, name)) {
        return true;
      }
    }
    return false;
  }

  public static class Builder {
    private boolean useRoot = true;
    private Iterable<String> excludes = Collections.emptyList();
    private boolean posixLongFileMode;

    public Builder useRoot(boolean useRoot) {
      this.useRoot = useRoot;
      return this;
    }

    public Builder excludes(Iterable<String> excludes) {
      this.excludes = excludes;
      return this;
    }

    public Builder posixLongFileMode(boolean posixLongFileMode) {
      this.posixLongFileMode = posixLongFileMode;
      return this;
    }

    public Archiver build() {
      return new Archiver(useRoot, excludes, posixLongFileMode);
    }
  }
}
