/*
 * Tests how DataToolsUICommandManager runs a runnable, depending on which thread owns the active
 * transaction. record adds two entries per run, the thread that ran it and the active
 * transaction's owner, so seen being empty means nothing ran. onWorker lets a second thread call
 * the manager while the display thread keeps dispatching, so work handed to the display thread can
 * run and the test can wait for the worker.
 */
package com.ibm.datatools.core.internal.ui.command;

import static org.junit.Assert.*;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.ui.plugin.DMPlugin;
import com.ibm.datatools.example.RenameColumn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;

public class DataToolsUICommandManagerTest {

  private InternalTransactionalEditingDomain domain;
  private Display display;
  /** What the runnable saw when it ran: its thread and the active transaction's owner. */
  private final List<Thread> seen = new ArrayList<Thread>();
  private final Runnable record = () -> {
    seen.add(Thread.currentThread());
    // The runnable expects a transaction to be active here; without one, getActiveTransaction
    // gives null and this throws.
    seen.add(domain.getActiveTransaction().getOwner());
  };

  @Before
  public void setUp() throws Exception {
    RenameColumn.startHost();
    domain = (InternalTransactionalEditingDomain) DataToolsPlugin.getDefault().getEditingDomain();
    display = Display.getDefault();
  }

  /** Runs the work on another thread while this, the display thread, runs the event loop. */
  private void onWorker(Runnable work) {
    AtomicBoolean done = new AtomicBoolean();
    new Thread(() -> {
      try {
        work.run();
      } finally {
        // In finally so the loop below ends even when the work throws; asyncExec also wakes the
        // sleeping display.
        display.asyncExec(() -> done.set(true));
      }
    }).start();
    while (!done.get()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  @Test
  public void withoutTransactionTheCommandManagerRunsItInItsOwn() {
    DataToolsUICommandManager.INSTANCE.runCommand(record);
    // Called on the display thread with no transaction, the runnable runs there inside a
    // transaction that thread owns, which is closed afterwards.
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
    assertNull(domain.getActiveTransaction());
  }

  @Test
  public void callerOwningTheTransactionRunsItPrivilegedOnTheDisplayThread() {
    onWorker(() -> {
      // The worker owns this transaction, yet the runnable still runs on the display thread, which
      // owns what it sees as active.
      Transaction transaction = domain.startTransaction(false);
      DataToolsUICommandManager.INSTANCE.runCommand(record);
      transaction.commit();
    });
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
  }

  @Test
  public void displayThreadOwningTheTransactionRunsAnotherThreadsRunnable() {
    // Here the display thread owns the transaction and the worker asks; the runnable again runs on
    // the display thread.
    Transaction transaction = domain.startTransaction(false);
    onWorker(() -> DataToolsUICommandManager.INSTANCE.runCommand(record));
    transaction.commit();
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
  }

  @Test
  public void aThirdThreadsTransactionIsLoggedAndNothingRuns() throws Exception {
    Transaction[] started = new Transaction[1];
    // A thread that starts a transaction and ends, leaving it open until the finally commits it.
    Thread owner = new Thread(() -> started[0] = domain.startTransaction(false));
    owner.start();
    owner.join();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    // Captures the plug-in's log so the warning can be checked.
    Logger.getLogger(DMPlugin.PLUGIN_ID).addHandler(handler);
    try {
      DataToolsUICommandManager.INSTANCE.runCommand(record);
    } finally {
      started[0].commit();
      Logger.getLogger(DMPlugin.PLUGIN_ID).removeHandler(handler);
    }
    // StreamHandler buffers, so the text is not in log until flushed.
    handler.flush();
    assertTrue(seen.isEmpty());
    // WARNING and the leading 0 come from writeLog's level mapping and its code prefix.
    assertTrue(log.toString().contains("WARNING: 0: DataToolsUICommandManager.runCommand; Unable to create privileged runnable"));
  }

  @Test
  public void readOnlyTransactionRunsNothing() {
    // A read-only transaction is active, so the runnable is not run at all.
    Transaction transaction = domain.startTransaction(true);
    DataToolsUICommandManager.INSTANCE.runCommand(record);
    transaction.commit();
    assertTrue(seen.isEmpty());
  }

  @Test
  public void runCommandWithResultReturnsWhatTheRunnableComputed() {
    RunnableWithResult<Object> compute = new RunnableWithResult<Object>() {
      private Object result;
      public void run() {
        result = domain.getActiveTransaction();
      }
      public Object getResult() {
        return result;
      }
    };
    // Non-null because the runnable ran inside a transaction.
    assertNotNull(DataToolsUICommandManager.INSTANCE.runCommandWithResult(compute));
  }
}
