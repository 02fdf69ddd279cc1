/*
 * Holds a status string and a list of comment strings that can be appended to and joined with a
 * chosen separator.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import java.util.ArrayList;
import java.util.Iterator;

public class SAPInterfaceObject {

	//konstruktor
	public SAPInterfaceObject()
	{
		
	}
	
	public ArrayList<String> getsComments() {
		return sComments;
	}

	/**
	 * Keeps the given list itself, so later addComments calls change the caller's list too.
	 */
	public void setsComments(ArrayList<String> sComments) {
		this.sComments = sComments;
	}

	public String getsStatus() {
		return sStatus;
	}
    
	public void setsStatus(String sStatus) {
		this.sStatus = sStatus;
	}
	
	public void addComments( String sComments )
	{
		this.sComments.add( sComments );
	}
	
	/**
	 * The separator follows every entry, the last included: a and b with ", " give "a, b, ".
	 */
	public String showComments( String sSeparator )
	{
		Iterator<String> iter = sComments.iterator();
		StringBuffer sb = new StringBuffer();
		while( iter.hasNext() )
		{
			sb.append( iter.next() );
			sb.append( sSeparator );
		}
		
		return sb.toString();
	}
	
	private ArrayList<String> sComments = new ArrayList<String>();
	private String sStatus = "";

	
}
