package com.ibm.datatools.core.internal.ui.command;

import static org.junit.Assert.*;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.ui.plugin.DMPlugin;
import com.ibm.datatools.example.RenameColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
    seen.add(domain.getActiveTransaction().getOwner());
  };

  @Before
  public void setUp() throws Exception {
    RenameColumn.startHost();
    domain = (InternalTransactionalEditingDomain) DataToolsPlugin.getDefault().getEditingDomain();
    display = Display.getDefault();
  }

  /** Runs the work on another thread while this, the display thread, runs the event loop. */
  private void onWorker(Runnable work) throws InterruptedException {
    Thread worker = new Thread(() -> {
      try {
        work.run();
      } finally {
        display.wake();
      }
    });
    worker.start();
    while (worker.isAlive()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  @Test
  public void withoutTransactionTheCommandManagerRunsItInItsOwn() {
    DataToolsUICommandManager.INSTANCE.runCommand(record);
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
    assertNull(domain.getActiveTransaction());
  }

  @Test
  public void callerOwningTheTransactionRunsItPrivilegedOnTheDisplayThread() throws Exception {
    onWorker(() -> {
      Transaction transaction = domain.startTransaction(false);
      DataToolsUICommandManager.INSTANCE.runCommand(record);
      transaction.commit();
    });
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
  }

  @Test
  public void displayThreadOwningTheTransactionRunsAnotherThreadsRunnable() throws Exception {
    Transaction transaction = domain.startTransaction(false);
    onWorker(() -> DataToolsUICommandManager.INSTANCE.runCommand(record));
    transaction.commit();
    assertEquals(List.of(display.getThread(), display.getThread()), seen);
  }

  @Test
  public void aThirdThreadsTransactionIsLoggedAndNothingRuns() throws Exception {
    CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
    List<LogRecord> logged = new ArrayList<LogRecord>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        logged.add(record);
      }
      public void flush() {
      }
      public void close() {
      }
    };
    Logger.getLogger(DMPlugin.PLUGIN_ID).addHandler(handler);
    Thread owner = new Thread(() -> {
      Transaction transaction = domain.startTransaction(false);
      started.countDown();
      try {
        done.await();
      } catch (InterruptedException e) {
      }
      transaction.commit();
    });
    owner.start();
    started.await();
    try {
      DataToolsUICommandManager.INSTANCE.runCommand(record);
    } finally {
      done.countDown();
      owner.join();
      Logger.getLogger(DMPlugin.PLUGIN_ID).removeHandler(handler);
    }
    assertTrue(seen.isEmpty());
    assertEquals(1, logged.size());
    assertTrue(logged.get(0).getMessage().contains("Unable to create privileged runnable"));
  }

  @Test
  public void readOnlyTransactionRunsNothing() {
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
    assertNotNull(DataToolsUICommandManager.INSTANCE.runCommandWithResult(compute));
  }
}
