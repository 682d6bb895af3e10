/*
 * Resolves CAP file names against a root directory kept in a static field. With no root (null or
 * empty), the name is returned unchanged. Otherwise the root must be a directory and the joined
 * file readable; the result is its canonical path, and any failure raises IllegalStateException.
 */
package com.melnerio.offcard.gp.util;

import java.io.File;
import java.io.IOException;

public class CapFilePathBuilder
{
  /**
   * Static, so setRootPath changes the resolution for every later createFullPath call.
   */
  private static String rootPath = null;

  public static String getRootPath()
  {
    return rootPath;
  }

  public static void setRootPath(String rootPath)
  {
    CapFilePathBuilder.rootPath = rootPath;
  }

  //use this before accessing filename
  public static String createFullPath(String filename)
  {
    String s = filename;
    if (rootPath != null &&
        rootPath.length() > 0)
    {
      File tmp = null;
      try
      {
        tmp = new File(rootPath);
        if (!tmp.isDirectory())
        {
          throw new IllegalStateException("Rootpath does not exist: " +
                                          rootPath);
        }
        tmp = new File(tmp, filename);
        s = tmp.getCanonicalPath();
        if (!tmp.canRead())
        {
          throw new IllegalStateException("CAP file not readable: " + s);
        }
      }
      catch (IOException ex)
      {
        throw new IllegalStateException("rootPath=" + rootPath +
                                        "  filename=" + filename,
                                        ex);
      }
    }
    return s;
  }
}
