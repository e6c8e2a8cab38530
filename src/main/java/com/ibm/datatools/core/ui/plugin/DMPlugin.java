/*
 * The data tools UI plug-in: gives the workbench and writes the plug-in's log.
 */
package com.ibm.datatools.core.ui.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class DMPlugin extends Plugin {

  public static final String PLUGIN_ID = "com.ibm.datatools.core.ui"; //$NON-NLS-1$

  private static DMPlugin plugin;

  /**
   * Created once by the platform; the instance becomes the shared one.
   */
  public DMPlugin() {
    plugin = this;
  }

  public static DMPlugin getDefault() {
    return plugin;
  }

  public IWorkbench getWorkbench() {
    return PlatformUI.getWorkbench();
  }

  /**
   * Writes a message with the given IStatus severity and code into the plug-in's log.
   */
  public void writeLog(int severity, int code, String message, Throwable exception) {
    Level level = severity == IStatus.ERROR ? Level.SEVERE : severity == IStatus.WARNING ? Level.WARNING : Level.INFO;
    Logger.getLogger(PLUGIN_ID).log(level, code + ": " + message, exception); //$NON-NLS-1$
  }
}
