/*
 * Checks the descriptor of the configuration page. It is listed only while Jenkins is up, and its
 * page has a button and fields for each action method. Its credential select is filled only for an
 * administrator.
 */
package io.takari.jenkins.quicksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import jenkins.model.Jenkins;

import org.junit.Test;
import org.kohsuke.stapler.QueryParameter;

public class SyncProviderTest extends JenkinsHomeTestSupport {

  @Test public void descriptorIsListedOnlyWithJenkins() {
    List<SyncProviderDescriptor> all = SyncProviderDescriptor.all();
    assertEquals(1, all.size());
    assertEquals("Sync to Broker", all.get(0).getDisplayName());
    // Once Jenkins is gone, all() gives null, not an empty list.
    jenkins.cleanUp();
    assertNull(SyncProviderDescriptor.all());
  }

  @Test public void pageHasAButtonPerDoMethod() throws Exception {
    String page;
    try (InputStream in = SyncProvider.class.getResourceAsStream("SyncProvider/DescriptorImpl/global.jelly");
        Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
      // "\\A" matches only the start of input, so next() returns the whole page.
      page = scanner.useDelimiter("\\A").next();
    }
    for (Method m : SyncProvider.DescriptorImpl.class.getDeclaredMethods()) {
      String name = m.getName();
      if (name.startsWith("do") && !name.startsWith("doFill")) {
        // Only do methods that are not doFill are checked, and doRepoPush must appear as
        // method="repoPush": the "do" is dropped and the next letter lowered.
        assertTrue(name, page.contains("method=\"" + Character.toLowerCase(name.charAt(2)) + name.substring(3) + "\""));
        for (Parameter p : m.getParameters()) {
          // Every parameter must carry @QueryParameter, or getAnnotation gives null and the test
          // fails.
          assertTrue(name, page.contains("field=\"" + p.getAnnotation(QueryParameter.class).value() + "\""));
        }
      }
    }
  }

  @Test public void credentialsAreListedToAnAdminOnly() {
    SyncProvider.DescriptorImpl descriptor = new SyncProvider.DescriptorImpl();
    // The none option with an empty value comes first, then each credential as id=id.
    assertEquals("[- none -=, tok=tok]", descriptor.doFillCredentialsIdItems().toString());
    jenkins.denied.add(Jenkins.ADMINISTER);
    assertTrue(descriptor.doFillCredentialsIdItems().isEmpty());
  }
}
