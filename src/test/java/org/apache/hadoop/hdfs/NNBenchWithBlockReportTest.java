/*
 * Tests for NNBenchWithBlockReport. One test runs it as a MapReduce job on a MiniMRYarnCluster
 * against a GenTool image and polls until the generated blocks gain live replicas, then kills the
 * job through YARN. The others set its static option fields directly to check the map split, or
 * run it in a separate JVM to check error messages and usage. Private static fields are reached by
 * reflection through field().
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.junit.Test;

public class NNBenchWithBlockReportTest {

  /**
   * Returns a private static field of the benchmark made accessible; callers pass null as the
   * instance.
   */
  private static Field field(String name) throws Exception {
    Field f = NNBenchWithBlockReport.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Generated blocks of a GenTool image are missing until the report map's DataNode reports them. */
  @Test(timeout = 600000)
  public void reportMapMakesGeneratedBlocksLive() throws Exception {
    MiniDFSCluster cluster = GenToolTest.startCluster("nnbench");
    MiniMRYarnCluster mr = new MiniMRYarnCluster("nnbench", 1);
    try {
      DistributedFileSystem fs = cluster.getFileSystem();
      fs.setSafeMode(SafeModeAction.SAFEMODE_ENTER);
      fs.saveNamespace();
      fs.setSafeMode(SafeModeAction.SAFEMODE_LEAVE);
      // The next block id after those the cluster has already allocated. It is passed as
      // -startBlockID so that the report covers the six blocks GenTool adds from here, as the
      // live-replica check below expects.
      long firstId = cluster.getNamesystem().getBlockIdManager().getLastAllocatedBlockId() + 1;
      GenTool.main(new String[] {"-numDirs", "1", "-numFilesPerDir", "2",
          "-numBlocksExpected", "6", "-txid", "100000"});
      cluster.restartNameNode();
      // Right after the restart, the generated blocks have no locations.
      assertEquals(0, liveReplicasOfGeneratedBlocks(cluster.getFileSystem()));

      Configuration mrConf = new Configuration(cluster.getConfiguration(0));
      String opens = System.getProperty("add.opens", "");
      // The same JVM options reach both the map tasks and the application master.
      mrConf.set("mapreduce.map.java.opts", opens);
      mrConf.set("yarn.app.mapreduce.am.command-opts", opens);
      mr.init(mrConf);
      mr.start();
      // The benchmark reads its job configuration from this static field, so it must point at the
      // mini YARN cluster before main runs.
      field("config").set(null, new JobConf(mr.getConfig()));
      // main runs in its own thread because it returns only when the job ends, and the test has to
      // poll and then kill the job.
      Thread job = new Thread(() -> {
        try {
          // One DataNode at one per map makes the single map a report map, reporting six blocks
          // from firstId with -reportInterval 2.
          NNBenchWithBlockReport.main(new String[] {"-operation", "mix_inf:0-0", "-maps", "1",
              "-numDataNode", "1", "-numDataNodePerMap", "1", "-blockReplica", "1",
              "-numReportBlocks", "6", "-startBlockID", String.valueOf(firstId),
              "-blockPoolID", cluster.getNamesystem().getBlockPoolId(), "-reportInterval", "2"});
        } catch (Exception e) {
          // The job fails once it is killed below.
        }
      });
      job.start();
      // Polls once a second, for up to 180 tries, until all six replicas appear.
      for (int i = 0; i < 180 && liveReplicasOfGeneratedBlocks(cluster.getFileSystem()) < 6; i++) {
        Thread.sleep(1000);
      }
      assertEquals(6, liveReplicasOfGeneratedBlocks(cluster.getFileSystem()));

      YarnClient yarn = YarnClient.createYarnClient();
      yarn.init(mr.getConfig());
      yarn.start();
      // Killing every application ends the job, which lets main return so the thread can be
      // joined.
      for (ApplicationReport app : yarn.getApplications()) {
        yarn.killApplication(app.getApplicationId());
      }
      yarn.stop();
      job.join();
    } finally {
      mr.stop();
      cluster.shutdown();
    }
  }

  private static int liveReplicasOfGeneratedBlocks(DistributedFileSystem fs) throws Exception {
    int replicas = 0;
    // Sums the reported locations across all blocks of the files in the generated directory; each
    // live replica adds one.
    for (FileStatus f : fs.listStatus(new Path("/dir0000000000000"))) {
      for (LocatedBlock b : fs.getClient()
          .getLocatedBlocks(f.getPath().toUri().getPath(), 0).getLocatedBlocks()) {
        replicas += b.getLocations().length;
      }
    }
    return replicas;
  }

  /** Report maps come first; the remaining maps are split by the read-write percentages. */
  @Test
  public void mapsAreSplitIntoReportReadAndWriteMaps() throws Exception {
    // These static fields keep their values for any later test in the same JVM.
    NNBenchWithBlockReport.operation = "mix_inf:1-3";
    NNBenchWithBlockReport.numberOfMaps = 24;
    NNBenchWithBlockReport.numDataNode = 10;
    NNBenchWithBlockReport.numDataNodePerMap = 3;
    NNBenchWithBlockReport.validateInputs();
    // Ten DataNodes at three per map need four report maps, rounding up; the 20 maps left are
    // split 1 to 3 into 5 read maps and 15 write maps.
    assertEquals(4L, field("numberOfReportMaps").get(null));
    assertEquals(5L, field("numberOfReadMaps").get(null));
    assertEquals(15L, field("numberOfWriteMaps").get(null));
  }

  @Test
  public void invalidInputsPrintTheErrorAndUsage() throws Exception {
    // Each case holds the expected error text followed by the arguments. The last case needs two
    // report maps for four DataNodes at two per map, but it is given only one map.
    String[][] cases = {
        {"Wrong Operation Format", "-operation", "mix_inf:x", "-maps", "2"},
        {"Number of blocks to report must not be a negative number",
            "-operation", "mix_inf:1-1", "-maps", "2", "-numReportBlocks", "-1"},
        {"Not enough maps for datanode",
            "-operation", "mix_inf:1-1", "-maps", "1", "-numDataNode", "4", "-numDataNodePerMap", "2"}};
    for (String[] c : cases) {
      String[] args = new String[c.length - 1];
      System.arraycopy(c, 1, args, 0, args.length);
      MainProcess run = new MainProcess(NNBenchWithBlockReport.class, args);
      assertNotEquals(0, run.exitCode);
      assertTrue(run.output, run.output.contains("Error: " + c[0]));
      assertTrue(run.output, run.output.contains("Usage:"));
    }
  }
}
