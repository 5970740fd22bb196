// Stand-in for Jenkins (not served here): a permission, known by its identity.
package hudson.security;

public final class Permission {
}
