/*
 * Builds the follow-up commands for renaming a column, all gathered into one composite command.
 * Check constraints that refer to the column have the old name replaced in their SQL and get a new
 * search condition. Unless a preference turns it off, each modeled foreign key that references a
 * unique constraint containing the column also gets a key-migration command.
 * getColumnReferenceIndices is the shared scanner behind both steps: it finds which check
 * constraints mention the name and at which offsets the name is replaced.
 */
package com.ibm.datatools.core.internal.ui.command;

import com.ibm.datatools.core.DataToolsPlugin;
import com.ibm.datatools.core.ui.command.SetCommandProvider;
import com.ibm.datatools.internal.core.util.ModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.datatools.connectivity.sqm.core.definition.DataModelElementFactory;
import org.eclipse.datatools.connectivity.sqm.core.definition.DatabaseDefinition;
import org.eclipse.datatools.connectivity.sqm.core.rte.ICatalogObject;
import org.eclipse.datatools.connectivity.sqm.internal.core.RDBCorePlugin;
import org.eclipse.datatools.modelbase.sql.constraints.CheckConstraint;
import org.eclipse.datatools.modelbase.sql.constraints.Constraint;
import org.eclipse.datatools.modelbase.sql.constraints.ForeignKey;
import org.eclipse.datatools.modelbase.sql.constraints.ReferenceConstraint;
import org.eclipse.datatools.modelbase.sql.constraints.SQLConstraintsPackage;
import org.eclipse.datatools.modelbase.sql.constraints.UniqueConstraint;
import org.eclipse.datatools.modelbase.sql.expressions.SQLExpressionsPackage;
import org.eclipse.datatools.modelbase.sql.expressions.SearchCondition;
import org.eclipse.datatools.modelbase.sql.schema.Dependency;
import org.eclipse.datatools.modelbase.sql.tables.BaseTable;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.datatools.modelbase.sql.tables.Table;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.gmf.runtime.common.core.command.ICommand;
import org.osgi.service.prefs.Preferences;

/**
 * Column-specific set command provider.  Updates check constraints and migrates keys when the name is changed.
 */

public class ColumnSetCommandProvider implements SetCommandProvider {
    
  /**
   * Quote characters that mark string literals (single) and delimited identifiers (double), whose
   * contents are shielded from replacement.
   */
  final private static String SINGLE_QUOTE = "\'";  //$NON-NLS-1$
  final private static String DOUBLE_QUOTE = "\""; //$NON-NLS-1$
  /**
   * Instance-scope preference node, fetched once at class load and read on every call for the
   * key-migration option.
   */
  private final static Preferences instanceNode = (new InstanceScope()).getNode("com.ibm.datatools.core.ui"); //$NON-NLS-1$
  
  /**
   * Generate the commands that follow a rename of the given column.
   * @param owner - column to modify
   * @param value - new column name
   * @return ICommand
   */
  public ICommand createPostSetCommand(String label, EObject owner, EStructuralFeature feature,
                                       Object value) {
    
    // Create composite parent command for this set command plus other set commands
    DataToolsCompositeCommand cmd = new DataToolsCompositeCommand(label);
    
    // Acquire old column name
    Column column = (Column)owner;
    // The column's current name is used as the old name, so the searches below find something only
    // if this runs before the new value is stored on the column.
    String oldColumnName = column.getName();
    
    // Step through check constraints for given column:
    //   1) fetch search condition
    //   2) replace instances of old name with new name
    //   3) create new search condition
    
    Iterator it = (getCheckConstraints(column)).iterator();
    while(it.hasNext()){
      CheckConstraint cc = (CheckConstraint)it.next();
      // A null operation means no replaceable occurrence was found, so that constraint adds
      // nothing to the composite.
      IUndoableOperation op = getCheckConstraintUpdateCommand(label, cc, value, oldColumnName);
      if(op != null) {
        cmd.compose(op);
      }  
    }
    
    // Check preference to see if keys should be automatically renamed
    boolean autoKeyMigration = instanceNode.getBoolean(
                                 "COM.IBM.DATATOOLS.CORE.UI.PREFERENCES.KEY.MIGRATION.RENAME_OPTION", true); //$NON-NLS-1$
    // The option defaults to true when unset; when it is off, only the check constraint updates
    // are returned.
    if (!autoKeyMigration) return cmd;
    
    // Step through reference constraints for a given column:
    //   1) fetch foreign keys
    //   2) for each foreign key, execute key migration out of foreign key to unique constraint
    //      using column update command as parent
    
    it = (getReferenceConstraints(column)).iterator();
    while (it.hasNext()) {
      ReferenceConstraint rc = (ReferenceConstraint) it.next();
      // Only unique constraints are followed, because the foreign keys that depend on the renamed
      // key column are reached through getForeignKey.
      if (rc instanceof UniqueConstraint) {
        UniqueConstraint uc = (UniqueConstraint) rc;
        Iterator fkItor = uc.getForeignKey().iterator();
        while (fkItor.hasNext()) {
          ForeignKey fk = (ForeignKey) fkItor.next();
          // Foreign keys loaded from a live catalog are left alone; only modeled keys are
          // migrated.
          if (fk instanceof ICatalogObject) {
            continue;
          } else {
            EAnnotation annotation =
                fk.getEAnnotation(RDBCorePlugin.FK_MODELING_RELATIONSHIP);
            // Keys without the modeling-relationship annotation are skipped. A missing identifying
            // detail gives Boolean.valueOf(null), which is false, so such a key migrates as
            // non-identifying.
            if (annotation != null) {
              String isIdentifyingString =
                  annotation.getDetails().get(
                      RDBCorePlugin.FK_IS_IDENTIFYING_RELATIONSHIP);
              ICommand keyMigrationCmd =
                  new KeyMigrationCommand("", uc, fk, //$NON-NLS-1$
                      Boolean.valueOf(isIdentifyingString).booleanValue(), column);
              cmd.compose(keyMigrationCmd);
            }
          }
        }
      }
    }
    
    // The composite may be empty when no constraint is affected.
    return cmd;
  }

