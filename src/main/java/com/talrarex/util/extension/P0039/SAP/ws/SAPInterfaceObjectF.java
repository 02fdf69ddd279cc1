/*
 * Holder extending SAPInterfaceObject with three string properties, NrFaktury, RokFiskalny and
 * NrPozycji; each setter stores its value as given, with no checks, and each stays null until set.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceObject;

public class SAPInterfaceObjectF extends SAPInterfaceObject
{
	private String NrFaktury;
	private String RokFiskalny;
	private String NrPozycji;
	
	public String getNrFaktury() {
		return NrFaktury;
	}
	public void setNrFaktury(String nrFaktury) {
		NrFaktury = nrFaktury;
	}
	public String getRokFiskalny() {
		return RokFiskalny;
	}
	public void setRokFiskalny(String rokFiskalny) {
		RokFiskalny = rokFiskalny;
	}
	public String getNrPozycji() {
		return NrPozycji;
	}
	public void setNrPozycji(String nrPozycji) {
		NrPozycji = nrPozycji;
	}
}
