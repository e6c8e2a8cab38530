/*
 * Example host: does the part of Eclipse that this command layer needs (the preference service,
 * the display, the two plug-in singletons), loads a DTP model file and renames one column through
 * SetCommand and ColumnSetCommandProvider's follow-up command, printing the check constraints and
 * foreign keys after execute, undo and redo.
 *
 *   RenameColumn MODEL.dbm TABLE.COLUMN NEW_NAME
 */
package com.ibm.datatools.example;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.internal.ui.command.ColumnSetCommandProvider;
import com.ibm.datatools.core.internal.ui.command.DataToolsCompositeCommand;
import com.ibm.datatools.core.internal.ui.command.DataToolsUICommandManager;
import com.ibm.datatools.core.internal.ui.command.SetCommand;
import com.ibm.datatools.core.ui.plugin.DMPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.datatools.modelbase.sql.constraints.CheckConstraint;
import org.eclipse.datatools.modelbase.sql.constraints.Constraint;
import org.eclipse.datatools.modelbase.sql.constraints.ForeignKey;
import org.eclipse.datatools.modelbase.sql.schema.SQLObject;
import org.eclipse.datatools.modelbase.sql.schema.SQLSchemaPackage;
import org.eclipse.datatools.modelbase.sql.tables.BaseTable;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class RenameColumn {

  public static final int EXECUTE = 0, UNDO = 1, REDO = 2;

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      fail("usage: RenameColumn MODEL.dbm TABLE.COLUMN NEW_NAME");
    }
    if (!new File(args[0]).isFile()) {
      fail("no model file " + args[0]);
    }
    startHost();
    Resource model = load(args[0]);
    Column column = findColumn(model, args[1]);
    if (column == null) {
      fail("no column " + args[1] + " in " + args[0]);
    }
    IUndoableOperation rename = rename(column, args[2]);
    String[] steps = {"execute", "undo", "redo"};
    for (int step = EXECUTE; step <= REDO; step++) {
      run(rename, step);
      System.out.println("after " + steps[step] + ":");
      System.out.print(describe(model));
    }
    System.exit(0);
  }

  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }

  /**
   * Starts the Eclipse preference service in-process, creates the display on this thread and the
   * plug-in singletons, once per process. A -Dosgi.instance.area given to the JVM is the instance
   * area whose preferences are read.
   */
  public static synchronized void startHost() throws Exception {
    if (DataToolsPlugin.getDefault() != null) {
      return;
    }
    Map<String, String> config = new HashMap<String, String>();
    config.put("osgi.parentClassloader", "app");
    config.put("org.osgi.framework.bootdelegation", "*");
    config.put("osgi.configuration.area", Files.createTempDirectory("config").toUri().toString());
    config.put("osgi.instance.area", System.getProperty("osgi.instance.area",
        Files.createTempDirectory("instance").toUri().toString()));
    Framework framework = new EquinoxFactory().newFramework(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    for (Class<?> inBundle : new Class<?>[] {SubMonitor.class, InstanceScope.class}) {
      context.installBundle("reference:"
          + inBundle.getProtectionDomain().getCodeSource().getLocation()).start();
    }
    Display.getDefault();
    new DataToolsPlugin();
    new DMPlugin();
  }

  /**
   * Loads a DTP model file (XMI) into the plug-in's editing domain.
   */
  public static Resource load(String path) {
    SQLSchemaPackage.eINSTANCE.getDatabase();
    ResourceSet resourceSet = DataToolsPlugin.getDefault().getEditingDomain().getResourceSet();
    resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("dbm", new XMIResourceFactoryImpl());
    return resourceSet.getResource(URI.createFileURI(new File(path).getAbsolutePath()), true);
  }

  /**
   * The column named TABLE.COLUMN in the model, or null.
   */
  public static Column findColumn(Resource model, String tableDotColumn) {
    for (EObject object : model.getContents()) {
      if (object instanceof BaseTable) {
        for (Object column : ((BaseTable) object).getColumns()) {
          if (tableDotColumn.equals(((BaseTable) object).getName() + '.' + ((Column) column).getName())) {
            return (Column) column;
          }
        }
      }
    }
    return null;
  }

  /**
   * The rename of the column and its follow-up commands, as one command.
   */
  public static DataToolsCompositeCommand rename(Column column, String newName) {
    String label = "Rename " + column.getName();
    DataToolsCompositeCommand rename = new DataToolsCompositeCommand(label);
    rename.compose(new SetCommand(label, column, EcorePackage.eINSTANCE.getENamedElement_Name(), newName));
    rename.compose(new ColumnSetCommandProvider().createPostSetCommand(label, column,
        EcorePackage.eINSTANCE.getENamedElement_Name(), newName));
    return rename;
  }

  /**
   * Executes, undoes or redoes the command through the UI command manager.
   */
  public static void run(IUndoableOperation command, int step) {
    DataToolsUICommandManager.INSTANCE.runCommand(() -> {
      try {
        if (step == EXECUTE) {
          command.execute(null, null);
        } else if (step == UNDO) {
          command.undo(null, null);
        } else {
          command.redo(null, null);
        }
      } catch (ExecutionException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * A line for each check constraint (its SQL) and foreign key (its member columns).
   */
  public static String describe(Resource model) {
    StringBuilder text = new StringBuilder();
    for (EObject object : model.getContents()) {
      if (object instanceof BaseTable) {
        for (Object constraint : ((BaseTable) object).getConstraints()) {
          String detail = null;
          if (constraint instanceof CheckConstraint) {
            detail = " " + ((CheckConstraint) constraint).getSearchCondition().getSQL();
          } else if (constraint instanceof ForeignKey) {
            detail = "";
            for (Object member : ((ForeignKey) constraint).getMembers()) {
              detail += " " + ((SQLObject) member).getName();
            }
          }
          if (detail != null) {
            text.append("  " + ((BaseTable) object).getName() + '.'
                + ((Constraint) constraint).getName() + ':' + detail + '\n');
          }
        }
      }
    }
    return text.toString();
  }
}