  /**
   * 
   * @param label - text for operation
   * @param cc - check constraint 
   * @param value - new column name
   * @param oldColumnName - old column name
   * 
   * @return IUndoableOperation
   */
  private IUndoableOperation getCheckConstraintUpdateCommand (String label, 
                                                              CheckConstraint cc, 
                                                              Object value, String oldColumnName) { 
    
    // Pull current search condition
    SearchCondition sc = cc.getSearchCondition();
    // The new value is cast to String. A null result means the old name never appears outside
    // quotes or inside another identifier, so no command is made.
    String newSql = getUpdatedCheckConstraintSQL(sc.getSQL(), (String)value, oldColumnName);
    if (newSql == null) return null;
    
    // Generate new search condition for new constraint SQL
    DatabaseDefinition def = DataToolsPlugin.getDefault().getDatabaseDefinitionRegistry().
                               getDefinition(ModelHelper.getDatabase(cc.getBaseTable().getSchema()));
    // The factory comes from the definition for the database that owns the constraint's table, so
    // the new SearchCondition is of that database's type.
    DataModelElementFactory factory = def.getDataModelElementFactory();
    SearchCondition newSc = (SearchCondition) factory.create(SQLExpressionsPackage.eINSTANCE.getSearchConditionDefault());
    newSc.setSQL(newSql);
    
    // Generate transactional command to set new search condition into check constraint
    return new SetCommand(label, cc, SQLConstraintsPackage.eINSTANCE.getCheckConstraint_SearchCondition(), newSc);
    
  }
  
  /**
   * getUpdatedCheckConstraintSQL
   * 
   * Parses a compound check constraint SQL string for instances of old column name and replaces
   * them with new name.  Returns null if no instances of old name found. 
   * 
   * @param oldSql - old SQL string
   * @param newName - new column name
   * @param oldName - old column name
   * @return String
   */
   
  private String getUpdatedCheckConstraintSQL(String oldSql, String newName, String oldName){
    
    // Fetch possible indices for column replacements
    List<Integer> occurrenceIdxs = getColumnReferenceIndices(oldSql, oldName);
    
    // Example: oldSql "A > 0 AND A < 10" with oldName "A" gives offsets [0, 10], because the A in
    // AND is dropped as it is followed by N.
    if(occurrenceIdxs.size() > 0){
      
      // Buffer to build new SQL
      StringBuffer newSql = new StringBuffer(oldSql.length()+10);
      
      int startIdx = 0;
      
      // Iterate through new name insertion
      for(int i=0; i< occurrenceIdxs.size(); i++){
        // Copies the text between the previous match and this one. With the example, this copies
        // "" then " > 0 AND ", inserting the new name after each.
        newSql.append(oldSql.substring(startIdx, occurrenceIdxs.get(i).intValue()));
        newSql.append(newName); 
        // Offsets are ascending and do not overlap, so each copy starts just past the previous
        // match.
        startIdx = occurrenceIdxs.get(i).intValue() + oldName.length();
      }
      if (startIdx < oldSql.length()) {
        // Appends the tail after the last match; the example gives "B > 0 AND B < 10" for newName
        // "B".
        newSql.append(oldSql.substring(startIdx));
      }
      // Return built new SQL
      return newSql.toString();
    }
    // Null tells the caller that the SQL needs no change.
    return null;
  }
  
