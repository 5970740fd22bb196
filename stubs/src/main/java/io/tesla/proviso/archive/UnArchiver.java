// Replacement for the maker's archiver (not taken from a registry), on commons-compress: unpacks
// a gzip tar into a folder.
package io.tesla.proviso.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class UnArchiver {
  public static Builder builder() {
    return new Builder();
  }

  public void unarchive(File archive, File directory) throws IOException {
    // Every archive is read as a gzip tar, whatever its file name or extension, so other archive
    // formats fail here.
    try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
      for (TarArchiveEntry entry; (entry = in.getNextEntry()) != null;) {
        File target = new File(directory, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  public static class Builder {
    public UnArchiver build() {
      return new UnArchiver();
    }
  }
}
