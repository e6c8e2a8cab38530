/*
 * Stand-in for the GMF runtime's AbstractTransactionalCommand (not served as a jar): execute, undo
 * and redo each run in a write transaction of the editing domain, rolled back when the step
 * throws. The change that execute's transaction recorded is kept as the command's change.
 */
package org.eclipse.gmf.runtime.emf.commands.core.command;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.common.core.command.ICommand;

public abstract class AbstractTransactionalCommand extends AbstractOperation implements ICommand {

  private static final int EXECUTE = 0, UNDO = 1, REDO = 2;

  private final InternalTransactionalEditingDomain domain;
  private CommandResult result;
  private ChangeDescription change;

  /**
   * The affectedFiles argument is ignored here, unlike GMF, which keeps it for getAffectedFiles.
   */
  public AbstractTransactionalCommand(TransactionalEditingDomain domain, String label, List affectedFiles) {
    super(label);
    this.domain = (InternalTransactionalEditingDomain) domain;
  }

  protected abstract CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

  /**
   * Abstract in this stub, whereas GMF gives doUndo and doRedo default bodies that undo and redo
   * the change recorded at execution, so GMF subclasses need only doExecuteWithResult.
   */
  protected abstract IStatus doUndo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

  protected abstract IStatus doRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

  public CommandResult getCommandResult() {
    return result;
  }

  protected void setResult(CommandResult result) {
    this.result = result;
  }

  /** The change recorded when the command was executed; null before that or when nothing changed. */
  protected ChangeDescription getChange() {
    return change;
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

  private IStatus run(int step, IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    InternalTransaction transaction = domain.startTransaction(false);
    IStatus status;
    try {
      if (step == EXECUTE) {
        result = doExecuteWithResult(monitor, info);
        status = result.getStatus();
      } else {
        status = step == UNDO ? doUndo(monitor, info) : doRedo(monitor, info);
      }
    } catch (ExecutionException | RuntimeException e) {
      transaction.rollback();
      throw e;
    }
    transaction.commit();
    ChangeDescription recorded = transaction.getChangeDescription();
    if (step == EXECUTE && !recorded.getObjectChanges().isEmpty()) {
      change = recorded;
    }
    return status;
  }
}
