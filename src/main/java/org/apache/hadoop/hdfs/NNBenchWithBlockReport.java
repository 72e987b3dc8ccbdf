/*
 * Runs a NameNode benchmark as a map-only MapReduce job in which each map reads files, writes
 * files, or runs a group of in-process DataNodes that send block reports for synthetic blocks.
 * main parses options into static fields and into the shared Configuration, sizes the job from
 * YARN queue capacity when no map count is given, and splits the maps into report, read and write
 * roles from a "mix_inf:<read>-<write>" ratio. It then deletes old control and output directories,
 * writes one SequenceFile control file per map naming its role, and submits the job. NNBenchMapper
 * takes its settings from test.nnbench.* keys and emits counters whose key prefixes select sum,
 * min or max in NNBenchReducer.
 */
package org.apache.hadoop.hdfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.server.common.HdfsServerConstants;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.QueueStatistics;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;

@SuppressWarnings("deprecation")
public class NNBenchWithBlockReport {
  private static final Log LOG = LogFactory.getLog(
      "org.apache.hadoop.hdfs.NNBenchWithBlockReport");

  /**
   * Role codes written into control files and parsed back into opRWBType in map; report maps carry
   * "Report_<n>" instead and leave opRWBType at 0.
   */
  private static final int READ_MAPPER_VALUE = 1;
  private static final int WRITE_MAPPER_VALUE = 2;
  
  /**
   * Subdirectories of baseDir: control holds the job input, output the job output, data the
   * benchmark files; the mapper learns the names through configuration keys set in parseInputs.
   */
  protected static String CONTROL_DIR_NAME = "control";
  protected static String OUTPUT_DIR_NAME = "output";
  protected static String DATA_DIR_NAME = "data";
  protected static final String NNBENCH_VERSION = "NameNode Benchmark (with block report) 0.0";
  
  // max number of blocks injected into a DataNode at a time
  public static final int MAX_DN_BLOCK_PARTITIONSIZE = 1000000;


  public static String operation = "none";
  public static long numberOfMaps = 0L;
  /**
   * Evaluated once at class load; -startTime replaces it with the parse time plus the given number
   * of seconds.
   */
  public static long startTime = System.currentTimeMillis() + (120 * 1000); // Default is launch time + 2 mins
  /**
   * 128 MiB, that is 134217728 bytes.
   */
  public static long blockSize = 1024 * 1024 * 128;
  public static int bytesToWrite = 0;        // Default is 0
  public static long bytesPerChecksum = 1;   // Default is 1
  public static long numberOfFiles = 1L;       // Default is 1
  public static short replicationFactorPerFile = 1; // Default is 1
  public static String baseDir = "/benchmarks/NNBenchWithBlockReport";
  public static boolean readFileAfterOpen = false;  // Default is to not read
  /**
   * Derived in validateInputs from the read-write ratio with integer division, so "1-2" gives 33
   * and 66.
   */
  public static long readPercent = 0;
  public static long writePercent = 0;
  /**
   * Every accepted operation starts with this prefix, and barrier recognises its "_inf" suffix to
   * skip waiting.
   */
  private static final String OP_MIXING_R_W_B_INFINITY = "mix_inf";
  
  /**
   * Keys that carry the block-report options from parseInputs to NNBenchMapper.map.
   */
  public static final String NUM_BLOCK = "test.nnbench.block.num";
  public static final String DN_PER_MAP = "test.nnbench.dnpermap";
  public static final String NUM_DN = "test.nnbench.dn.num";
  public static final String BLOCK_START_ID = "test.nnbench.block.startid";
  public static final String BLOCK_REPORT_REPLICA = "test.nnbench.block.report.replica";
  public static final String BLOCK_REPORT_INTERVAL = "test.nnbench.block.report.interval";
  public static final String BLOCK_POOL_ID = "test.nnbench.block.pool.id";
  

  static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss','S");

  /**
   * Shared by every static method: calcMaxMapperNumber replaces it with a JobConf wrapper,
   * parseInputs stores the test keys in it, and runTests copies it into the submitted job.
   */
  private static Configuration config = new Configuration();
  /**
   * Created and started in initYarnClient, used only by calcMaxMapperNumber, and stopped in
   * parseInputs.
   */
  private static YarnClient client = null;
  private static long numberOfThreadsPerMap = 1L; // Default is 1
  private static boolean deleteAfter = false;
  
  // for blockReport
  public static long numBlocks = 0L;
  /**
   * 2^30, that is 1073741824.
   */
  public static long startBlockID = 1024 * 1024 * 1024;
  public static int blockReplica = 3;
  public static int numDataNode = 0;
  /**
   * Copies the initial value 3 of blockReplica at class load; a later -blockReplica does not
   * change it.
   */
  public static int numDataNodePerMap = blockReplica;
  public static int reportInterval = 60;
  public static String blockPoolId = "";


  /**
   * Set in validateInputs and read by createControlFiles to decide how many control files of each
   * role to write.
   */
  private static long numberOfReportMaps = 0L;    // Calc by numberOfMaps,numDataNode,numDataNodePerMap
  private static long numberOfReadMaps = 0L;       // Calc by numberOfMaps,readPercent,numberOfReportMaps
  private static long numberOfWriteMaps = 0L;      // Calc by numberOfMaps,writePercent,numberOfReportMaps

  /**
   * Clean up the files before a test run
   * 
   * @throws IOException
   *           on error
   *           
   *           
   * clean control dir and output dir
   */
  private static void cleanupBeforeTestrun() throws IOException {
    // Only the control and output directories are removed; the data directory stays, so read maps
    // may open files left by an earlier run. The output directory must not exist when the job is
    // submitted.
    FileSystem tempFS = FileSystem.get(config);

    tempFS.delete(new Path(baseDir, CONTROL_DIR_NAME), true);
    tempFS.delete(new Path(baseDir, OUTPUT_DIR_NAME), true);
  }
  
  /**
   * An interrupt ends the pause early and is discarded.
   */
  public static void sleep(long millseconds){
    try {
      Thread.sleep(millseconds);
    } catch (InterruptedException e) {
    }
  }

