/*
 * Stand-in for DTP's DatabaseDefinition: gives the factory of a vendor's model elements.
 */
package org.eclipse.datatools.connectivity.sqm.core.definition;

public class DatabaseDefinition {

  private final DataModelElementFactory factory = new DataModelElementFactory();

  public DataModelElementFactory getDataModelElementFactory() {
    return factory;
  }
}
