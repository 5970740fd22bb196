// Stand-in for the credentials plugin (not served here): what a credential's domain must allow.
package com.cloudbees.plugins.credentials.domains;

public class DomainRequirement {
}