  /**
   * getColumnReferenceIndices
   * 
   * Return list of index values for which column name may be replaced.  Filters out instances
   * which are in single or double quotes as well as those that might be part of other names, such
   * as TYPE_A when replacing TYPE.
   * 
   * @param sql - complete check constraint search condition SQL
   * @param colName - column name of interest
   * @return List<Integer>
   */
   
  private List<Integer> getColumnReferenceIndices(String sql, String colName){
    
    // An empty list is returned for null SQL or a null name, as well as when nothing matches.
    List<Integer> occurrenceIdxs = new ArrayList<Integer>();
    
    if (sql != null && colName != null) {
      // Convert to upper case since not case sensitive and to handle combined words
      String uCSql = sql.toUpperCase();
      // Both strings are uppercased so that matching ignores case. The offsets found are then used
      // against the original sql.
      String uCColName = colName.toUpperCase();
  
      // Fetch possible indices for column replacements
      int startIdx = 0;
      int position = -1;
      // The scan is non-overlapping: each search resumes just past the previous match.
      while ((position = uCSql.indexOf(uCColName, startIdx)) >= 0) {
        occurrenceIdxs.add(Integer.valueOf(position));
        startIdx = position + uCColName.length();
      }
      
      if(occurrenceIdxs.size() > 0){  
        
        // Check to see if any instances are within single or double quotes and remove
      
        // Single quote pairs
        List<Integer> singleQuoteStartIdxs = new ArrayList<Integer>();
        List<Integer> singleQuoteEndIdxs = new ArrayList<Integer>();
        
        // Double quote pairs
        List<Integer> doubleQuoteStartIdxs = new ArrayList<Integer>();
        List<Integer> doubleQuoteEndIdxs = new ArrayList<Integer>();
       
        // Check for instances of quotes 
        startIdx = 0;
        position = -1;
        // Both positions start at 0 so that the pair-finding loop runs at least once.
        int sQuotePosition = 0;
        int dQuotePosition = 0;
        
        // Walk through looking for single or double quote pairs
        while((sQuotePosition >= 0) || (dQuotePosition >= 0)){
          // Each pass takes whichever quote comes first from startIdx as an opener and closes it
          // at the next quote of the same kind. A quote of the other kind inside the region is
          // therefore ignored. For 'a"b' = "c" this gives a single region 0..4 and a double region
          // 8..10.
          sQuotePosition = uCSql.indexOf(SINGLE_QUOTE, startIdx);
          dQuotePosition = uCSql.indexOf(DOUBLE_QUOTE, startIdx);
          
          if((sQuotePosition >= 0) || (dQuotePosition >= 0)){
            // Handle single quote case
            if((sQuotePosition >= 0) && ((dQuotePosition < 0) || sQuotePosition < dQuotePosition)){
              position = uCSql.indexOf(SINGLE_QUOTE, sQuotePosition + 1);
              if (position >= 0) {
                // Save open and close position of quoted text
                singleQuoteStartIdxs.add(Integer.valueOf(sQuotePosition));
                singleQuoteEndIdxs.add(Integer.valueOf(position));
                // The next pass resumes after the closing quote. An unmatched quote ends the
                // search, so occurrences after it are not treated as quoted.
                startIdx = position + 1;
              } else {
                // Unmatched quote, stop looking for pairs
                break;
              }
              // Handle double quote case
            } else if ((dQuotePosition >= 0) && ((sQuotePosition < 0) || dQuotePosition < sQuotePosition)) {
              position = uCSql.indexOf(DOUBLE_QUOTE, dQuotePosition + 1);
              if (position >= 0) {
                // Save open and close position of quoted text
                doubleQuoteStartIdxs.add(Integer.valueOf(dQuotePosition));
                doubleQuoteEndIdxs.add(Integer.valueOf(position));
                startIdx = position + 1;
              } else {
                // Unmatched quote, stop looking for pairs
                break;
              }
            }
          } 
        }
        
        // Fetch quoted entries and test to see if they are encompassed within quoted text
        Iterator<Integer> occIt = occurrenceIdxs.iterator();
        
        // Labelled so that the inner region loops can move straight on to the next occurrence.
        NEXT: while(occIt.hasNext()){
          
          int occurrenceIdx = occIt.next().intValue();
          
          // Check against protected double quote entries
          if(doubleQuoteStartIdxs.size() > 0){
        
            for(int i=0; i<doubleQuoteStartIdxs.size(); i++){
              // The comparisons are strict, so only text between the two quote characters counts
              // as inside the region.
              if(occurrenceIdx > doubleQuoteStartIdxs.get(i).intValue() && 
                 occurrenceIdx < doubleQuoteEndIdxs.get(i).intValue()){
        
                // Check case sensitive inclusion here.  If not the case, remove from list.
                if(!sql.substring(doubleQuoteStartIdxs.get(i).intValue() + 1, 
                       doubleQuoteEndIdxs.get(i).intValue()).equals(colName)) {
        
                  // A double-quoted occurrence is kept only when the whole quoted text equals
                  // colName exactly, including case. For colName ID, "ID" is kept, while "id" and
                  // "ID2" are removed.
                  occIt.remove();
                }
                // A kept delimited identifier skips the neighbouring-character tests, since its
                // neighbours are the quotes.
                continue NEXT;
              }
            }
          }
          
          // Check against protected single quote entries
          if(singleQuoteStartIdxs.size() > 0){
            for(int i=0; i<singleQuoteStartIdxs.size(); i++){
              if(occurrenceIdx > singleQuoteStartIdxs.get(i).intValue() && 
                 occurrenceIdx < singleQuoteEndIdxs.get(i).intValue()){
                // Any occurrence inside single quotes is literal text and is always dropped.
                occIt.remove();
                continue NEXT; 
              }
            }
          }
          
          // Test for any numeric/alpha characters adjacent to column entry
          
          // Check for numeric/alpha preceding character
          if(occurrenceIdx > 0){
            // A letter, digit or underscore before the match means it is the tail of a longer
            // name; for colName TYPE, MY_TYPE is dropped.
            char adjChar = sql.charAt(occurrenceIdx - 1);
            if(Character.isLetterOrDigit(adjChar) || adjChar == '_'){
              occIt.remove();
              continue;
            }
          }
          
          // Check for numeric/alpha following character
          if(occurrenceIdx + colName.length() < sql.length()){
            // The same test applies to the character just after the match; for colName TYPE,
            // TYPE_A is dropped.
            char adjChar = sql.charAt(occurrenceIdx + colName.length());
            if(Character.isLetterOrDigit(adjChar) || adjChar == '_' ){
              occIt.remove();
              continue ;
            }
          }
        } 
      }
    }
    return occurrenceIdxs;
  }
  
