/*
 * Stand-in for DTP's ICatalogObject: marks model objects loaded from a live database catalog.
 */
package org.eclipse.datatools.connectivity.sqm.core.rte;

public interface ICatalogObject {
}
