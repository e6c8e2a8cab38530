/*
 * Base class for transactional commands that run on the data tools editing domain. Subclasses do
 * the real undo and redo work in doUndoWithResult and doRedoWithResult. This class calls them only
 * when the transaction recorded a change, and during a rollback it reapplies the recorded change
 * instead. It also gathers affected objects and offers validateEdit. validateEdit turns an EMF
 * resource's platform URI into a workspace path and asks the workspace to validate editing of that
 * file.
 */
package com.ibm.datatools.core.internal.ui.command;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.commands.DataToolsCommandManager;
import com.ibm.datatools.core.ui.plugin.DMPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.emf.commands.core.command.AbstractTransactionalCommand;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract implementation of a DataToolsCommand whose undo and redo
 * are delegated to the subclass while the recorded change is available.
 */

public abstract class DataToolsCommand 
  extends AbstractTransactionalCommand 
  implements IDataToolsCommand {

  /**
   * The command manager, obtained from the plugin. It is not used here and is kept for subclasses.
   */
  protected final DataToolsCommandManager manager;
  /**
   * The same domain is given to the superclass; it is kept here with its internal type so that
   * doUndo can query the active transaction.
   */
  private final InternalTransactionalEditingDomain domain;
	/**
	 * getAffectedObjects returns this list itself, so callers see later additions and share its
	 * state.
	 */
	private List affectedObjects = new LinkedList();
  /**
   * Static, so one flag guards re-entry across every instance and thread.
   */
  private static boolean VALIDATING_EDIT = false;

  /**
   * Constructor for DataToolsCommand.
   * @param label - the text for the command
   */
  protected DataToolsCommand(String label)
  {
    super(DataToolsPlugin.getDefault().getEditingDomain(), label, Collections.EMPTY_LIST);
    
    this.manager =
      DataToolsPlugin.getDefault().getCommandManager();
    this.domain =
      (InternalTransactionalEditingDomain) DataToolsPlugin.getDefault().getEditingDomain();  
  }
  
  /**
   * Returns true if undoable (status is ok).
   * 
   * @see org.eclipse.core.commands.operations.IUndoableOperation#isUndoable()
   */
  public boolean isUndoable() {
    // Undo is offered only when the last command result has an OK status.
    return (getCommandResult().getStatus().isOK());
  }
  
  /**
   * Returns true.
   */
  public boolean isRedoable() {
    return true;
  }

  /**
   * Get list of affected object
   * @return collection
   */
  public Collection getAffectedObjects(){
    return affectedObjects;
  }
  
  /**
   * Add an object to the affected objects list
   * @param obj - new object
   */
  protected void addAffectedObject(Object obj){
    affectedObjects.add(obj);
  }
  
  /**
   * Add objects to the affected objects list
   * @param objs - new objects
   */
  protected void addAffectedObjects(List objs){
    affectedObjects.addAll(objs);
  }
  
  /**
   * Performs the actual undo and returns its result.
   */
  protected abstract CommandResult doUndoWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException ;

  /**
   * Performs the actual redo and returns its result.
   */
  protected abstract CommandResult doRedoWithResult(IProgressMonitor monitor, IAdaptable info) throws ExecutionException ;
  
  /**
   * Returns true for a null resource or a URI that is not a platform URI. It returns false on
   * re-entry, or when validation throws, since the catch logs the error and leaves isOK false.
   */
  protected boolean validateEdit(Resource resource) {

    // Avoid re-entrant calling
    if (VALIDATING_EDIT) {
      System.err.println("validate edit re-entered!");
      return false;
    }

    // return true if resource is NULL
    if(resource == null) return true;

    // The flag is set before the try and cleared after the catch. Because every Throwable is
    // caught, the reset is always reached.
    VALIDATING_EDIT = true;
    boolean isOK = false;

    try {
      String file = getPlatformResourcePath(resource);

      // file name is null so the resource cannot be on disk.
      if (file == null) {
        isOK = true;
      } else {
        IWorkspace space = ResourcesPlugin.getWorkspace();
        IPath path = new Path(file);
        IFile f = space.getRoot().getFile(path);
        // A null shell is passed when no workbench window is active.
        Shell shell = DMPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow() == null
            ? null : DMPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        isOK =
          ResourcesPlugin.getWorkspace().validateEdit(new IFile[]{f}, shell).isOK();
      }
    } catch (Throwable e) {
      DMPlugin.getDefault().writeLog(IStatus.ERROR, 0,
        "DataToolsCommand.validateEdit; Unable to validate edit of " + resource.getURI(), e); //$NON-NLS-1$
    }

    VALIDATING_EDIT = false;
    return isOK;
  }
  
  /**
   * Example: platform:/resource/proj/model.dbm has segments [resource, proj, model.dbm], which
   * gives "/proj/model.dbm". Other schemes return null.
   */
  public static String getPlatformResourcePath(Resource resource) {
    URI uri = resource.getURI();

    if (uri == null)
      return null;

    String scheme = uri.scheme();

    if (scheme != null && scheme.equals("platform")) {
      StringBuffer platformResourcePath = new StringBuffer();

      int size = uri.segmentCount();

      // Start at 1 instead of 0 to skip the first segment
      for (int i = 1; i < size; i++) {
        platformResourcePath.append('/');
        platformResourcePath.append(uri.segment(i));
      }

      return platformResourcePath.toString();
    } else
      return null;
  }
  

  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.emf.transaction.impl.EMFUndoOperation#doUndo(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.core.runtime.IAdaptable)
   */
  protected IStatus doUndo(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException {

    InternalTransaction active = domain.getActiveTransaction();

    if (getChange() != null) {
      // Outside a rollback, the subclass's undo runs and its result is stored. Inside a rollback,
      // the recorded change is reapplied directly.
      if( active == null || !active.isRollingBack() ){
        // Perform actual domain level undo unless we are in a rollback
        CommandResult result = doUndoWithResult(monitor, info);
        setResult(result);
        return result.getStatus();
      } else {
        // we were requested to roll-back, apply the recorded change
        getChange().apply();
      }
    }
    // With no recorded change there is nothing to undo, so OK is returned.
    return Status.OK_STATUS;
  } 

  protected IStatus doRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    
    // Redo delegates to the subclass only when a change was recorded; otherwise it reports OK
    // without doing anything.
    if( getChange() != null ){
      CommandResult result = doRedoWithResult(monitor, info);
      setResult(result);
      return result.getStatus();
    }
    
    return Status.OK_STATUS;
  }
}
