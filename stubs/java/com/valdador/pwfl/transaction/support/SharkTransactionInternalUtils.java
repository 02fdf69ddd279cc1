/*
 * Stand-in for the PlusWorkflow server's transaction helper: the server's transactions are
 * ExtendedSharkTransactions (see Shark.createTransaction).
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

public class SharkTransactionInternalUtils {

	public static ExtendedSharkTransaction getAsExtendedSharkTransaction(SharkTransaction transaction) {
		if (!(transaction instanceof ExtendedSharkTransaction)) {
			throw new IllegalArgumentException("Not a transaction of the server: " + transaction);
		}
		return (ExtendedSharkTransaction) transaction;
	}
}