  private static void createControlFiles() throws IOException {
    FileSystem tempFS = FileSystem.get(config);

    // The number of files actually written is numberOfReadMaps + numberOfWriteMaps +
    // numberOfReportMaps, which integer rounding can make smaller than numberOfMaps.
    LOG.info("Creating " + numberOfMaps + " control files");

    // Indices are contiguous by role. With 4 read, 4 write and 2 report maps, files 0 to 3 hold
    // "1", 4 to 7 hold "2", and 8 and 9 hold "Report_0" and "Report_1".
    for (int i = 0; i < numberOfReadMaps; i++) {
      writeMapperControllFile(tempFS, i, String.valueOf(READ_MAPPER_VALUE));
    }
    
    for (int i = 0; i < numberOfWriteMaps; i++) {
    	 writeMapperControllFile(tempFS, (int) (numberOfReadMaps + i), String.valueOf(WRITE_MAPPER_VALUE));
    }
    
    for(int i = 0; i < numberOfReportMaps; i++){
      // The suffix after "Report_" is the report ID that map uses to choose which DataNode numbers
      // it simulates.
      writeMapperControllFile(tempFS, (int)(numberOfWriteMaps + numberOfReadMaps + i), "Report_" + i);
    }

  }
  
  private static void writeMapperControllFile(FileSystem tempFS,int i,String value){
    // Each control file holds one record, keyed by its own name with the role as value, so each
    // file drives exactly one map call.
    String strFileName = "NNBench_Controlfile_" + i;
    Path filePath = new Path(new Path(baseDir, CONTROL_DIR_NAME), strFileName);

    SequenceFile.Writer writer = null;
    try {
      writer = SequenceFile.createWriter(tempFS, config, filePath, Text.class,
          Text.class, SequenceFile.CompressionType.NONE);
      writer.append(new Text(strFileName), new Text(value));
    } catch (IOException e) {
      // A failed write is printed and not rethrown, so createControlFiles goes on with the next
      // index.
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private static void displayVersion() {
    System.out.println(NNBENCH_VERSION);
  }

  private static void displayUsage() {
    String usage = "Usage:"
        + "yarn jar hadoop-mapreduce-client-jobclient-*-tests.jar "
        + "org.apache.hadoop.hdfs.NNBenchWithBlockReport <options>\nOptions:\n"
        + "\t-operation <Available operation is " + OP_MIXING_R_W_B_INFINITY
        + ":<read>-<write>. This option is mandatory>\n"
        + "\t-maps <number of maps. default is 1"
        + ". This is not mandatory>\n" + "\t-startTime <time to start, given"
        + " in seconds from the epoch. Make sure this is far enough into the future, "
        + "so all maps (operations) will start at the same time. default is launch "
        + "time + 2 mins. This is not mandatory>\n" + "\t-blockSize <Block size"
        + " in bytes. default is 1"
        + ". This is not mandatory>\n" + "\t-bytesToWrite <Bytes to write."
        + " default is 0"
        + ". This is not mandatory>\n" + "\t-bytesPerChecksum <Bytes per"
        + " checksum for the files. default is 1"
        + ". This is not mandatory>\n" + "\t-numberOfFiles <number of"
        + " files to create. default is 1"
        + ". This is not mandatory>\n" + "\t-replicationFactorPerFile"
        + " <Replication factor for the files. default is "
        + "1. This is not mandatory>\n"
        + "\t-baseDir <base DFS path. default is /benchmarks/NNBenchWithBlockReport"
        + ". This is not mandatory>\n" + "\t-readFileAfterOpen <true or"
        + " false. if true, it reads the file and reports the average time"
        + " to read. This is valid with the open_read operation. default is "
        + "false. This is not mandatory>\n"
        + "\t-numberOfThreadsPerMap <thread count>: thread count in each map, default is "
        + "1"
        + "\n"
        + "\t-deleteAfter: delete all the files when operation is OP_CREATE_WRITE_INFINITY and file count "
        + "for each map reaches the numberofFiles\n"
        + "\t-numReportBlocks <total number of blocks to report. This is not mandatory>\n"
        + "\t-startBlockID <start block id to report. This is not mandatory>\n"
        + "\t-blockReplica <replication count of blocks to report. Default is 3. This is not mandatory>\n"
        + "\t-reportInterval <interval of block report in second. Default is 60 This is not mandatory>\n"
        + "\t-numDataNode <total number of datanode. Default is 0. This is not mandatory>\n"
        + "\t-numDataNodePerMap <number of datanode per map. Default is 3. This is not mandatory>\n"
        + "\t-blockPoolID <block pool id of target namespace. Default is empty. This is not mandatory>\n" + "\t-help: Display the help statement\n";

    System.out.println(usage);
  }

  public static void checkArgs(final int index, final int length) {
    // Called with the index of the expected value; if the option is the last argument, usage is
    // printed and the process exits with -1.
    if (index == length) {
      displayUsage();
      System.exit(-1);
    }
  }

  private static long calcMaxMapperNumber() {
    // Wrapping in JobConf lets the MapReduce resource keys read below resolve from MapReduce
    // defaults and site files.
    config = new JobConf(config);
    /*
     * Queue name, falling back to the default queue
     */
    String queueName = config.get("mapreduce.job.queuename");
    if (null == queueName) {
      queueName = "default";
    }
    long totalAvailableMemMB = 0;
    long totalAvailableVcore = 0;
    QueueInfo queueInfo = null;
    try {
      queueInfo = client.getQueueInfo(queueName);
      QueueInfo rootQueueInfo = client.getQueueInfo("root");
      QueueStatistics root = rootQueueInfo.getQueueStatistics();
      totalAvailableMemMB = root.getAvailableMemoryMB();
      totalAvailableVcore = root.getAvailableVCores();
      // The queue's maximum capacity is multiplied directly with root totals, treating it as a
      // fraction. With 102400 MB available, 51200 allocated, 0 reserved and capacity 0.5, the cap
      // is 76800 MB, which then replaces the 102400 available.
      long maxMemMB = (long) (queueInfo.getMaximumCapacity() * (root.getAvailableMemoryMB()
          + root.getAllocatedMemoryMB() + root.getReservedMemoryMB()));
      long maxVCore = (long) (queueInfo.getMaximumCapacity() * (root.getAvailableVCores()
          + root.getAllocatedVCores() + root.getReservedVCores()));

      totalAvailableMemMB = totalAvailableMemMB > maxMemMB ? maxMemMB
          : totalAvailableMemMB;
      totalAvailableVcore = totalAvailableVcore > maxVCore ? maxVCore
          : totalAvailableVcore;

    } catch (YarnException | IOException e) {
      e.printStackTrace();
      // On any YARN or I/O error the job falls back to a single map.
      return 1;
    }

    long amMemRequire = config.getLong("yarn.app.mapreduce.am.resource.mb",
        1536L);
    long amVCoreRequire = config.getLong("yarn.app.mapreduce.am.resource.cpu-vcores",
        1L);
    long minimumMemPerMapper = config.getLong("mapreduce.map.memory.mb",
        1024L);
    long minimumVCorePerMapper = config.getLong("mapreduce.map.cpu.vcores",
        1L);

    // Continuing the example: (76800 - 1536) / 1024 = 73 maps by memory; with a vcore cap of 50,
    // (50 - 1) / 1 = 49, so 49 is returned. Too few resources give zero or a negative count, and
    // validateInputs rejects negatives.
    long mapperNumberByMem = (totalAvailableMemMB - amMemRequire)
        / minimumMemPerMapper;
    long mapperNumberByVCore = (totalAvailableVcore - amVCoreRequire)
        / minimumVCorePerMapper;

    return Math.min(mapperNumberByVCore, mapperNumberByMem);
  }

  /**
   * Options are matched in order; an unrecognised argument is skipped without error, and a
   * non-numeric value for a numeric option throws NumberFormatException.
   */
  public static void parseInputs(final String[] args) {
    // If there are no command line arguments, exit
    if (args.length == 0) {
      displayUsage();
      System.exit(-1);
    }

    // Parse command line args
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-operation")) {
        checkArgs(i + 1, args.length);
        operation = args[++i];
      } else if (args[i].equals("-maps")) {
        checkArgs(i + 1, args.length);
        numberOfMaps = Long.parseLong(args[++i]);
      } else if (args[i].equals("-startTime")) {
        checkArgs(i + 1, args.length);
        // The value is taken as seconds from now, not from the epoch, and converted to
        // milliseconds.
        startTime = System.currentTimeMillis() + (Long.parseLong(args[++i]) * 1000);
      } else if (args[i].equals("-blockSize")) {
        checkArgs(i + 1, args.length);
        blockSize = Long.parseLong(args[++i]);
      } else if (args[i].equals("-bytesToWrite")) {
        checkArgs(i + 1, args.length);
        bytesToWrite = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-bytesPerChecksum")) {
        checkArgs(i + 1, args.length);
        bytesPerChecksum = Long.parseLong(args[++i]);
      } else if (args[i].equals("-numberOfFiles")) {
        checkArgs(i + 1, args.length);
        numberOfFiles = Long.parseLong(args[++i]);
      } else if (args[i].equals("-replicationFactorPerFile")) {
        checkArgs(i + 1, args.length);
        replicationFactorPerFile = Short.parseShort(args[++i]);
      } else if (args[i].equals("-baseDir")) {
        checkArgs(i + 1, args.length);
        baseDir = args[++i];
      } else if (args[i].equals("-numberOfThreadsPerMap")) {
        checkArgs(i + 1, args.length);
        numberOfThreadsPerMap = Long.parseLong(args[++i]);
      } else if (args[i].equals("-readFileAfterOpen")) {
        checkArgs(i + 1, args.length);
        readFileAfterOpen = Boolean.parseBoolean(args[++i]);
      } else if (args[i].equals("-deleteAfter")) {
        // The only option that takes no value, so i is not advanced past a value here.
        deleteAfter = true;
      } else if (args[i].equals("-numReportBlocks")) {
        checkArgs(i + 1, args.length);
        numBlocks = Long.parseLong(args[++i]);
      } else if (args[i].equals("-startBlockID")) {
        checkArgs(i + 1, args.length);
        startBlockID = Long.parseLong(args[++i]);
      } else if (args[i].equals("-blockReplica")) {
        checkArgs(i + 1, args.length);
        blockReplica = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-reportInterval")) {
        checkArgs(i + 1, args.length);
        reportInterval = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-numDataNode")) {
        checkArgs(i + 1, args.length);
        numDataNode = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-numDataNodePerMap")) {
        checkArgs(i + 1, args.length);
        numDataNodePerMap = Integer.parseInt(args[++i]);
      } else if (args[i].equals("-blockPoolID")) {
        checkArgs(i + 1, args.length);
        blockPoolId = args[++i];
      } else if (args[i].equals("-help")) {
        displayUsage();
        System.exit(-1);
      } 
    }
    
    // The YARN client must be started before calcMaxMapperNumber uses it, and is stopped after.
    // The calculation only runs when -maps is absent or 0.
    initYarnClient();
    if (0 == numberOfMaps) {
      numberOfMaps = calcMaxMapperNumber();
    }
    client.stop();

    LOG.info("Test Inputs: ");
    LOG.info("           " +
        "Test Operation: " + operation);
    LOG.info("               Start time: " + 
        sdf.format(new Date(startTime)));
    LOG.info("           Number of maps: " + numberOfMaps);
    LOG.info("               Block Size: " + blockSize);
    LOG.info("           Bytes to write: " + bytesToWrite);
    LOG.info("       Bytes per checksum: " + bytesPerChecksum);
    LOG.info("          Number of files: " + numberOfFiles);
    LOG.info("  Number of ThreadsPerMap: " + numberOfThreadsPerMap);
    LOG.info("       Replication factor: " + replicationFactorPerFile);
    LOG.info("                 Base dir: " + baseDir);
    LOG.info("           Total DataNode: " + numDataNode);
    LOG.info("        DataNodes per map: " + numDataNodePerMap);
    LOG.info("   Total Blocks to report: " + numBlocks);
    LOG.info("Report blocks replication: " + blockReplica);
    LOG.info("    Block report interval: " + reportInterval);


    // Set user-defined parameters, so the map method can access the values
    config.set("test.nnbench.operation", operation);
    config.setLong("test.nnbench.maps", numberOfMaps);
    config.setLong("test.nnbench.starttime", startTime);
    config.setLong("test.nnbench.blocksize", blockSize);
    config.setInt("test.nnbench.bytestowrite", bytesToWrite);
    config.setLong("test.nnbench.bytesperchecksum", bytesPerChecksum);
    config.setLong("test.nnbench.numberoffiles", numberOfFiles);
    config.setInt("test.nnbench.replicationfactor", replicationFactorPerFile);
    config.setLong("test.nnbench.numberOfThreadsPerMap", numberOfThreadsPerMap);
    config.set("test.nnbench.basedir", baseDir);
    config.setBoolean("test.nnbench.readFileAfterOpen", readFileAfterOpen);
    config.setBoolean("test.nnbench.deleteAfter", deleteAfter);
    
    // Read back in NNBenchMapper.map under the same keys, with defaults used when a key is
    // missing.
    config.setLong(NUM_BLOCK, numBlocks);
    config.setInt(DN_PER_MAP, numDataNodePerMap);
    config.setInt(NUM_DN, numDataNode);
    config.setLong(BLOCK_START_ID, startBlockID);
    config.setInt(BLOCK_REPORT_REPLICA, blockReplica);
    config.setInt(BLOCK_REPORT_INTERVAL, reportInterval);
    config.set(BLOCK_POOL_ID, blockPoolId);

    // The mapper builds its data paths from these names together with test.nnbench.basedir.
    config.set("test.nnbench.datadir.name", DATA_DIR_NAME);
    config.set("test.nnbench.outputdir.name", OUTPUT_DIR_NAME);
    config.set("test.nnbench.controldir.name", CONTROL_DIR_NAME);

  }
  
