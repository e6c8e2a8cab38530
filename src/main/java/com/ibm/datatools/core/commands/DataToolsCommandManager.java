/*
 * Runs work against the data tools editing domain inside a write transaction that it starts and
 * commits, or rolls back when the work throws.
 */
package com.ibm.datatools.core.commands;

import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

public class DataToolsCommandManager {

  private final InternalTransactionalEditingDomain domain;

  public DataToolsCommandManager(TransactionalEditingDomain domain) {
    this.domain = (InternalTransactionalEditingDomain) domain;
  }

  public void runCommand(Runnable runnable) {
    Transaction transaction = domain.startTransaction(false);
    try {
      runnable.run();
    } catch (RuntimeException | Error e) {
      transaction.rollback();
      throw e;
    }
    transaction.commit();
  }
}
