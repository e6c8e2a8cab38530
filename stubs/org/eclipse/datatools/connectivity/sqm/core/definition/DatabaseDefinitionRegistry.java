/*
 * Stand-in for DTP's DatabaseDefinitionRegistry: one definition per vendor and version.
 */
package org.eclipse.datatools.connectivity.sqm.core.definition;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.datatools.modelbase.sql.schema.Database;

public class DatabaseDefinitionRegistry {

  private final Map<String, DatabaseDefinition> definitions = new HashMap<String, DatabaseDefinition>();

  /**
   * Unknown vendor and version get a new definition; DTP returns null.
   */
  public synchronized DatabaseDefinition getDefinition(Database database) {
    return definitions.computeIfAbsent(database.getVendor() + '\n' + database.getVersion(),
                                       key -> new DatabaseDefinition());
  }
}
