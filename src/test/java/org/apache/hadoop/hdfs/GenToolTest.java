/*
 * Integration tests for GenTool, run against a MiniDFSCluster whose name directory the tool finds
 * through hadoop.tmp.dir. The main test builds a namespace with a snapshot, a deleted file, a
 * renamed file and an open file, and saves it. It then runs GenTool to add generated directories
 * and blocks under a new transaction id. The result is checked with the offline image viewer and
 * by restarting the NameNode on it. The other test checks the usage exit by running the tool in a
 * separate JVM.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.OfflineImageViewerPB;
import org.junit.Test;

public class GenToolTest {

  /**
   * A one-DataNode cluster that leaves safe mode with blocks missing, its name dir where GenTool
   * finds it through hadoop.tmp.dir, as a user gives it with -D.
   */
  static MiniDFSCluster startCluster(String name) throws IOException {
    // Deleting the directory first keeps an image from an earlier run from being found.
    File base = new File(System.getProperty("test.build.data", "target/test-data"), name);
    FileUtil.fullyDelete(base);
    // This is a JVM-wide system property, so GenTool and any later test in this JVM see the same
    // base directory.
    System.setProperty("hadoop.tmp.dir", base.getAbsolutePath());
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_NAMENODE_NAME_DIR_KEY, new File(base, "dfs/name").toURI().toString());
    // A threshold of zero lets the NameNode leave safe mode even though the generated blocks have
    // no replicas.
    conf.setFloat(DFSConfigKeys.DFS_NAMENODE_SAFEMODE_THRESHOLD_PCT_KEY, 0);
    // manageNameDfsDirs(false) keeps the builder from replacing the name dir configured above.
    return new MiniDFSCluster.Builder(conf).manageNameDfsDirs(false).numDataNodes(1).build();
  }

  /**
   * A saved image with a snapshot, a file deleted and one renamed after it, and a file open for
   * write goes through GenTool; the restarted NameNode loads the result.
   */
  @Test(timeout = 300000)
  public void generatedImageLoadsWithTheLoadedNamespace() throws Exception {
    MiniDFSCluster cluster = startCluster("gentool");
    File base = new File(System.getProperty("hadoop.tmp.dir"));
    try {
      DistributedFileSystem fs = cluster.getFileSystem();
      Path dir = new Path("/snapdir");
      for (String name : new String[] {"a", "b", "c"}) {
        DFSTestUtil.createFile(fs, new Path(dir, name), 10, (short) 1, 0);
      }
      fs.mkdirs(new Path("/other"));
      fs.allowSnapshot(dir);
      fs.createSnapshot(dir, "s1");
      fs.delete(new Path(dir, "b"), false);
      fs.rename(new Path(dir, "c"), new Path("/other/c"));
      FSDataOutputStream open = fs.create(new Path("/open"));
      open.write(new byte[10]);
      open.hflush();
      // saveNamespace is only accepted in safe mode; the image it saves is the one GenTool starts
      // from.
      fs.setSafeMode(SafeModeAction.SAFEMODE_ENTER);
      fs.saveNamespace();
      fs.setSafeMode(SafeModeAction.SAFEMODE_LEAVE);
      // Counts every block present before generation, including the one kept only by the snapshot
      // and the open file's block.
      long loadedBlocks = cluster.getNamesystem().getBlocksTotal();

      // Asks for 2 directories of 3 files each, with an expected total of the existing blocks plus
      // 12; the checks below find those 12 spread over the six files.
      GenTool.main(new String[] {"-numDirs", "2", "-numFilesPerDir", "3",
          "-numBlocksExpected", String.valueOf(loadedBlocks + 12), "-txid", "100000"});
      // The image name pads the -txid value to 19 digits.
      File image = new File(base, "dfs/name/current/fsimage_0000000000000100000");
      assertTrue(new File(image.getPath() + ".md5").exists());
      // Hadoop's offline image viewer reads it whole, and finds the open file under construction.
      File xml = new File(base, "image.xml");
      assertEquals(0, OfflineImageViewerPB.run(new String[] {"-i", image.getPath(), "-o",
          xml.getPath(), "-p", "XML"}));
      assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
          .matches("(?s).*<FileUnderConstructionSection><inode><id>\\d+</id><path>/open</path>.*"));

      cluster.restartNameNode();
      fs = cluster.getFileSystem();
      int generatedBlocks = 0;
      // Only the generated directories are counted; their names start with dir, unlike snapdir and
      // other.
      for (FileStatus d : fs.listStatus(new Path("/"), p -> p.getName().startsWith("dir"))) {
        FileStatus[] files = fs.listStatus(d.getPath());
        assertEquals(3, files.length);
        for (FileStatus f : files) {
          generatedBlocks += fs.getClient().getLocatedBlocks(f.getPath().toUri().getPath(), 0)
              .locatedBlockCount();
        }
      }
      assertEquals(12, generatedBlocks);
      // The NameNode's total must equal the figure passed as -numBlocksExpected.
      assertEquals(loadedBlocks + 12, cluster.getNamesystem().getBlocksTotal());
      assertTrue(fs.exists(new Path(dir, "a")));
      assertTrue(fs.exists(new Path("/other/c")));
      // b, deleted after s1, and c, renamed away after it, must still resolve inside the snapshot,
      // which needs the diff section to have been written and read back.
      assertTrue(fs.exists(new Path("/snapdir/.snapshot/s1/b")));
      assertTrue(fs.exists(new Path("/snapdir/.snapshot/s1/c")));
      // The open file must still be under construction after the reload.
      assertTrue(fs.getClient().getLocatedBlocks("/open", 0).isUnderConstruction());
    } finally {
      cluster.shutdown();
    }
  }

  @Test
  public void missingMandatoryOptionsPrintUsage() throws Exception {
    // Both no arguments and -numBlocksExpected alone must fail; a separate JVM is used because the
    // usage path exits the process.
    for (String[] args : new String[][] {{}, {"-numBlocksExpected", "12"}}) {
      MainProcess run = new MainProcess(GenTool.class, args);
      assertNotEquals(0, run.exitCode);
      assertTrue(run.output, run.output.contains("GenTool <options>"));
    }
  }
}
