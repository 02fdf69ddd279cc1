/*
 * Holder extending SAPInterfaceObject with four string properties: NrZapotrzebowaniaSAP,
 * NrPozycji, ZmianaSAP and StatusEKsportuSAP. In this document UsunZgloszenie uses an instance
 * only to record ERROR and comments, so these four fields keep whatever values callers set.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceObject;

public class SAPInterfaceObjectZ extends SAPInterfaceObject
{
	private String NrZapotrzebowaniaSAP;
	private String NrPozycji;
	private String ZmianaSAP;	
	private String StatusEKsportuSAP;	
	public String getStatusEKsportuSAP() {
		return StatusEKsportuSAP;
	}
	public void setStatusEKsportuSAP(String statusEKsportuSAP) {
		StatusEKsportuSAP = statusEKsportuSAP;
	}
	public String getZmianaSAP() {
		return ZmianaSAP;
	}
	public void setZmianaSAP(String zmianaSAP) {
		ZmianaSAP = zmianaSAP;
	}
	public String getNrZapotrzebowaniaSAP() {
		return NrZapotrzebowaniaSAP;
	}
	public void setNrZapotrzebowaniaSAP(String nrZapotrzebowaniaSAP) {
		NrZapotrzebowaniaSAP = nrZapotrzebowaniaSAP;
	}
	public String getNrPozycji() {
		return NrPozycji;
	}
	public void setNrPozycji(String nrPozycji) {
		NrPozycji = nrPozycji;
	}
}
