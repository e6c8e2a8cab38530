/*
 * Stand-in for EMF Transaction's InternalTransactionalEditingDomain.
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {

  /** The innermost open transaction, or null. */
  InternalTransaction getActiveTransaction();

  /**
   * Opens a transaction for the calling thread, nested in the active one when the caller owns it;
   * waits while another thread owns the active transaction.
   */
  InternalTransaction startTransaction(boolean readOnly);
}
