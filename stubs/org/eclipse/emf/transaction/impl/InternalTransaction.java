/*
 * Stand-in for EMF Transaction's InternalTransaction.
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.Transaction;

public interface InternalTransaction extends Transaction {

  /** True while rollback undoes the recorded changes. */
  boolean isRollingBack();

  /** The changes recorded by a committed write transaction; null for a read-only one. */
  ChangeDescription getChangeDescription();
}
