/*
 * Carries out the plugin's configuration-sync actions on the Jenkins root directory and turns each
 * outcome into a FormValidation message for the web form. Git push and pull hand the root path and
 * a form object to GitResource, and a successful pull is followed by a Jenkins restart. Streaming
 * sync starts or stops a Watcher supplied by the caller, and a repo server runs on its own thread.
 * An artifact push tars the root into a temporary file for NexusResource. The form-driven actions
 * first check required keys with checkFormData, and exceptions are caught, printed and returned as
 * errors rather than thrown.
 */
package io.takari.jenkins.quicksync;

import hudson.lifecycle.RestartNotSupportedException;
import hudson.util.FormValidation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

public class QuickSync {
  // paths under the jenkins root that are not synced
  static List<String> excludeList = Arrays.asList(
      "**/nodes/**",
      "**/plugins/**",
      "**/workspace/**", // files that may have been scm checkouts
      "**/war/**",
      // disk cache of git repositories used by github plugins
      "**/org.jenkinsci.plugins.github.GitHubPlugin.cache/**",
      "**/jenkins.model.JenkinsLocationConfiguration.xml",
      // atomic temp files for instance :   jenkins.model.JenkinsLocationConfiguration.xml.2407274255293086596.tmp
      "**/atomic*.tmp",
      "**/*.log"
      );

  /**
   * Keys that doRepoPush and doRepoPull require; SyncProvider fills gitrepo with the URI and
   * credentials with the resolved token text.
   */
  protected final static List<String> GitFields = Collections.unmodifiableList(Arrays.asList(
      "gitrepo",
      "credentials"
      ));

  private static final Logger LOGGER = Logger.getLogger(QuickSync.class.getName());
  // doRepoPull - load the jenkins conf directory from git and restart jenkins
  static FormValidation doRepoPull(JSONObject formData) {
    // Returns an error before touching git when there is no Jenkins instance or a required key is
    // missing or empty, so nothing is pulled without a root directory to write into.
    Jenkins j = Jenkins.getInstance();
    if (j == null) {
      return FormValidation.error("Couldn't find Jenkins instance");
    }
    if (!checkFormData(GitFields,formData)) {
      LOGGER.log(Level.INFO, String.format("no push to git repo:formdata missing required input"));
      return FormValidation.error("no push to git repo:formdata missing required input");
    }
    LOGGER.log(Level.INFO, String.format("New configs loading from gitrepo:%s:",formData.getString("gitrepo")));
    try {
      // The restart runs only after the pull returns normally; if GitResource throws, Jenkins
      // keeps running on its current configuration and the generic catch reports the repo.
      GitResource.doPull(j.getRootDir().toPath(), formData);
      LOGGER.log(Level.INFO, String.format("New configs loaded from gitrepo:%s:restarting Jenkins...",formData.getString("gitrepo")));
      j.restart();
    } catch (RestartNotSupportedException e) {
      e.printStackTrace();
      return FormValidation.error("unable to restart jenkins");
    } catch (Exception e1) {
      e1.printStackTrace();
      return FormValidation.error("unable to pull from remote:%s:",formData.getString("gitrepo"));
    }
    return FormValidation.ok("Configs pulled and Jenkins restart initiated...");
  }

  // doRepoPush - send entire jenkins conf directory to git as the set of files of interest
  static FormValidation doRepoPush(JSONObject formData) {
    Jenkins j = Jenkins.getInstance();
    if (j == null) {
      return FormValidation.error("Couldn't find Jenkins instance");
    }
    if (!checkFormData(GitFields,formData)) {
      LOGGER.log(Level.INFO, String.format("no push to git repo:formdata missing required input"));
      return FormValidation.error("no push to git repo:formdata missing required input");
    }
    // push to git, need
    // jenkins.getRootDir().toPath()
    // rest contains repoURI, cred
    try {
      // The whole root path goes to GitResource together with the form object, which carries both
      // the URI and the token.
      GitResource.doPush(j.getRootDir().toPath(),formData);
    } catch (Exception e) {
      e.printStackTrace();
      return FormValidation.error("Unable to push to remote:%s:",formData.getString("gitrepo"));
    }
    return FormValidation.ok("Configs pushed to remote gitrepo:%s: Nexus",formData.getString("gitrepo"));
  }

