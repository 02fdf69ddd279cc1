/*
 * Stand-in for Shark's XPDL repository: the XPDL files in the directory named by the setting
 * EXTERNAL_PACKAGES_REPOSITORY.
 */
package org.enhydra.shark.api.client.wfservice;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.Shark;
import org.w3c.dom.Document;

public class RepositoryMgr {

	/** The parsed XPDL file. */
	static Document read(String xpdlName) {
		File file = new File(Shark.getInstance().getProperties().getProperty("EXTERNAL_PACKAGES_REPOSITORY", "."),
				xpdlName);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the XPDL file " + file, e);
		}
	}

	/** The Id of the package that the XPDL file holds. */
	public String getPackageId(String xpdlName) {
		return read(xpdlName).getDocumentElement().getAttribute("Id");
	}
}
