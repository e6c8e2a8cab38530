/*
 * Gives the follow-up command for a change of one feature of a model object.
 */
package com.ibm.datatools.core.ui.command;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.common.core.command.ICommand;

public interface SetCommandProvider {

  /**
   * The command to run after the feature of owner is set to value.
   */
  ICommand createPostSetCommand(String label, EObject owner, EStructuralFeature feature, Object value);

  /**
   * True if this provider makes follow-up commands for the feature.
   */
  boolean supports(EStructuralFeature feature);
}
