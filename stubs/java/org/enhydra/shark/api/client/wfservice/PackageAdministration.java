/*
 * Stand-in for Shark's package administration: opening an XPDL package records its process
 * definitions (WorkflowProcess elements) in ProcessDefinitions.
 */
package org.enhydra.shark.api.client.wfservice;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valdador.pwfl.workflow.EngineDatabase;

/**
 * Only each WorkflowProcess's Id and Name are kept, and merging on that Id alone moves a reused Id
 * to the newer package.
 */
public class PackageAdministration {

	public boolean isPackageOpened(String packageId) {
		return EngineDatabase.queryOne("SELECT 1 FROM ProcessDefinitions WHERE PackageId = ?", packageId) != null;
	}

	public void openPackage(String xpdlName) {
		Document xpdl = RepositoryMgr.read(xpdlName);
		String packageId = xpdl.getDocumentElement().getAttribute("Id");
		NodeList processes = xpdl.getElementsByTagNameNS("*", "WorkflowProcess");
		for (int i = 0; i < processes.getLength(); i++) {
			Element process = (Element) processes.item(i);
			EngineDatabase.update("MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId, Name)"
					+ " KEY (ProcessDefinitionId) VALUES (?, ?, ?)", packageId, process.getAttribute("Id"),
					process.getAttribute("Name"));
		}
	}
}
