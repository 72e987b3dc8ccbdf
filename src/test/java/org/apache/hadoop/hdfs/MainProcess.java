/*
 * Starts a child JVM with the current java binary and class path, merging its stderr into stdout.
 * All output is collected before waiting for the exit code, so the child cannot stall on a full
 * pipe.
 */
package org.apache.hadoop.hdfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a JVM of its own, as a user would, for the paths that end in System.exit. */
class MainProcess {
  final int exitCode;
  final String output;

  MainProcess(Class<?> mainClass, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    // add.opens holds space-separated JVM options; when it is unset, the split yields one empty
    // string, which removeIf drops below.
    cmd.addAll(Arrays.asList(System.getProperty("add.opens", "").split(" ")));
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass.getName()));
    cmd.addAll(Arrays.asList(args));
    cmd.removeIf(String::isEmpty);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream()) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    // Reached only after the output stream has hit end of file.
    exitCode = p.waitFor();
    output = out.toString("UTF-8");
  }
}
