/*
 * Base descriptor for sync providers, with a static accessor for every registered one and a fixed
 * display name.
 */
package io.takari.jenkins.quicksync;

import com.infradna.tool.bridge_method_injector.WithBridgeMethods;

import hudson.DescriptorExtensionList;
import hudson.model.Descriptor;

import java.util.List;

import jenkins.model.Jenkins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyncProviderDescriptor extends Descriptor<SyncProvider> {
  private static final Logger LOGGER = LoggerFactory.getLogger(SyncProviderDescriptor.class);
  /**
   * Returns null rather than an empty list when no Jenkins instance exists; the annotation
   * generates a List-returning bridge so that callers compiled against that signature still link.
   */
  @WithBridgeMethods(List.class)
  public static DescriptorExtensionList<SyncProvider,SyncProviderDescriptor> all() {
    Jenkins j = Jenkins.getInstance();
    if (j == null) {
      LOGGER.error("all called with no available Jenkins instance");
      return null;
    }
    return j.getDescriptorList(SyncProvider.class);
  }
  @Override public String getDisplayName() {
    return "Sync to Broker";
  }
}
