/*
 * Stand-in for EMF Transaction's TransactionalEditingDomainImpl. Transactions nest on the thread
 * that owns the active one; a write transaction records the changes made to the resource set with
 * an EMF ChangeRecorder, so that rollback can undo them.
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionalEditingDomainImpl implements InternalTransactionalEditingDomain {

  private final ResourceSet resourceSet = new ResourceSetImpl();
  private TransactionImpl active;

  public ResourceSet getResourceSet() {
    return resourceSet;
  }

  public synchronized InternalTransaction getActiveTransaction() {
    return active;
  }

  /**
   * This stub takes no options map and only waits on the domain's own monitor, unlike EMF's
   * startTransaction(boolean, Map), which reads transaction options.
   */
  public synchronized InternalTransaction startTransaction(boolean readOnly) {
    while (active != null && active.owner != Thread.currentThread()) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("interrupted while waiting for a transaction", e); //$NON-NLS-1$
      }
    }
    return active = new TransactionImpl(readOnly);
  }

  public synchronized Runnable createPrivilegedRunnable(final Runnable runnable) {
    final TransactionImpl transaction = active;
    if (transaction == null || transaction.owner != Thread.currentThread()) {
      throw new IllegalStateException("the caller does not own the active transaction"); //$NON-NLS-1$
    }
    return new Runnable() {
      public void run() {
        Thread owner = transaction.owner;
        transaction.owner = Thread.currentThread();
        try {
          runnable.run();
        } finally {
          transaction.owner = owner;
        }
      }
    };
  }

  private synchronized void end(TransactionImpl transaction) {
    active = transaction.parent;
    notifyAll();
  }

  private class TransactionImpl implements InternalTransaction {
    private final TransactionImpl parent = active;
    private final boolean readOnly;
    private final ChangeRecorder recorder;
    private volatile Thread owner = Thread.currentThread();
    private boolean rollingBack;
    private ChangeDescription change;

    TransactionImpl(boolean readOnly) {
      this.readOnly = readOnly;
      recorder = readOnly ? null : new ChangeRecorder(resourceSet);
    }

    public TransactionalEditingDomain getEditingDomain() {
      return TransactionalEditingDomainImpl.this;
    }

    public Thread getOwner() {
      return owner;
    }

    public boolean isReadOnly() {
      return readOnly;
    }

    public boolean isRollingBack() {
      return rollingBack;
    }

    public ChangeDescription getChangeDescription() {
      return change;
    }

    /**
     * Commit here only stops recording and ends the transaction; EMF's commit also runs pre-commit
     * listeners and validation and can throw RollbackException, which this stub never does.
     */
    public void commit() {
      if (recorder != null) {
        change = recorder.endRecording();
        recorder.dispose();
      }
      end(this);
    }

    public void rollback() {
      if (recorder != null) {
        rollingBack = true;
        try {
          recorder.endRecording().apply();
        } finally {
          recorder.dispose();
          rollingBack = false;
        }
      }
      end(this);
    }
  }
}