  private static void initYarnClient() {
    // init must come before start, as the YARN service lifecycle requires.
    client = YarnClient.createYarnClient();
    client.init(config);
    client.start();
  }

  public static void runTests() throws IOException {
    // Set on the shared config before the JobConf below copies it, so the job sees this checksum
    // size.
    config.setLong("io.bytes.per.checksum", bytesPerChecksum);

    JobConf job = new JobConf(config, NNBenchWithBlockReport.class);

    job.setJobName("NNBenchWithBlockReport-" + operation);
    // Each control file becomes an input split, so the count of control files sets the count of
    // maps.
    FileInputFormat.setInputPaths(job, new Path(baseDir, CONTROL_DIR_NAME));
    job.setInputFormat(SequenceFileInputFormat.class);

    // Explicitly set number of max map attempts to 1.
    job.setMaxMapAttempts(1);

    // Explicitly turn off speculative execution
    job.setSpeculativeExecution(false);

    job.setMapperClass(NNBenchMapper.class);

    FileOutputFormat.setOutputPath(job, new Path(baseDir, OUTPUT_DIR_NAME));
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    // With no reducers, the mapper's collected counters go straight to the output directory.
    job.setNumReduceTasks(0); // we need it to be a map only job

    // Blocks until the job ends and throws IOException if it fails.
    JobClient.runJob(job);
  }

