/*
 * Stand-in for EMF Transaction's Transaction: a read-only or write transaction that belongs to the
 * thread that started it.
 */
package org.eclipse.emf.transaction;

public interface Transaction {

  TransactionalEditingDomain getEditingDomain();

  Thread getOwner();

  boolean isReadOnly();

  /** Ends the transaction, keeping its changes. */
  void commit();

  /** Ends the transaction, undoing the changes recorded since it started. */
  void rollback();
}
