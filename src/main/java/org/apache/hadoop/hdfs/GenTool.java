/*
 * Builds a synthetic namenode fsimage from command-line parameters. parseInputs fills the static
 * fields, validateInputs then rejects any non-positive value, and any bad input prints usage and
 * exits with -1. main passes the counts, name lengths and the configured inode partition size to
 * an ImageGeneratorV2. The generator then writes the image into the current directory of the first
 * configured storage directory.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.namenode.ImageGeneratorV2;
import org.apache.hadoop.hdfs.server.namenode.NNStorage;

public class GenTool {

  private final static Log LOG = LogFactory.getLog(GenTool.class);
  private static int numDirs = 1;
  private static int numFilesPerDir = 1;
  /**
   * numBlocksExpected and txid default to 0, which validateInputs rejects, so a run must always
   * supply both flags.
   */
  private static long numBlocksExpected = 0;
  private static long txid = 0;
  private static int fileNameLength = 13;
  private static int dirNameLength = 13;

  public static void main(String[] args) throws IOException {
    parseInputs(args);

    validateInputs();

    Configuration conf = new HdfsConfiguration();
    conf.reloadConfiguration();
    ImageGeneratorV2 imgg = new ImageGeneratorV2(conf, numDirs, numFilesPerDir, numBlocksExpected, txid);
    imgg.setDirNameLength(dirNameLength);
    imgg.setFileNameLength(fileNameLength);

    // The partition size falls back to 1048576 when the configuration key is unset.
    int partitionFullSize =
        conf.getInt("dfs.image.loader.inode.partition", 1048576);
    imgg.setPartitionFullSize(partitionFullSize);


    /** getting the location of fsimage from the configured storage directories **/
    Collection<URI> imageDirs = FSNamesystem.getNamespaceDirs(conf);
    Collection<URI> editDirs = FSNamesystem.getNamespaceEditsDirs(conf);
    NNStorage storage = new NNStorage(conf, imageDirs, editDirs);

    LOG.info("fsimage location:" + storage.getStorageDir(0));
    // Only storage directory 0 is written; other configured image directories get nothing from
    // this run.
    String imagePath = storage.getStorageDir(0).getCurrentDir().getAbsolutePath();

    long startID = imgg.getOriginLastBlockID();
    long numBlocksToGen = imgg.getNumBlocksToGen();
    LOG.info("Target Block pool is " + imgg.getBlockPoolID());
    // New block IDs continue after the generator's last existing ID, so a last ID of 1000 yields
    // 1001 as the first generated one.
    LOG.info("Will generate block id from " + (startID + 1));

    LOG.info("Actual number of blocks generated is " + numBlocksToGen);

    imgg.build(imagePath);
  }

  private static void parseInputs(String[] args) {
    if (args.length == 0) {
      displayUsage();
      System.exit(-1);
    }

    // Unrecognised arguments are skipped silently, and a repeated flag overwrites the earlier
    // value. A non-numeric value makes parseInt or parseLong throw NumberFormatException, which
    // this loop does not catch.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-numDirs")) {
        checkArgs(i + 1, args.length);
        // The pre-increment consumes the value, so the loop does not test it as a flag.
        numDirs = Integer.parseInt(args[++i]);
        continue;
      }

      if (args[i].equals("-numFilesPerDir")) {
        checkArgs(i + 1, args.length);
        numFilesPerDir = Integer.parseInt(args[++i]);
        continue;
      }

      if (args[i].equals("-numBlocksExpected")) {
        checkArgs(i + 1, args.length);
        numBlocksExpected = Long.parseLong(args[++i]);
        continue;
      }

      if (args[i].equals("-txid")) {
        checkArgs(i + 1, args.length);
        txid = Long.parseLong(args[++i]);
        continue;
      }

      if (args[i].equals("-fileNameLength")) {
        checkArgs(i + 1, args.length);
        fileNameLength = Integer.parseInt(args[++i]);
        continue;
      }

      if (args[i].equals("-dirNameLength")) {
        checkArgs(i + 1, args.length);
        dirNameLength = Integer.parseInt(args[++i]);
        continue;
      }
    }
  }

  /**
   * index is the position where the flag's value should be, so equality with length means the flag
   * was the last argument and had no value.
   */
  private static void checkArgs(int index, int length) {
    if(index == length) {
      displayUsage();
      System.exit(-1);
    }
  }

  /**
   * Every field is checked before acting, so one usage message covers any number of bad values.
   */
  private static void validateInputs() {
    boolean valid = true;

    if(numDirs <= 0)
      valid = false;

    if(numFilesPerDir <= 0)
      valid = false;

    if(numBlocksExpected <= 0)
      valid = false;

    if(txid <= 0)
      valid = false;

    if(fileNameLength <= 0)
      valid = false;

    if(dirNameLength <= 0)
      valid = false;

    if(!valid) {
      displayUsage();
      System.exit(-1);
    }
  }

  private static void displayUsage() {
    String usage =
        "GenTool <options>\n"+
        "Options:\n" +
        "\t-numDirs <number of directories to generate>. Default is 1. This is not mandatory\n" +
        "\t-numFilesPerDir <number of files inside each directory>. Default is 1. This is not mandatory\n" +
        "\t-numBlocksExpected <number of final blocks expected>. This is mandatory\n" +
        "\t-txid <last transaction id of image>. This is mandatory\n" +
        "\t-fileNameLength <length of file name>. Default is 13. This is not mandatory\n" +
        "\t-dirNameLength <length of directory name>. Default is 13. This is not mandatory\n"
        ;

    System.out.println(usage);
  }
}
