/*
 * Stand-in for Shark's administration interface: hands out the administrations.
 */
package org.enhydra.shark.api.client.wfservice;

public class AdminInterface {

	public ExecutionAdministration getExecutionAdministration() {
		return new ExecutionAdministration();
	}

	public PackageAdministration getPackageAdministration() {
		return new PackageAdministration();
	}

	public UserGroupAdministration getUserGroupAdministration() {
		return new UserGroupAdministration();
	}
}
