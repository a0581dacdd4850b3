package seltato;

/**
 * Callback contract for deletions. Only processRequest declares a checked exception,
 * DatabaseException.
 */
public interface WorkflowDeletionCallback {
  
  public void deleteByWorkflowId(Long parentEntityId);

  public void deleteByStepId(Long stepId);

  public void deleteBySignerId(Long stepSignerId);

  public void deleteByAnnotationId(Long annotationId);

  public void processRequest(Entity entity) throws DatabaseException;

  public void handleRequest(Entity entity);

  public void handleError(String summary);
}
