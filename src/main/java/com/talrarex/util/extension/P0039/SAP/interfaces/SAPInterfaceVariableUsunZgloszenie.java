/*
 * Declares only a class-level logger and no methods.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import org.apache.log4j.Logger;

public class SAPInterfaceVariableUsunZgloszenie {
	public static Logger log=Logger.getLogger(SAPInterfaceVariableUsunZgloszenie.class);
	
}
