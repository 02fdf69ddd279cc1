/*
 * Runs P0039ZakonczUmowe.zakonczUmowy() first and then
 * P0039PowiadomOWygasnieciuUmowy.powiadomOUmowie(); an exception from the first means the second
 * is not called.
 */
package com.talrarex.util.extension.P0039.plannedTasks;

import com.talrarex.util.extension.P0039.umowy.P0039PowiadomOWygasnieciuUmowy;
import com.talrarex.util.extension.P0039.umowy.P0039ZakonczUmowe;

import org.apache.log4j.Logger;

public class ObslugaProcesuUmow {

	public static Logger log = Logger.getLogger(ObslugaProcesuUmow.class);

	public static void umowy() {
		P0039ZakonczUmowe.zakonczUmowy();
		P0039PowiadomOWygasnieciuUmowy.powiadomOUmowie();
	}
}
