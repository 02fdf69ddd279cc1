/*
 * Holder extending SAPInterfaceObject with NrFaktury and RokFiskalny string properties; the
 * accessors only read and write the fields, so both stay null until set.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceObject;

public class SAPInterfaceObjectR extends SAPInterfaceObject
{
	private String NrFaktury;
	private String RokFiskalny;
	public String getNrFaktury() 
	{
		return NrFaktury;
	}
	public void setNrFaktury(String nrFaktury) 
	{
		NrFaktury = nrFaktury;
	}
	public String getRokFiskalny() 
	{
		return RokFiskalny;
	}
	public void setRokFiskalny(String rokFiskalny) 
	{
		RokFiskalny = rokFiskalny;
	}
}
