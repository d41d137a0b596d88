package se.pelrabex.mt.server;

/**
 * Thrown when a model or symbol revision is locked (approved) and cannot be changed. Unchecked:
 * ModelApiDbService.updateWorkflowState passes it on without declaring it.
 */
public class RevisionException extends RuntimeException {

    public RevisionException() {
        super("The revision is locked");
    }
}
