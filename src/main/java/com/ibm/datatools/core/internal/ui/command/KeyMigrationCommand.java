/*
 * Carries the rename of a unique constraint's column over to a foreign key that references it:
 * run after the rename, the foreign key's member column at the same position in the key takes the
 * column's new name. Undo and redo restore and reapply that name.
 */
package com.ibm.datatools.core.internal.ui.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.datatools.modelbase.sql.constraints.ForeignKey;
import org.eclipse.datatools.modelbase.sql.constraints.UniqueConstraint;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;

public class KeyMigrationCommand extends SetCommand {

  private final UniqueConstraint uniqueConstraint;
  private final ForeignKey foreignKey;
  private final Column column;

  /**
   * An identifying relationship shares the foreign key's member columns with the child's primary
   * key, so renaming those columns covers both.
   */
  public KeyMigrationCommand(String label, UniqueConstraint uniqueConstraint, ForeignKey foreignKey,
                             boolean identifying, Column column) {
    super(label, null, EcorePackage.eINSTANCE.getENamedElement_Name(), null);
    this.uniqueConstraint = uniqueConstraint;
    this.foreignKey = foreignKey;
    this.column = column;
  }

  protected CommandResult doExecuteWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    int position = uniqueConstraint.getMembers().indexOf(column);
    if (position < 0 || position >= foreignKey.getMembers().size()) {
      return CommandResult.newOKCommandResult();
    }
    owner = (EObject) foreignKey.getMembers().get(position);
    value = column.getName();
    return super.doExecuteWithResult(monitor, info);
  }
}
