/*
 * Stand-in for EMF Transaction's TransactionalEditingDomain (the served jar runs only as a started
 * OSGi bundle): a resource set whose changes are made in transactions, one thread at a time.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface TransactionalEditingDomain {

  ResourceSet getResourceSet();

  /**
   * Wraps a runnable so that, on whatever thread runs it, it runs as the owner of the active
   * transaction. Throws IllegalStateException when the caller does not own the active transaction.
   */
  Runnable createPrivilegedRunnable(Runnable runnable);
}
