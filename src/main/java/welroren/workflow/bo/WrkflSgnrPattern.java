/*
 * Describes a signer pattern bound to an organisation, a workflow context and a workflow action,
 * with a note, flags, a signer type and a step access id. The Entity base takes its attribute list
 * from defAttributes, which also names shortName, dateCreated and createdBy; those are inherited,
 * not declared here. validate enforces length limits on the three text fields.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class WrkflSgnrPattern extends Entity {

  private static final long serialVersionUID = 20240119001L;
  
  private String note;
  private Long orgId;
  private Long workflowContextId;
  private Long workflowActionId;
  private Boolean active;
  private Boolean mustSetNote;       // Note is mandatory
  
  private Integer wrkflContextIndex;
  
  private Boolean placeHolderExtern;
  private String altWflActionName;
  
  private Integer wflSignerType;
  
  private Long wrkflStepAccessId;
  
  /**
   * The order here differs from the field order, and the first three names refer to inherited
   * state, for example the getShortName used in validate.
   */
  private static final String[] attributeNames = new String[] {
      "shortName",
      "dateCreated",
      "createdBy",
      "orgId",
      "active",
      "workflowContextId",
      "wrkflContextIndex",
      "note",
      "mustSetNote",
      "wflSignerType",
      "placeHolderExtern",
      "workflowActionId",
      "altWflActionName",
      "wrkflStepAccessId"
    };
  
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
               
  /**
   * @see Entity#validate()
   * 
   */
  @Override
  public void validate() throws FieldValidationException {
      
    // Checks run in order and the first failure throws. A 300-char shortName with a 5000-char note
    // reports only the ShortName error. Null values pass every check.
    String shortName = getShortName();
    
    // Length counts Java chars: 255 passes, and 256 throws TOO_LONG with 255 as the limit.
    if (shortName != null && shortName.length() > 255) {
      throw new FieldValidationException(this, "ShortName", BoErrorType.TOO_LONG, 255);
    }
    
    String note = getNote();
    // The note allows up to 4000 chars, far more than the 255 for the two name fields.
    if (note != null && note.length() > 4000) {
      throw new FieldValidationException(this, "Note", BoErrorType.TOO_LONG, 4000);
    }
    
    String altWflActionName = getAltWflActionName();
    // The label passed in the exception is capitalised, unlike the attribute name in
    // attributeNames.
    if (altWflActionName != null && altWflActionName.length() > 255) {
      throw new FieldValidationException(this, "AltWflActionName", BoErrorType.TOO_LONG, 255);
    }
    
  }


  public String getNote() {
    return note;
  }


  public void setNote(String note) {
    this.note = note;
  }

  
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }


  public Long getWorkflowContextId() {
    return workflowContextId;
  }


  public void setWorkflowContextId(Long workflowContextId) {
    this.workflowContextId = workflowContextId;
  }


  public Long getWorkflowActionId() {
    return workflowActionId;
  }


  public void setWorkflowActionId(Long workflowActionId) {
    this.workflowActionId = workflowActionId;
  }


  public void setActive(Boolean active) {
    this.active = active;
  }

  
  public void setMustSetNote(Boolean mustSetNote) {
    this.mustSetNote = mustSetNote;
  }


  public Integer getWrkflContextIndex() {
    return wrkflContextIndex;
  }


  public void setWrkflContextIndex(Integer wrkflContextIndex) {
    this.wrkflContextIndex = wrkflContextIndex;
  }


  /**
   * Boxed flags may return null when never set, so unboxing them directly can throw.
   */
  public Boolean getPlaceHolderExtern() {
    return placeHolderExtern;
  }


  public void setPlaceHolderExtern(Boolean placeHolderExtern) {
    this.placeHolderExtern = placeHolderExtern;
  }


  public String getAltWflActionName() {
    return altWflActionName;
  }


  public Integer getWflSignerType() {
    return wflSignerType;
  }


  public void setWflSignerType(Integer wflSignerType) {
    this.wflSignerType = wflSignerType;
  }
  
  
  public Long getWrkflStepAccessId() {
	return wrkflStepAccessId;
  }


  public void setWrkflStepAccessId(Long wrkflStepAccessId) {
	this.wrkflStepAccessId = wrkflStepAccessId;
  }
  
}
