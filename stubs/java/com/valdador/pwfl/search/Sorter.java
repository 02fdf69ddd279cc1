/*
 * Stand-in for the PlusWorkflow server's search sorter. The project passes only empty lists of
 * them; the finders keep their own order.
 */
package com.valdador.pwfl.search;

public class Sorter {
}
