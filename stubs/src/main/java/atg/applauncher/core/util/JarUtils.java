/*
 * Stand-in for the ATG platform class atg.applauncher.core.util.JarUtils.
 */
package atg.applauncher.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copying.
 */

public class JarUtils {

  /**
   * Copies a file; an existing target is replaced only if pOverwrite, and the
   * modification time kept only if pKeepTime.
   */
  public static void copy(File pSource, File pTarget, boolean pOverwrite, boolean pKeepTime)
    throws IOException
  {
    if (pTarget.exists() && !pOverwrite)
      return;
    if (pKeepTime)
      Files.copy(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.COPY_ATTRIBUTES);
    else
      Files.copy(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Copies the contents of a directory into another, which is created.
   */
  public static void copyDirContents(File pSource, File pTarget, boolean pOverwrite, boolean pKeepTime)
    throws IOException
  {
    pTarget.mkdirs();
    for (File file : pSource.listFiles()) {
      File target = new File(pTarget, file.getName());
      if (file.isDirectory())
        copyDirContents(file, target, pOverwrite, pKeepTime);
      else
        copy(file, target, pOverwrite, pKeepTime);
    }
  }
}
