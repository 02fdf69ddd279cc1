/*
 * Stand-in for the PlusWorkflow server's finder of document class actions (the rights of the
 * activities to the classes). The project only asks for it; the stand-in keeps no such rights.
 */
package com.valdador.pwfl.archive;

public class DocumentClassActionFinder {
}
