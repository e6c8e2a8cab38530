/*
 * Sets one feature of a model object. Undo restores the value it had, redo sets the new one again.
 */
package com.ibm.datatools.core.internal.ui.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;

/**
 * Each feature lives in the model's own eGet and eSet, so one class serves every feature.
 */
public class SetCommand extends DataToolsCommand {

  /**
   * Not final so a subclass can pick the owner when it executes instead of when it is built.
   */
  protected EObject owner;
  protected final EStructuralFeature feature;
  protected Object value;
  /**
   * Filled only by execute, so undo and redo work from what the feature held when execute last
   * ran.
   */
  private Object oldValue;

  public SetCommand(String label, EObject owner, EStructuralFeature feature, Object value) {
    super(label);
    this.owner = owner;
    this.feature = feature;
    this.value = value;
  }

  protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    // Read before the write; executing again overwrites it with the already set value.
    oldValue = owner.eGet(feature);
    owner.eSet(feature, value);
    // The owner is the only object this command reports as affected.
    addAffectedObject(owner);
    return CommandResult.newOKCommandResult();
  }

  protected CommandResult doUndoWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    owner.eSet(feature, oldValue);
    return CommandResult.newOKCommandResult();
  }

  protected CommandResult doRedoWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    owner.eSet(feature, value);
    return CommandResult.newOKCommandResult();
  }
}
