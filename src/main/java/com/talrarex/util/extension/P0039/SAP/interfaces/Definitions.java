/*
 * Returns a new one-element list of supplier definitions whose only entry is empty.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import java.util.ArrayList;

public  class Definitions
{
	
	public  ArrayList<String> getSupplierDefinitions()
	{
		ArrayList<String> aList = new ArrayList<String>();
		aList.add("");
		return aList;	
	}
	

}
