/*
 * Stand-in for the GMF runtime's ICommand (not served as a jar): an undoable operation of the
 * modelling commands.
 */
package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.commands.operations.IUndoableOperation;

public interface ICommand extends IUndoableOperation {
}
