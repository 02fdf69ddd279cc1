/*
 * Result holder that PZ.PrzyjecieZamowienia fills with the ';'-joined NrPZ and RokFiskalny lists,
 * next to the inherited status and comments.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceObject;

public class SAPInterfaceObjectPZ extends SAPInterfaceObject {
	private String NrPZ;
	private String RokFiskalny;
	
	public String getNrPZ() {
		return NrPZ;
	}
	public void setNrPZ(String nrPZ) {
		NrPZ = nrPZ;
	}
	public String getRokFiskalny() {
		return RokFiskalny;
	}
	public void setRokFiskalny(String rokFiskalny) {
		RokFiskalny = rokFiskalny;
	}
}
