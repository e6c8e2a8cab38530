/*
 * Stand-in for the GMF runtime's CommandResult: the status that a command's step ended with.
 */
package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CommandResult {

  private final IStatus status;

  public CommandResult(IStatus status) {
    this.status = status;
  }

  public static CommandResult newOKCommandResult() {
    return new CommandResult(Status.OK_STATUS);
  }

  public IStatus getStatus() {
    return status;
  }
}
