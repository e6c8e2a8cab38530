/*
 * Tests the command base through SetCommand, the composite's order and the core command manager's
 * rollback, all on the NAME column of the sample model. Each test reloads the sample into the
 * shared editing domain, and the teardown clears the resource set so changes never carry over.
 */
package com.ibm.datatools.core.internal.ui.command;

import static com.ibm.datatools.example.RenameColumn.*;
import static org.junit.Assert.*;

import com.ibm.datatools.core.DataToolsPlugin;

import java.util.Collections;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataToolsCommandTest {

  private Column column;

  @Before
  public void setUp() throws Exception {
    startHost();
    column = findColumn(load(ColumnSetCommandProviderTest.SAMPLE), "DEPARTMENT.NAME");
  }

  @After
  public void unload() {
    DataToolsPlugin.getDefault().getEditingDomain().getResourceSet().getResources().clear();
  }

  private SetCommand setName(String name) {
    return new SetCommand("", column, EcorePackage.eINSTANCE.getENamedElement_Name(), name);
  }

  @Test
  public void undoAndRedoGoToTheSubclassOnlyAfterARecordedChange() throws Exception {
    SetCommand set = setName("TITLE");
    // Undo before any execute returns OK and leaves the name as loaded, so the subclass is not
    // reached.
    assertTrue(set.undo(null, null).isOK());
    assertEquals("NAME", column.getName());
    run(set, EXECUTE);
    // Exactly the owner is recorded, once.
    assertEquals(Collections.singletonList(column), set.getAffectedObjects());
    run(set, UNDO);
    assertEquals("NAME", column.getName());
    run(set, REDO);
    assertEquals("TITLE", column.getName());
  }

  @Test
  public void isUndoableFollowsTheLastResult() throws Exception {
    // An undo that always ends with CANCEL.
    SetCommand set = new SetCommand("", column, EcorePackage.eINSTANCE.getENamedElement_Name(), "TITLE") {
      protected CommandResult doUndoWithResult(IProgressMonitor monitor, IAdaptable info) {
        return new CommandResult(Status.CANCEL_STATUS);
      }
    };
    run(set, EXECUTE);
    assertTrue(set.isUndoable());
    run(set, UNDO);
    // After that non-OK result the command no longer reports itself undoable.
    assertFalse(set.isUndoable());
  }

  @Test
  public void compositeUndoesInReverseOrder() {
    DataToolsCompositeCommand composite = new DataToolsCompositeCommand("");
    composite.compose(setName("TITLE"));
    // Both set the same column: reverse undo runs LABEL's undo back to TITLE, then TITLE's back to
    // NAME; in forward order the last undo would leave TITLE.
    composite.compose(setName("LABEL"));
    run(composite, EXECUTE);
    run(composite, UNDO);
    assertEquals("NAME", column.getName());
    run(composite, REDO);
    assertEquals("LABEL", column.getName());
  }

  @Test
  public void commandManagerRollsBackAFailingRunnable() {
    try {
      DataToolsPlugin.getDefault().getCommandManager().runCommand(() -> {
        // Changed inside the manager's transaction, so the rollback must bring NAME back.
        column.setName("TITLE");
        throw new IllegalStateException();
      });
      fail();
    } catch (IllegalStateException expected) {
    }
    assertEquals("NAME", column.getName());
  }

  @Test
  public void validateEditAndPlatformResourcePaths() {
    SetCommand set = setName("TITLE");
    Resource file = new ResourceImpl(URI.createFileURI("/tmp/model.dbm"));
    Resource platform = new ResourceImpl(URI.createURI("platform:/resource/proj/model.dbm"));
    // A null resource passes; a file URI passes too.
    assertTrue(set.validateEdit(null));
    assertTrue(set.validateEdit(file));
    // No workspace runs here, so the host's branch ends in validateEdit's own catch.
    assertFalse(set.validateEdit(platform));
    // The platform:/resource prefix is dropped, leaving the workspace path; a file URI has none
    // and gives null.
    assertEquals("/proj/model.dbm", DataToolsCommand.getPlatformResourcePath(platform));
    assertNull(DataToolsCommand.getPlatformResourcePath(file));
  }
}
