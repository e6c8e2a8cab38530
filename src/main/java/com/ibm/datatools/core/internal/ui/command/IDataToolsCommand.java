/*
 * The command type of the data tools command layer.
 */
package com.ibm.datatools.core.internal.ui.command;

import org.eclipse.gmf.runtime.common.core.command.ICommand;

public interface IDataToolsCommand extends ICommand {
}
