/*
 * Stand-in for Shark's transaction. The engine stand-in keeps its state in the database and
 * writes each change at once, so a transaction only marks the unit of work.
 */
package org.enhydra.shark.api;

public interface SharkTransaction {

	void commit() throws Exception;

	void rollback() throws Exception;

	void release() throws Exception;
}