  static FormValidation doTurnOnRepoServer(String sourceRepo, String token) {
    // Empty values return an ok result holding guidance, not an error, so the form shows a hint; a
    // null value skips both checks and reaches RepoServer as is.
    if ((sourceRepo != null) && (sourceRepo.isEmpty())) {
      return FormValidation.ok("Specify a source repo that is to be the starting point for the local repository");
    }
    // UNKNOWN_TOKEN is the secret of the fallback credential that SyncProvider's tokenFor returns
    // when no stored credential matches the selected id.
    if ((token != null) && ((token.isEmpty()) || (token.equals(SyncProvider.UNKNOWN_TOKEN)))) {
      return FormValidation.ok("Select a credential to use for talking to github");
    }
    try {			
      // start only launches the clone-and-serve thread, so an ok here means the thread started,
      // not that the clone or the daemon succeeded; those failures are only logged.
      new RepoServer(sourceRepo,token).start();
    } catch (Exception e) {
      e.printStackTrace();
      return FormValidation.error("Unable to start repo server");
    }
    return FormValidation.ok("RepoServer started");
  }

  static FormValidation doTurnOnSync(Watcher w, String remoteGit, String token) {
    Jenkins j = Jenkins.getInstance();
    if (j == null) {
      return FormValidation.error("Couldn't find Jenkins instance");
    }
    if ((remoteGit.isEmpty()) || (remoteGit.equals(""))) {
      return FormValidation.error("To use streaming sync, specify a remote git repo URI");
    }
    if ((token.isEmpty()) || (token.equals(""))) {
      return FormValidation.error("To use streaming sync, specify an git api token from creds");
    }
    if (w == null) {
      return FormValidation.error("Unable to start streaming sync:%s:no watcher available",remoteGit);
    }
    try {
      // Each start makes a fresh temporary directory for the local GitRepo working copy, the same
      // URI and token also build the RemoteGit handle, and the Watcher receives the Jenkins root
      // and excludeList.
      w.start(j.getRootDir().toPath(), new GitRepo(remoteGit,Files.createTempDirectory("jenkins-streaming-sync-local").toFile(),token), new RemoteGit(remoteGit,token), excludeList);
    } catch (Exception e) {
      e.printStackTrace();
      return FormValidation.error("Unable to start streaming sync:%s:",remoteGit);
    }
    return FormValidation.ok("Streaming sync start to repo:%s:",remoteGit);
  }

  static FormValidation doTurnOffSync(Watcher w) {
    try {
      // SyncProvider passes its one shared watcher here, so stopping ends whatever sync the last
      // doTurnOnSync call started.
      w.stop();
    } catch (Exception e) {
      e.printStackTrace();
      return FormValidation.error("Unable to stop streaming sync:%s:");
    }
    return FormValidation.ok("Streaming sync stopped  to repo");
  }

  static FormValidation doNexusPush(JSONObject formData) {
    Jenkins j = Jenkins.getInstance();
    if (j == null) {
      return FormValidation.error("Couldn't find Jenkins instance",formData.getString("gitrepo"));
    }
    // Only groupId, artifactId and version are required; the git keys are not checked on this
    // path.
    if (!checkFormData(Arrays.asList("groupId","artifactId","version"),formData)) {
      LOGGER.log(Level.INFO, String.format("no push to nexus repo:formdata missing required input"));
      return FormValidation.error("no push to nexus repo:formdata missing required input");		
    }
    File tarFile;
    try {
      // configs.tgz is placed in its own fresh temporary directory so that both the file and the
      // directory can be removed afterwards.
      tarFile = new File(Files.createTempDirectory("quick-sync-nexus-workdir").toFile(),"configs.tgz");
    } catch (IOException e) {
      e.printStackTrace();
      return FormValidation.error("Unable to create tarball:No push to nexus",formData.getString("gitrepo"));
    }
    try {
      NexusResource.tarball(tarFile, j.getRootDir(), excludeList);
    } catch (IOException e) {
      e.printStackTrace();
      // On a tar failure the partial file and its directory are removed here, because the finally
      // block below covers only the push.
      tarFile.delete();
      tarFile.getParentFile().delete();
      return FormValidation.error("Unable to tar up jenkins root:No push to nexus",formData.getString("gitrepo"));
    }
    try {
      NexusResource.doPush(tarFile,formData);
    } catch (IOException e) {
      e.printStackTrace();
      return FormValidation.error("Unable to push to nexus");
    } finally {
      tarFile.delete();
      tarFile.getParentFile().delete();
    }
    return FormValidation.ok("Configs pushed to nexus");
  }

  /**
   * Checks keys in list order and returns false at the first key that is absent or maps to an
   * empty string, logging which key failed; an empty list returns true. Example: with list
   * [gitrepo, credentials] and credentials set to the empty string, gitrepo passes, credentials
   * fails, and the result is false.
   */
  static boolean checkFormData(List<String> list, JSONObject formData) {
    for (String key : list) {
      if (!formData.has(key)) {
        LOGGER.log(Level.INFO, String.format("formdata missing input:key:%s:",key));
        return false;
      }
      if (formData.getString(key).equals("")) {
        LOGGER.log(Level.INFO, String.format("formdata:empty value for key:%s:",key));
        return false;				
      }
    }
    return true;
  }

}
