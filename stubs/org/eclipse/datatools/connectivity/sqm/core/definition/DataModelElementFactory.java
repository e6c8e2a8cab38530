/*
 * Stand-in for DTP's DataModelElementFactory: creates model elements through their package's factory.
 */
package org.eclipse.datatools.connectivity.sqm.core.definition;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class DataModelElementFactory {

  public EObject create(EClass metaclass) {
    return metaclass.getEPackage().getEFactoryInstance().create(metaclass);
  }
}