  /**
   * Return true if the given EStructuralFeature is supported by this set command provider.
   * 
   * @param feature the EStructuralFeature in question
   */
  public boolean supports(EStructuralFeature feature) {
    // Only changes to the name feature trigger this provider.
    return (feature == EcorePackage.eINSTANCE.getENamedElement_Name());
  }
  
  /**
   * @param column the Column being updated
   * @return Collection
   */
  private Collection getReferenceConstraints(Column column) {
    // Returns reference constraints of the owning table whose members include the column. Only a
    // BaseTable is searched, so columns of other table kinds yield an empty list.
    List constraints = new LinkedList();
    Table table = column.getTable();
    if (table instanceof BaseTable) {
      Iterator it = ((BaseTable)table).getConstraints().iterator();
      while (it.hasNext()) {
        Constraint constraint = (Constraint)it.next();
        if (constraint instanceof ReferenceConstraint) {
          ReferenceConstraint rc = (ReferenceConstraint)constraint;
          // Membership is tested with contains on the constraint's member list.
          if (rc.getMembers().contains(column))
            constraints.add(rc);
        }
      }
    }
    return constraints;
  }

  /**
   * @param column the Column being updated
   * @return Collection
   */
  private Collection getCheckConstraints(Column column) {
    List constraints = new LinkedList();
    Table table = column.getTable();
    if (table instanceof BaseTable) {
      Iterator it = ((BaseTable)table).getConstraints().iterator();
      while (it.hasNext()) {
        Constraint constraint = (Constraint)it.next();
        if (constraint instanceof CheckConstraint) {
          CheckConstraint cc = (CheckConstraint)constraint;
          List dependencies = cc.getDependencies();
          // An explicit dependency on the column is checked first, before any text search.
          if (dependencies != null && dependencies.size() > 0) {
            Iterator depIt = dependencies.iterator();
            boolean dependsOnColumn = false;
            while (depIt.hasNext()) {
              Dependency dep = (Dependency)depIt.next();
              EObject depObject = dep.getTargetEnd();
              // Compared by identity: only a dependency whose target is this very column object
              // counts.
              if(depObject == column){
                dependsOnColumn = true;
                break;
              }
            }
            if (dependsOnColumn) {
              constraints.add(cc);
              // The continue keeps a constraint found by dependency from being added a second time
              // by the text check.
              continue;
            }
          }
            
          // Check to see if column name matches string forms of search condition
          String sql = cc.getSearchCondition().getSQL();
            
          // Falls back to scanning the condition's SQL for the column's current name, using the
          // same filtering as the replacement step.
          if(getColumnReferenceIndices(sql, column.getName()).size() > 0){
            constraints.add(cc);
          }
        }  
      }
    }
    return constraints;
  }
}
