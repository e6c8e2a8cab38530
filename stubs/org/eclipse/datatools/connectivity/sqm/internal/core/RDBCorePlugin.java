/*
 * Stand-in for DTP's RDBCorePlugin (the served registry needs the DTP host): the annotation keys
 * of modelled foreign keys, and the database definition registry.
 */
package org.eclipse.datatools.connectivity.sqm.internal.core;

import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinitionRegistry;

public class RDBCorePlugin {

  public static final String FK_MODELING_RELATIONSHIP = "FK_MODELING_RELATIONSHIP"; //$NON-NLS-1$
  public static final String FK_IS_IDENTIFYING_RELATIONSHIP = "FK_IS_IDENTIFYING_RELATIONSHIP"; //$NON-NLS-1$

  private static final RDBCorePlugin plugin = new RDBCorePlugin();

  private final DatabaseDefinitionRegistry registry = new DatabaseDefinitionRegistry();

  public static RDBCorePlugin getDefault() {
    return plugin;
  }

  public DatabaseDefinitionRegistry getDatabaseDefinitionRegistry() {
    return registry;
  }
}
