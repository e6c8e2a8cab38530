/*
 * Helpers for navigating the SQL model.
 */
package com.ibm.datatools.internal.core.util;

import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.datatools.modelbase.sql.schema.Schema;

public class ModelHelper {

  /**
   * The database that owns the schema, directly or through its catalog; null if none does.
   */
  public static Database getDatabase(Schema schema) {
    if (schema.getDatabase() != null || schema.getCatalog() == null) {
      return schema.getDatabase();
    }
    return schema.getCatalog().getDatabase();
  }
}
