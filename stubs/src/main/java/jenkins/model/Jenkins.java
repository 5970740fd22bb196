// Stand-in for Jenkins (not served here), the host that loads the plugin. Its main plays Jenkins:
// it finds the plugin's descriptors in the @Extension index and calls their do-methods, as the
// configuration page's buttons do.
package jenkins.model;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.DescriptorExtensionList;
import hudson.Extension;
import hudson.lifecycle.RestartNotSupportedException;
import hudson.model.Descriptor;
import hudson.security.Permission;
import hudson.util.Secret;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.QueryParameter;

public class Jenkins {
  public static final Permission ADMINISTER = new Permission();
  private static Jenkins theInstance;

  private final File root;
  /** Permissions the current user lacks; none, as in a new, unsecured Jenkins. */
  public final Set<Permission> denied = new HashSet<>();
  public boolean restartRequested;

  public Jenkins(File root) {
    this.root = root;
    theInstance = this;
  }

  public static Jenkins getInstance() {
    return theInstance;
  }

  public void cleanUp() {
    theInstance = null;
  }

  public File getRootDir() {
    return root;
  }

  /**
   * Unlike Jenkins, which checks the current user's authentication against its access control
   * list, this stub grants every permission not put in denied.
   */
  public boolean hasPermission(Permission permission) {
    return !denied.contains(permission);
  }

  /** This stand-in can't restart its process: it records and prints the request. */
  public void restart() throws RestartNotSupportedException {
    restartRequested = true;
    System.out.println("Jenkins restart requested");
  }

  public <T> List<T> getExtensionList(Class<T> type) {
    List<T> extensions = new ArrayList<>();
    for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
      try {
        Object extension = item.instance();
        if (type.isInstance(extension)) {
          extensions.add(type.cast(extension));
        }
      } catch (InstantiationException e) {
        throw new IllegalStateException(e);
      }
    }
    return extensions;
  }

  @SuppressWarnings("unchecked")
  public <T, D extends Descriptor<T>> DescriptorExtensionList<T, D> getDescriptorList(Class<T> type) {
    DescriptorExtensionList<T, D> descriptors = new DescriptorExtensionList<>();
    for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
      if (d.clazz == type) {
        descriptors.add((D) d);
      }
    }
    return descriptors;
  }

  /** Calls the do-method of the first descriptor that has it, binding each @QueryParameter. */
  Object call(List<Descriptor> descriptors, String method, Map<String, String> values) throws Exception {
    for (Descriptor<?> d : descriptors) {
      for (Method m : d.getClass().getMethods()) {
        if (m.getName().equals(method)) {
          Object[] args = new Object[m.getParameterCount()];
          for (int i = 0; i < args.length; i++) {
            args[i] = values.get(m.getParameters()[i].getAnnotation(QueryParameter.class).value());
          }
          return m.invoke(d, args);
        }
      }
    }
    return "no such method: " + method;
  }

  /** Arguments: the Jenkins home, then secret-text credentials as id=secret. */
  public static void main(String[] args) throws Exception {
    Jenkins j = new Jenkins(new File(args[0]));
    for (int i = 1; i < args.length; i++) {
      String[] credential = args[i].split("=", 2);
      CredentialsProvider.STORE.add(new StringCredentialsImpl(null, credential[0], null, Secret.fromString(credential[1])));
    }
    List<Descriptor> descriptors = j.getExtensionList(Descriptor.class);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      String[] words = line.trim().split("\\s+");
      if (words[0].isEmpty()) {
        continue;
      }
      Map<String, String> values = new HashMap<>();
      for (int i = 1; i < words.length; i++) {
        String[] value = words[i].split("=", 2);
        values.put(value[0], value.length > 1 ? value[1] : "");
      }
      try {
        // An input line such as "testConnection url=x" calls doTestConnection with the parameter
        // url bound to x. A word without "=" binds an empty string. An unknown name prints a
        // message instead of calling anything.
        System.out.println(j.call(descriptors, "do" + Character.toUpperCase(words[0].charAt(0)) + words[0].substring(1), values));
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
        System.out.println("ERROR: " + e.getCause());
      }
    }
    System.exit(0);
  }
}
