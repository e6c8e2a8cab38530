/*
 * A command made of other operations: executes and redoes them in the order they were composed,
 * and undoes them in reverse order. A step that does not end OK stops the rest.
 */
package com.ibm.datatools.core.internal.ui.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gmf.runtime.common.core.command.ICommand;

public class DataToolsCompositeCommand extends AbstractOperation implements ICommand {

  /**
   * Step codes passed to run; each picks which method is called on every child and, for UNDO only,
   * that the list is walked from its end.
   */
  private static final int EXECUTE = 0, UNDO = 1, REDO = 2;

  /**
   * Children in the order compose added them; nothing removes or reorders them, so this order is
   * also the redo order.
   */
  private final List<IUndoableOperation> children = new ArrayList<IUndoableOperation>();

  public DataToolsCompositeCommand(String label) {
    super(label);
  }

  /**
   * Duplicates are not checked, so an operation composed twice is executed, undone and redone
   * twice.
   */
  public void compose(IUndoableOperation operation) {
    children.add(operation);
  }

  public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    return run(EXECUTE, monitor, info);
  }

  public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    return run(UNDO, monitor, info);
  }

  public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    return run(REDO, monitor, info);
  }

  /**
   * With three children, EXECUTE and REDO visit indexes 0, 1, 2 and UNDO visits 2, 1, 0; the first
   * status that is not OK is returned at once, the children already run keep their effects, and an
   * empty composite returns OK.
   */
  private IStatus run(int step, IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    for (int i = 0; i < children.size(); i++) {
      IUndoableOperation child = children.get(step == UNDO ? children.size() - 1 - i : i);
      IStatus status = step == EXECUTE ? child.execute(monitor, info)
          : step == UNDO ? child.undo(monitor, info) : child.redo(monitor, info);
      if (!status.isOK()) {
        return status;
      }
    }
    return Status.OK_STATUS;
  }
}
