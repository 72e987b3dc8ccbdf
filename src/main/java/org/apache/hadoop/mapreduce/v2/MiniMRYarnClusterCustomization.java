/*
 * Defines a contract for overriding a Configuration, then setting up services for a given number
 * of sub-clusters and tearing them down.
 */
package org.apache.hadoop.mapreduce.v2;

import org.apache.hadoop.conf.Configuration;

public interface MiniMRYarnClusterCustomization {

  static final String CUSTOMIZATION_CLASS_NAME = "mr.customization";

  public void overrideConfigFromFile(Configuration conf);

  public void setupServices(Configuration cfg, int numSubClusters);

  public void teardownServices();

}
