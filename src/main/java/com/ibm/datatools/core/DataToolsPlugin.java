/*
 * The data tools core plug-in: holds the one transactional editing domain that the model is
 * edited in, the command manager that runs work in its transactions, and the database definitions.
 */
package com.ibm.datatools.core;

import com.ibm.datatools.core.commands.DataToolsCommandManager;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinitionRegistry;
import org.eclipse.datatools.connectivity.sqm.internal.core.RDBCorePlugin;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

public class DataToolsPlugin extends Plugin {

  private static DataToolsPlugin plugin;

  private final TransactionalEditingDomain editingDomain = new TransactionalEditingDomainImpl();
  private final DataToolsCommandManager commandManager = new DataToolsCommandManager(editingDomain);

  /**
   * Created once by the platform; the instance becomes the shared one.
   */
  public DataToolsPlugin() {
    plugin = this;
  }

  public static DataToolsPlugin getDefault() {
    return plugin;
  }

  public TransactionalEditingDomain getEditingDomain() {
    return editingDomain;
  }

  public DataToolsCommandManager getCommandManager() {
    return commandManager;
  }

  public DatabaseDefinitionRegistry getDatabaseDefinitionRegistry() {
    return RDBCorePlugin.getDefault().getDatabaseDefinitionRegistry();
  }
}
