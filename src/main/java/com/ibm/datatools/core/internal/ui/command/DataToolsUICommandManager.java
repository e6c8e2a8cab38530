/*
 * Runs a Runnable against the data tools editing domain from any thread, choosing the path from
 * the domain's active transaction. With no transaction, the runnable goes to the command manager
 * on the display thread. A read-only transaction, or one in another domain, means nothing is run.
 * If another thread owns the transaction, the display thread wraps the runnable in a privileged
 * runnable; if the transaction is gone by then, the command manager runs it. If the current thread
 * owns it, a privileged runnable is run on the display thread. Callers use the shared INSTANCE.
 */
package com.ibm.datatools.core.internal.ui.command;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.commands.DataToolsCommandManager;
import com.ibm.datatools.core.ui.plugin.DMPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.swt.widgets.Display;

public class DataToolsUICommandManager {

   /**
    * Both fields are read from the plugin once, when INSTANCE is created.
    */
   private final TransactionalEditingDomain editingDomain =
         DataToolsPlugin.getDefault().getEditingDomain();
   private final DataToolsCommandManager manager =
         DataToolsPlugin.getDefault().getCommandManager();
   
   public static final DataToolsUICommandManager INSTANCE =
       new DataToolsUICommandManager();
   
   public void runCommand(final Runnable runnable) {
      InternalTransactionalEditingDomain domain =
          (InternalTransactionalEditingDomain) editingDomain;
        Transaction transaction = domain.getActiveTransaction();
        // No active transaction, so the command manager can start its own on the display thread.
        if (transaction == null) {
           Display.getDefault().syncExec(new Runnable() {
              public void run() {
                 manager.runCommand(runnable);
              }
           });
        } else {
          if (transaction == null
              || transaction.isReadOnly()
              || !transaction.getEditingDomain().equals(
                  editingDomain)) {
             // read-only or foreign transaction, nothing is run
             return;
          } else if (transaction.getOwner() != Thread.currentThread()) {
                // consider this a disconnected context, but just for the current thread,
                // not the transaction initiator
                Display.getDefault().syncExec(new Runnable() {
                   // The transaction is checked again on the display thread, because it may have
                   // ended between the check above and this run.
                   public void run() {
                      // I need to invoke the runnable in a privileged context.  Therefore, I must first acquire the active
                      // transaction from my editing domain
                      Transaction transaction = domain.getActiveTransaction();
                      if (transaction != null) {
                          // ok, ready to do some work in a privileged context
                          Runnable run = null;
                          try {
                              run =
                                editingDomain.createPrivilegedRunnable(runnable);
                          } catch (Exception e1) {
                              DMPlugin.getDefault().writeLog(IStatus.WARNING, 0,
                                "DataToolsUICommandManager.runCommand; Unable to create privileged runnable; " + //$NON-NLS-1$
                                "transaction owner = " + transaction.getOwner().getName() + //$NON-NLS-1$
                                " current caller = " + Thread.currentThread().getName(), null); //$NON-NLS-1$
                          }
                          // If the privileged runnable could not be created, only a warning is
                          // logged and the runnable does not run.
                          if (run != null) {
                              run.run();
                          }
                      } else {
                          manager.runCommand(runnable);                         
                      }
                   }
                });
          } else { // the current thread owns the transaction
             // invoke the runnable in a privileged context on the display thread
            Runnable run = editingDomain.createPrivilegedRunnable(runnable);
            // The privileged runnable lets the display thread work inside the transaction owned by
            // this thread. syncExec blocks until it finishes.
            Display.getDefault().syncExec(run);
          }
        }
   }
   
   /**
    * Invoke the specified runnable in a privileged state.  This method is synchronous
    */
   public Object runCommandWithResult(final RunnableWithResult runnable) {
      runCommand(runnable);
      // Every path that runs the runnable is synchronous, so its result is ready here. When the
      // runnable was skipped, getResult returns whatever the runnable already holds.
      return runnable.getResult();
   }
}
