/*
 * Registers a Jenkins extension whose descriptor exposes web-callable actions that push and pull
 * the configuration via git, push it as an artifact, run a repo server and toggle streaming sync.
 * Most actions resolve the selected credential id to its secret text through tokenFor, pack the
 * inputs and delegate to QuickSync, returning its FormValidation. A single static Watcher is
 * shared so that the start and stop actions act on the same sync.
 */
package io.takari.jenkins.quicksync;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.Extension;
import hudson.ExtensionPoint;
import hudson.model.AbstractDescribableImpl;
import hudson.security.ACL;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.util.Collections;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProvider extends AbstractDescribableImpl<SyncProvider> implements ExtensionPoint {

  public final static String GITHUB_URL = "https://api.github.com";
  private final static Logger LOGGER = LoggerFactory.getLogger(SyncProvider.class);
  /**
   * Secret of the fallback credential in tokenFor; QuickSync.doTurnOnRepoServer treats it as no
   * credential chosen.
   */
  protected static final String UNKNOWN_TOKEN = "UNKNOWN_TOKEN";

  public final static int DEFAULT_CLIENT_CACHE_SIZE_MB = 20;
  /**
   * One instance per loaded class, shared by every request, so the sync state lives here rather
   * than in a descriptor.
   */
  public final static Watcher watcher = new Watcher();

  @DataBoundConstructor public SyncProvider() {}

  @Extension
  public static final class DescriptorImpl extends SyncProviderDescriptor {
    @Override public String getDisplayName() {
      return "Sync to Broker";
    }
    /**
     * These static getters supply fixed button labels.
     */
    public static String getGitPushButtonText() {
      return "Push to Repo";
    }
    public static String getGitPullButtonText() {
      return "Pull from Repo";
    }
    public static String getNexusPushButtonText() {
      return "Push to Nexus";
    }
    public static String getTurnOnSyncButtonText() {
      return "Start Streaming Sync";
    }
    public static String getTurnOffSyncButtonText() {
      return "Stop Streaming Sync";
    }
    /**
     * Looks up string credentials as the system user with no domain requirement and picks the one
     * whose id matches. When none matches, the default built here wins and the caller receives the
     * UNKNOWN_TOKEN text, not an empty string. An empty string comes back when there is no Jenkins
     * instance or the lookup yields null.
     */
    private static String tokenFor(String credentialsId) {
      Jenkins j = Jenkins.getInstance();
      if (j == null) {
        LOGGER.error("tokenFor called with no Jenkins Instance available");
        return "";
      }
      // TODO: get the right names and ids for the secrets to handle multiple servers and credentials
      StringCredentialsImpl unkn = new StringCredentialsImpl(null,null,null,Secret.fromString(UNKNOWN_TOKEN));
      StringCredentials f = CredentialsMatchers.firstOrDefault(
	  CredentialsProvider.lookupCredentials(StringCredentials.class, 
	      j, ACL.SYSTEM, Collections.<DomainRequirement>emptyList()),
	  CredentialsMatchers.withId(credentialsId),
	  unkn
	  );
      if (f == null) {
        LOGGER.error("no token found for credentialsId:" + credentialsId);
        return "";
      }
      return f.getSecret().getPlainText();
    }
    public static FormValidation doRepoPush(@QueryParameter("gitrepo") String gitrepo, @QueryParameter("credentialsId") String credentialsId) {
      JSONObject obj = new JSONObject();
      LOGGER.info("Pushing configs:gitrepo:" + gitrepo + ":credentialsId:" + credentialsId + ":");
      obj.put("gitrepo",gitrepo);
      // The token text itself, not the id, goes into the form object that QuickSync checks and
      // passes on.
      obj.put("credentials",tokenFor(credentialsId));
      return QuickSync.doRepoPush(obj);
    }
    public static FormValidation doRepoPull(@QueryParameter("gitrepo") String gitrepo, @QueryParameter("credentialsId") String credentialsId) {
      JSONObject obj = new JSONObject();
      LOGGER.info("Pulling configs:gitrepo:" + gitrepo + ":credentialsId:" + credentialsId + ":");
      obj.put("gitrepo",gitrepo);
      obj.put("credentials",tokenFor(credentialsId));
      return QuickSync.doRepoPull(obj);
    }
    /**
     * No credential is involved here; the three coordinates go straight through, and QuickSync
     * requires each one to be non-empty.
     */
    public static FormValidation doNexusPush(@QueryParameter("groupId") String groupId, @QueryParameter("artifactId") String artifactId, @QueryParameter("version") String version) {
      JSONObject obj = new JSONObject();
      obj.put("groupId",groupId);
      obj.put("artifactId",artifactId);
      obj.put("version",version);
      return QuickSync.doNexusPush(obj);
    }
    public static FormValidation doTurnOnRepoServer(@QueryParameter("sourceGitrepo") String sourceGitrepo, @QueryParameter("credentialsId") String credentialsId) {
      LOGGER.info("Start repo server");
      return QuickSync.doTurnOnRepoServer(sourceGitrepo,tokenFor(credentialsId));
    }
    public static FormValidation doTurnOnSync(@QueryParameter("gitrepo") String remoteGit, @QueryParameter("credentialsId") String credentialsId) throws Exception {
      LOGGER.info("Start streaming sync configs:gitrepo:" + remoteGit + ":credentialsId:" + credentialsId + ":");
      return QuickSync.doTurnOnSync(watcher, remoteGit,tokenFor(credentialsId));
    }
    /**
     * The parameters are only logged; stopping acts on the shared watcher whichever repo was
     * named.
     */
    public static FormValidation doTurnOffSync(@QueryParameter("gitrepo") String remoteGit, @QueryParameter("credentialsId") String credentialsId) throws Exception {
      LOGGER.info("Stop streaming sync configs:gitrepo:" + remoteGit + ":credentialsId:" + credentialsId + ":");
      return QuickSync.doTurnOffSync(watcher);
    }
    /**
     * Fills the credentials dropdown only for administrators and returns an empty model otherwise;
     * the choices are string credentials matching the GitHub API URI, behind an empty first entry.
     */
    public ListBoxModel doFillCredentialsIdItems() {
      Jenkins j = Jenkins.getInstance();
      if (j == null) {
        return new ListBoxModel();
      }
      if (!j.hasPermission(Jenkins.ADMINISTER)) {
        return new ListBoxModel();
      }
      return new StandardListBoxModel().withEmptySelection().withAll(CredentialsProvider.lookupCredentials(StringCredentials.class, 
	  j, ACL.SYSTEM, URIRequirementBuilder.fromUri(GITHUB_URL).build()));
    }
  }
}