  /**
   * Checks must run after parseInputs and before createControlFiles, because the map split
   * computed here decides which control files are written. Each failure prints usage and exits
   * with -1.
   */
  public static void validateInputs() {
    if (!operation.startsWith(OP_MIXING_R_W_B_INFINITY)) {
      System.err.println("Error: Unknown operation: " + operation);
      displayUsage();
      System.exit(-1);
    }

    if (numberOfMaps < 0) {
      System.err.println("Error: Number of maps must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    // if the operation contains the R:W ratio
    String[] parts = operation.split(":");
    // Requires exactly the form "mix_inf:<digits>-<digits>"; parts beyond a second colon are
    // ignored.
    if (parts.length < 2 || !parts[0].equals(OP_MIXING_R_W_B_INFINITY)
        || !parts[1].matches("^\\d+-\\d+$")) {
      System.err.println("Error: Wrong Operation Format: " + operation);
      displayUsage();
      System.exit(-1);
    }
    // Get the R/W and number of report percent
    String[] rw = parts[1].split("-");
    long read = Long.parseLong(rw[0]);
    long write = Long.parseLong(rw[1]);
    
    // A "0-0" ratio leaves both percents at 0, so no read or write maps are made.
    if ((read + write) != 0) {
      readPercent = read * 100 / (read + write);
      writePercent = write * 100 / (read + write);
    }
    
    // Example: 10 maps, 5 DataNodes, 3 per map and "mix_inf:3-1" give ceil(5/3) = 2 report maps,
    // 75% and 25%, then 8 * 75 / 100 = 6 read maps and 8 * 25 / 100 = 2 write maps.
    numberOfReportMaps = (long) Math.ceil((double) numDataNode / numDataNodePerMap);
    numberOfReadMaps = (numberOfMaps - numberOfReportMaps) * readPercent / 100;
    numberOfWriteMaps = (numberOfMaps - numberOfReportMaps) * writePercent / 100;
    
    // Negative only when report maps exceed numberOfMaps and readPercent is nonzero; the next
    // comparison catches the case with no reads.
    if(numberOfReadMaps < 0){
      System.out.println("Error: Number of BlockReport Maps greater than total Maps");
      displayUsage();
      System.exit(-1);
    }
    
    if(numberOfReportMaps > numberOfMaps){
      System.out.println("Error: Not enough maps for datanode");
      displayUsage();
      System.exit(-1);
    }

    if (blockSize <= 0) {
      System.err.println("Error: Block size must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    if (bytesToWrite < 0) {
      System.err
          .println("Error: Bytes to write must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    if (bytesPerChecksum <= 0) {
      System.err
          .println("Error: Bytes per checksum must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    // -1 is the one non-positive value accepted; with it, filenumber % numberOfFiles is always 0
    // in the mapper, so every operation uses the name ending in "_0".
    if (numberOfFiles <= 0 && numberOfFiles != -1L) {
      System.err.println("Error: Number of files must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    if (replicationFactorPerFile < 0) {
      System.err
          .println("Error: Replication factor must be a positive number");
      displayUsage();
      System.exit(-1);
    }

    // The default 134217728 bytes is a multiple of the default checksum size 1.
    if (blockSize % bytesPerChecksum != 0) {
      System.err
          .println("Error: Block Size in bytes must be a multiple of "
              + "bytes per checksum: ");
      displayUsage();
      System.exit(-1);
    }
    if(numBlocks < 0){
      System.err.println("Error: Number of blocks to report must not be a negative number");
      displayUsage();
      System.exit(-1);
    }
    
    if(numDataNode < 0){
      System.err.println("Error: Number of DataNode must not be a negative number");
      displayUsage();
      System.exit(-1);
    }
    
    if(numDataNodePerMap <= 0){
      System.err.println("Error: Number of DataNode per map must be a positive number");
      displayUsage();
      System.exit(-1);
    }
    
    if(blockReplica <= 0){
      System.err.println("Error: Number of DataNode block replication must be a positive number");
      displayUsage();
      System.exit(-1);
    }
    
  }

  /**
   * Order matters: parsing fills the statics and config, validation derives the map split, cleanup
   * deletes the control directory, and only then are control files written and the job run.
   */
  public static void main(final String[] args) throws IOException {
    displayVersion();
    parseInputs(args);
    validateInputs();
    cleanupBeforeTestrun();
    createControlFiles();
    runTests();
  }

  /**
   * One instance runs per map task; fields set in map are shared by the worker threads it starts,
   * and finished counts files completed by those workers, which have no Reporter.
   */
  static class NNBenchMapper extends Configured implements
      Mapper<Text, Text, Text, Text> {
    FileSystem filesystem = null;
    private String hostName = null;

    long numberOfFiles = 1L;
    long blkSize = 1L;
    short replFactor = 1;
    int bytesToWrite = 0;
    String baseDir = null;
    String dataDirName = null;
    int numberOfThreadsPerMap = 1;
    String op = null;
    boolean readFile = false;
    /**
     * Counted across the whole map; once numOfExceptions reaches it, the retry loops make no
     * further attempts.
     */
    final int MAX_OPERATION_EXCEPTIONS = 1000;
    AtomicLong finished = new AtomicLong(0L);

    // Data to collect from the operation
    int numOfExceptions = 0;
    /**
     * Timing accumulators: AL1 holds create-and-write or open time, AL2 holds close or read time,
     * both in milliseconds.
     */
    long startTimeAL = 0L;
    long totalTimeAL1 = 0L;
    long totalTimeAL2 = 0L;
    long successfulFileOps = 0L;
    long opRWBType = 0L;
    
    // for dfs block report
    private boolean deleteAfterAllWritten;
    /**
     * Filled in map from the NUM_BLOCK, BLOCK_REPORT_REPLICA and related keys.
     */
    long numBlocks = 0;
    int blockReportReplica = 3;
    int numDataNodePerMap = blockReportReplica;
    int numDataNodeTotal = 1;
    long startBlockID = 0;
    int blockReportInterval = 0;
        
    /**
     * Stays -1 unless the control value is "Report_<n>", which sets it to n.
     */
    int reportID  = -1;
    String blockPoolID  = "";

    /**
     * Constructor
     */
    public NNBenchMapper() {
    }

    /**
     * Stores the job configuration and sets up the file system and host name.
     */

    @Override
    public void configure(JobConf conf){
      // Stored first so getConf in barrier and doBlockReportInfinityOp returns the job
      // configuration; failures are rethrown unchecked and fail the task.
      setConf(conf);

      // initialize filesystem
      try {
        filesystem = FileSystem.get(conf);
      } catch (Exception e) {
        throw new RuntimeException("Cannot get file system.", e);
      }

      try {
        hostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        throw new RuntimeException("Error getting hostname", e);
      }

    }

    @Override
    public void close() throws IOException {
      // Do nothing!!
    }

    /**
     * Wait until the configured start time before initializing the operation.
     */

    private boolean barrier() {
      // For a non-infinity operation the result is true only if the start time still lay ahead and
      // the sleep finished; a start time already passed returns false and map records a late map.
      long startTime = getConf().getLong("test.nnbench.starttime", 0L);
      long currentTime = System.currentTimeMillis();
      long sleepTime = startTime - currentTime;

      boolean retVal = false;

      // Infinity operations start without waiting
      if (op.endsWith("_inf") || op.split(":")[0].endsWith("_inf")) {
        // "mix_inf:3-1" itself does not end with "_inf", but its part before the colon does, so
        // every operation validateInputs accepts starts here without waiting.
        LOG.info("start infinity operation " + op
            + " without barrier.");
        return true;
      }

      // If the sleep time is greater than 0, then sleep and return
      if (sleepTime > 0) {
        LOG.info("Waiting in barrier for: " + sleepTime + " ms");

        try {
          Thread.sleep(sleepTime);
          retVal = true;
        } catch (Exception e) {
          retVal = false;
        }
      }

      return retVal;
    }

    /**
     * Map method that set up the output to be written to the disk.
     */

    @SuppressWarnings("unchecked")
    public void map(final Text key, final Text value,
        final OutputCollector<Text, Text> output, final Reporter reporter)
        throws IOException {
      // Settings come from the file system's configuration, where parseInputs stored them under
      // test.nnbench.* keys; the counters are reset so each call reports only its own work.
      Configuration conf = filesystem.getConf();

      numberOfFiles = conf.getLong("test.nnbench.numberoffiles", 1L);
      blkSize = conf.getLong("test.nnbench.blocksize", 1L);
      replFactor = (short) (conf.getInt("test.nnbench.replicationfactor", 1));
      bytesToWrite = conf.getInt("test.nnbench.bytestowrite", 0);
      baseDir = conf.get("test.nnbench.basedir");
      dataDirName = conf.get("test.nnbench.datadir.name");
      numberOfThreadsPerMap = conf.getInt("test.nnbench.numberOfThreadsPerMap",
          1);
      op = conf.get("test.nnbench.operation");
      readFile = conf.getBoolean("test.nnbench.readFileAfterOpen", false);

      deleteAfterAllWritten = conf.getBoolean("test.nnbench.deleteAfter", false);
      numBlocks = conf.getLong(NUM_BLOCK, 0);
      blockReportReplica = conf.getInt(BLOCK_REPORT_REPLICA, 3);
      numDataNodeTotal = conf.getInt(NUM_DN, 0);
      numDataNodePerMap = conf.getInt(DN_PER_MAP, 3);
      startBlockID = conf.getLong(BLOCK_START_ID, 0);
      blockReportInterval = conf.getInt(BLOCK_REPORT_INTERVAL, 0);
      blockPoolID  = conf.get(BLOCK_POOL_ID, "");

      // get the task id from the attempt ID
      int taskId = TaskAttemptID.forName(conf.get("mapreduce.task.attempt.id")).
          getTaskID().getId();

      long totalTimeTPmS = 0L;
      long startTimeTPmS = 0L;
      long endTimeTPms = 0L;

      numOfExceptions = 0;
      startTimeAL = 0L;
      totalTimeAL1 = 0L;
      totalTimeAL2 = 0L;
      successfulFileOps = 0L;

      //  get the operate type
      String opInfo = value.toString();
      if (!opInfo.contains("Report")) {
        opRWBType = Long.parseLong(value.toString());
      } else {
        String[] info = opInfo.split("_");
        reportID = Integer.parseInt(info[1]);
      }
      

      if (barrier()) {
        // Only read and write maps use the thread pool, and only when more than one thread is
        // asked for; report maps always run on the map thread with the Reporter.
        if (1 != numberOfThreadsPerMap && 0 != opRWBType) {
          startTimeTPmS = System.currentTimeMillis();
          ExecutorService threadPool = Executors
              .newFixedThreadPool(numberOfThreadsPerMap);
          List<Future<Void>> futures = new ArrayList<>();

          for (int i = 0; i < numberOfThreadsPerMap; i++) {
            final int finalI = i;
            futures.add(threadPool.submit(new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                // The task ID and thread index make each thread's directory and file names
                // distinct within a run, e.g. "file_4_2_" for task 4, thread 2.
                String filePrefix = "file_" + taskId + "_" + finalI + "_";
                if (op.startsWith(OP_MIXING_R_W_B_INFINITY)) {
                  if (READ_MAPPER_VALUE == opRWBType) {
                    doOpenReadInfinityOp(filePrefix, null);
                  } else if (WRITE_MAPPER_VALUE == opRWBType) {
                    doCreateWriteInfinityOp(filePrefix, null);
                  }
                }
                return null;
              }
            }));
          }

          // Polls every second, publishing the shared finished count as status, until every worker
          // future is done.
          int doneCount = 0;
          while (doneCount < futures.size()) {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            reporter.setStatus("Finish " + finished + " files");
            doneCount = 0;
            for (Future<Void> future : futures) {
              if (future.isDone()) {
                doneCount++;
              }
            }
          }
          // shutdownNow interrupts any worker still running.
          threadPool.shutdownNow();
        } else {
          // 记录开始时间
          String filePrefix = "file_" + taskId + "_";
          // Single-threaded names use "file_<taskId>_", so a read map reopens files made earlier
          // under the same task number.
          startTimeTPmS = System.currentTimeMillis();
          if (READ_MAPPER_VALUE == opRWBType) {
            doOpenReadInfinityOp(filePrefix, reporter);
          } else if (WRITE_MAPPER_VALUE == opRWBType) {
            doCreateWriteInfinityOp(filePrefix, reporter);
          } else {
            doBlockReportInfinityOp(reporter);
          }
        }
        endTimeTPms = System.currentTimeMillis();
        totalTimeTPmS = endTimeTPms - startTimeTPmS;
      } else {
        startTimeTPmS = System.currentTimeMillis();
        // Written without the role digit that the keys below carry.
        output.collect(new Text("l:latemaps"), new Text("1"));
      }

      // collect after the map end
      output.collect(new Text(opRWBType + "l:totalTimeAL1"), new Text(String
          .valueOf(totalTimeAL1)));
      // Each key starts with the role digit (1 read, 2 write, 0 report) so roles stay apart,
      // followed by "l:" for sums, "min:" or "max:", matching the prefixes NNBenchReducer tests
      // after dropping that first character.
      output.collect(new Text(opRWBType + "l:totalTimeAL2"), new Text(String
          .valueOf(totalTimeAL2)));
      output.collect(new Text(opRWBType + "l:numOfExceptions"), new Text(
          String.valueOf(numOfExceptions)));
      output.collect(new Text(opRWBType + "l:successfulFileOps"),
          new Text(String.valueOf(successfulFileOps)));
      output.collect(new Text(opRWBType + "l:totalTimeTPmS"), new Text(String
          .valueOf(totalTimeTPmS)));

      output.collect(new Text(opRWBType + "min:mapStartTimeTPmS"),
          new Text(String.valueOf(startTimeTPmS)));
      output.collect(new Text(opRWBType + "max:mapEndTimeTPmS"), new Text(String
          .valueOf(endTimeTPms)));
      output.collect(new Text(opRWBType + "max:mapEndTimeTPmS"), new Text(String
          .valueOf(endTimeTPms)));

    }

    /**
     * Writes files named "<prefix>_<n mod numberOfFiles>" under data/<prefix> with overwrite on, a
     * 512-byte buffer, and the configured replication and block size. With 3 files the names cycle
     * _0, _1, _2, _0. Nothing is written if mkdirs returns false; an IOException from mkdirs or
     * delete ends the loop and its message becomes the task status.
     */
    private void doCreateWriteInfinityOp(String name,
        Reporter reporter) {
      byte[] buffer = new byte[bytesToWrite];
      Path parent = new Path(new Path(baseDir, dataDirName), name);
      long filenumber = 0;

      try {
        if (filesystem.mkdirs(parent)) {
          while (true) {

            // 全部文件写完，是否删除文件
            if (deleteAfterAllWritten && filenumber % numberOfFiles == 0) {
              // Runs whenever filenumber is a multiple of numberOfFiles, including the very first
              // pass with 0, so each cycle starts from an empty directory.
              filesystem.delete(parent, true);
              filesystem.mkdirs(parent);
              LOG.info("All file deleted.");
            }

            // The post-increment means a status of "Finish n files" shows the count including this
            // file.
            Path filePath = new Path(parent, name + "_" + filenumber++
                % numberOfFiles);
            boolean successfulOp = false;
            // A failed create, write or close retries the same path, adding to numOfExceptions
            // each time.
            while (!successfulOp && numOfExceptions < MAX_OPERATION_EXCEPTIONS) {
              FSDataOutputStream out1 = null;
              try {
                startTimeAL = System.currentTimeMillis();
                out1 = filesystem.create(filePath, true,
                    512, replFactor, blkSize);
                out1.write(buffer);
                // AL1 covers create plus write; the close timed next is where the written data is
                // flushed.
                totalTimeAL1 += (System.currentTimeMillis() - startTimeAL);

                startTimeAL = System.currentTimeMillis();
                out1.close();
                totalTimeAL2 += (System.currentTimeMillis() - startTimeAL);
                successfulOp = true;
                successfulFileOps++;
                if (null == reporter) {
                  finished.incrementAndGet();
                } else {
                  reporter.setStatus("Finish " + filenumber + " files");
                }
              } catch (IOException e) {
                LOG.info("Exception recorded in op: Create/Write/Close", e);
                numOfExceptions++;
                IOUtils.closeStream(out1);
              }
            }
          }
        }
      } catch (IOException e) {
        if (reporter != null) {
          reporter.setStatus(e.getMessage());
        }
      }
    }

    /**
     * Cycles through "<prefix>_<n mod numberOfFiles>" under data/<prefix>, timing open into AL1
     * and, when readFileAfterOpen is set, readFully of bytesToWrite bytes into AL2. A file shorter
     * than that buffer makes readFully throw, which counts as an exception.
     */
    private void doOpenReadInfinityOp(String name, Reporter reporter) {
      byte[] buffer = new byte[bytesToWrite];
      Path parent = new Path(new Path(baseDir, dataDirName), name);
      long filenumber = 0;

      while (true) {
        Path filePath = new Path(parent, name + "_"
            + filenumber++ % numberOfFiles);
        boolean successfulOp = false;
        // A missing file does not end the retry loop: it is created, then the same path is opened
        // again on the next pass.
        while (!successfulOp && numOfExceptions < MAX_OPERATION_EXCEPTIONS) {
          FSDataInputStream input = null;
          try {
            startTimeAL = System.currentTimeMillis();
            input = filesystem.open(filePath);
            totalTimeAL1 += (System.currentTimeMillis() - startTimeAL);

            if (readFile) {
              startTimeAL = System.currentTimeMillis();
              input.readFully(buffer);
              totalTimeAL2 += (System.currentTimeMillis() - startTimeAL);
            }

            input.close();
            successfulOp = true;
            successfulFileOps++;
            if (null == reporter) {
              finished.incrementAndGet();
            } else {
              reporter.setStatus("Finish " + filenumber + " files");
            }
          } catch (FileNotFoundException e) {
            FSDataOutputStream out = null;
            try {
              out = filesystem.create(filePath, true, 512, replFactor, blkSize);
              out.write(buffer);
              out.close();
            } catch (IOException e1) {
              if (reporter != null) {
                reporter.setStatus(e1.getMessage());
              }
              // Pauses one second before the next attempt when the create itself fails.
              sleep(1000);
            }finally {
              if (null != out) {
                try {
                  out.close();
                } catch (IOException e1) {
                }
              }
            }
          } catch (IOException e) {
            LOG.info("Exception recorded in op: OpenRead " + e);
            numOfExceptions++;
            IOUtils.closeStream(input);
          }
        }
      }
    }

    @SuppressWarnings("resource")
    private void doBlockReportInfinityOp(Reporter reporter) {

      Configuration config = this.getConf();
      // These settings go onto the job configuration that the DataNodes started below are given.
      config.setBoolean("ignore.secure.ports.for.testing", true);
      config.set("dfs.data.transfer.protection", "authentication");
      config.setBoolean("dfs.block.access.token.enable", true);
      config.set("hadoop.http.filter.initializers", "");
      config.setInt("ipc.client.connect.max.retries", 1);
      // 2 TiB, that is 2199023255552 bytes, reported as each DataNode's capacity.
      long capacity = 2L * 1024 * 1024 * 1024 * 1024; // 2TB
      // Block replicas per DataNode: 3000000 blocks with replica 3 over 9 DataNodes gives 1000000.
      // Report maps exist only when numDataNode is above zero, so the divisor is nonzero here.
      long partitionSize = numBlocks * blockReportReplica / numDataNodeTotal;

      MiniDFSCluster cluster = new MiniDFSCluster() {
        @SuppressWarnings("static-access")
        protected void
            setupDatanodeAddress(Configuration conf, boolean setupHostsFile,
                boolean checkDataNodeAddrConfig) throws IOException {
          // Each DataNode binds to this host's name on free ports for data, IPC, HTTPS and HTTP; a
          // name containing "/" keeps only the part before it.
          String hostname = NetUtils.getHostname();
          if (hostname.contains("/")) {
            hostname = hostname.split("/")[0];
          }
          LOG.info("hostname: " + hostname);

          String address = hostname + ":" + NetUtils.getFreeSocketPort();
          String ipcAddress = hostname + ":" + NetUtils.getFreeSocketPort();
          String httpsAddress = hostname + ":" + NetUtils.getFreeSocketPort();
          String infoServerAddress = hostname + ":" + NetUtils.getFreeSocketPort();

          conf.set("dfs.datanode.hostname", hostname);
          conf.set("dfs.datanode.ipc.address", ipcAddress);
          conf.set("dfs.datanode.address", address);
          conf.set("dfs.datanode.https.address", httpsAddress);
          conf.set("dfs.datanode.http.address", infoServerAddress);

        }
      };

      // number of datanodes for this map
      int numDn = (reportID + 1) * numDataNodePerMap > numDataNodeTotal ? 
          numDataNodeTotal - reportID * numDataNodePerMap : numDataNodePerMap;
      // numDn is numDataNodePerMap except for the last group: with 7 DataNodes and 3 per map,
      // report IDs 0 and 1 get 3 and ID 2 gets 7 - 6 = 1.
      long[] capacities = new long[numDn];
      for (int i = 0; i < numDn; i++)
        capacities[i] = capacity;

      try {
        cluster.startDataNodes(config, numDn, true,
            HdfsServerConstants.StartupOption.REGULAR, null, null, capacities);

        Block[] blocks = null;
        long startID = 0;

        long start = Time.monotonicNow();
        // prepare blocks and inject them into the datanodes
        for (int i = 0; i < numDn; i++) {
          // The global DataNode number across all report maps, while i indexes DataNodes within
          // this map's cluster.
          int dnID = reportID * numDataNodePerMap + i;
          // Each group of blockReplica consecutive DataNodes shares a start id, so they report the
          // same ids and act as the replicas of each other. With replica 3, dnIDs 0 to 2 start at
          // startBlockID and dnIDs 3 to 5 start at startBlockID + partitionSize.
          startID = startBlockID + (dnID / blockReportReplica) * partitionSize;
          // The dataset is only set up once the DataNode's handshake with the NameNode is done.
          while (!cluster.getDataNodes().get(i).isDatanodeFullyStarted()) {
            // Polls every 100 ms.
            sleep(100);
          }
          int blockHandled = 0;
          int partSize;
          // Blocks are injected in batches of at most MAX_DN_BLOCK_PARTITIONSIZE: a partition of
          // 2500000 goes in as 1000000, 1000000 and 500000.
          for (int remaining = (int) partitionSize; remaining > 0; remaining -= partSize) {
            // max number of block per inject
            partSize = remaining > MAX_DN_BLOCK_PARTITIONSIZE
                ? MAX_DN_BLOCK_PARTITIONSIZE : remaining;
            blocks = new Block[partSize];
            for (int iB = 0; iB < blocks.length; iB++) {
              // IDs run consecutively from startID, each block with length 128 and generation
              // stamp 1000.
              blocks[iB] = new Block(startID + blockHandled++, 128, 1000);
            }
            // Uses the local index i, not dnID, to pick the DataNode in this cluster.
            cluster.injectBlocks(i, Arrays.asList(blocks), blockPoolID);
            LOG.info("injected blocks to DN " + i + " with blocks number of "
                + partSize);
            reporter.setStatus(partSize + "blocks injected for DN " + i);
          }// for DN's blocks

          reporter.setStatus("block prepare ready for DN " + i);
        }

        long end = Time.monotonicNow();
        // Integer division reports whole seconds, so 2500 ms logs 2 and anything under a second
        // logs 0.
        LOG.info("prepare blocks cost : " + (end - start) / 1000
            + " seconds");

        int reportCount = 0;
        // Repeats until an IOException is thrown; the finally block then shuts the DataNodes down.
        while (true) {
          start = Time.monotonicNow();
          cluster.triggerBlockReports();
          end = Time.monotonicNow();
          LOG.info("block report cost : " + (end - start) / 1000
              + " seconds");

          reporter.setStatus("Block report " + ++reportCount);
          // The interval is in seconds; 0 gives back-to-back reports.
          sleep(blockReportInterval * 1000);
        }
      } catch (IOException e) {
        LOG.error("",e);
        if (reporter != null) {
          reporter.setStatus(e.getMessage());
        }
      } finally {
        cluster.shutdown();
      }
    }

  }

  /**
   * Reducer class
   */
  static class NNBenchReducer extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {

    /**
     * Resolved once in the constructor, falling back to "localhost", and shown in task status.
     */
    protected String hostName;

    public NNBenchReducer() {
      LOG.info("Starting NNBenchReducer !!!");
      try {
        hostName = java.net.InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        hostName = "localhost";
      }
      LOG.info("Starting NNBenchReducer on " + hostName);
    }

    /**
     * Reduce method
     */
    @SuppressWarnings("rawtypes")
    public void reduce(final Text key, final Iterator<Text> values,
        final OutputCollector<Text, Text> output, final Reporter reporter)
        throws IOException {
      // Drops the first character, the one-digit role prefix, so "2l:successfulFileOps" is matched
      // as "l:successfulFileOps"; the output keeps the original key.
      String field = key.toString();

      field = field.substring(1, field.length());

      reporter.setStatus("starting " + field + " ::host = " + hostName);

      // sum long values
      if (field.startsWith("l:")) {
        // Sums every value for the key, e.g. 3, 4 and 5 give 12.
        long lSum = 0;
        while (values.hasNext()) {
          lSum += Long.parseLong(values.next().toString());
        }
        output.collect(key, new Text(String.valueOf(lSum)));
      }

      if (field.startsWith("min:")) {
        long minVal = -1;
        while (values.hasNext()) {
          long value = Long.parseLong(values.next().toString());

          // The first value is kept whatever it is; later zeros are skipped, so 7, 0, 3 gives 3.
          if (minVal == -1) {
            minVal = value;
          } else {
            if (value != 0 && value < minVal) {
              minVal = value;
            }
          }
        }
        output.collect(key, new Text(String.valueOf(minVal)));
      }

      if (field.startsWith("max:")) {
        long maxVal = -1;
        while (values.hasNext()) {
          long value = Long.parseLong(values.next().toString());

          // Starts from the first value and keeps the largest, so 4, 9, 2 gives 9.
          if (maxVal == -1) {
            maxVal = value;
          } else {
            if (value > maxVal) {
              maxVal = value;
            }
          }
        }
        output.collect(key, new Text(String.valueOf(maxVal)));

      }
      reporter.setStatus("finished " + field + " ::host = " + hostName);
    }
  }
}
