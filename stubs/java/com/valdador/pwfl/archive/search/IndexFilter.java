/*
 * Stand-in for the PlusWorkflow server's filter on a document index.
 */
package com.valdador.pwfl.archive.search;

public interface IndexFilter {
}
