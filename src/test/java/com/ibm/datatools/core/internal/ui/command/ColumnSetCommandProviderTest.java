/*
 * Tests the follow-up commands that a column rename brings, on the sample model loaded into the
 * shared editing domain. Setup starts the host once per process and loads the sample, and the
 * teardown empties the resource set so the next load reads the file again. Renames go through
 * RenameColumn.rename and run, so each is the SetCommand and the provider's post-set command in
 * one composite, checked by describe's text after execute, undo and redo.
 */
package com.ibm.datatools.core.internal.ui.command;

import static com.ibm.datatools.example.RenameColumn.*;
import static org.junit.Assert.*;

import com.ibm.datatools.core.DataToolsPlugin;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.datatools.modelbase.sql.constraints.CheckConstraint;
import org.eclipse.datatools.modelbase.sql.expressions.SearchCondition;
import org.eclipse.datatools.modelbase.sql.schema.Dependency;
import org.eclipse.datatools.modelbase.sql.schema.SQLSchemaFactory;
import org.eclipse.datatools.modelbase.sql.tables.BaseTable;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

public class ColumnSetCommandProviderTest {

  static final String SAMPLE = "src/main/java/com/ibm/datatools/example/sample.dbm";
  /**
   * Preference under the UI plug-in's node; false turns key migration off.
   */
  static final String KEY = "COM.IBM.DATATOOLS.CORE.UI.PREFERENCES.KEY.MIGRATION.RENAME_OPTION";

  private Resource model;
  private BaseTable department;

  @Before
  public void setUp() throws Exception {
    startHost();
    model = load(SAMPLE);
    department = (BaseTable) findColumn(model, "DEPARTMENT.ID").getTable();
  }

  @After
  public void unload() {
    // Without this, getResource would hand the next test the resource already changed by this one.
    DataToolsPlugin.getDefault().getEditingDomain().getResourceSet().getResources().clear();
  }

  /**
   * Null when the department table has no check constraint of that name.
   */
  private CheckConstraint check(String name) {
    for (Object constraint : department.getConstraints()) {
      if (constraint instanceof CheckConstraint && ((CheckConstraint) constraint).getName().equals(name)) {
        return (CheckConstraint) constraint;
      }
    }
    return null;
  }

  @Test
  public void renameRewritesNamingConstraintsAndMigratesKeys() {
    // CK_NAME holds 'ID' only inside a string literal and as part of MANAGER_ID, so renaming ID
    // must leave its condition object as it is.
    SearchCondition untouched = check("CK_NAME").getSearchCondition();
    DataToolsCompositeCommand rename = rename(findColumn(model, "DEPARTMENT.ID"), "DEPTNO");
    // Taken before execute, so undo is checked against the model as loaded.
    String before = describe(model);
    String after = "  DEPARTMENT.CK_ID: DEPTNO > 0 AND DEPTNO < 1000\n"
        + "  DEPARTMENT.CK_NAME: NAME <> 'ID' AND MANAGER_ID > 0\n"
        + "  EMPLOYEE.FK_DEPT: DEPTNO\n";
    run(rename, EXECUTE);
    assertEquals(after, describe(model));
    assertSame(untouched, check("CK_NAME").getSearchCondition());
    run(rename, UNDO);
    assertEquals(before, describe(model));
    run(rename, REDO);
    assertEquals(after, describe(model));
  }

  @Test
  public void keysStayWhenMigrationIsOff() {
    Preferences node = InstanceScope.INSTANCE.getNode("com.ibm.datatools.core.ui");
    // Written for this test alone; the finally removes it so the other tests run with the default.
    node.putBoolean(KEY, false);
    try {
      run(rename(findColumn(model, "DEPARTMENT.ID"), "DEPTNO"), EXECUTE);
    } finally {
      node.remove(KEY);
    }
    assertTrue(describe(model).contains("DEPTNO > 0"));
    // FK_DEPT keeps ID, while CK_ID is still rewritten to DEPTNO.
    assertTrue(describe(model).contains("EMPLOYEE.FK_DEPT: ID\n"));
  }

  @Test
  public void dependentConstraintThatDoesNotNameTheColumnGetsNoCommand() {
    Column column = findColumn(model, "DEPARTMENT.NAME");
    // CK_ID is made to depend on NAME though its SQL never names NAME, so a dependency alone must
    // not produce a rewrite.
    Dependency dependency = SQLSchemaFactory.eINSTANCE.createDependency();
    dependency.setTargetEnd(column);
    check("CK_ID").getDependencies().add(dependency);
    SearchCondition condition = check("CK_ID").getSearchCondition();
    run(rename(column, "TITLE"), EXECUTE);
    assertSame(condition, check("CK_ID").getSearchCondition());
    // CK_NAME, which does name NAME, still gets rewritten.
    assertTrue(describe(model).contains("TITLE <> 'ID'"));
  }

  @Test
  public void supportsTheNameFeatureOnly() {
    ColumnSetCommandProvider provider = new ColumnSetCommandProvider();
    assertTrue(provider.supports(EcorePackage.eINSTANCE.getENamedElement_Name()));
    // Any feature other than the name, such as annotations, gets no follow-up commands.
    assertFalse(provider.supports(EcorePackage.eINSTANCE.getEModelElement_EAnnotations()));
  }
}
