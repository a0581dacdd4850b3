package seltato;

/**
 * An object of the class <c>SigningRequest</c> specifies the signatures
 * to create.
 */
public class SigningRequest{
    /** 
     * The type of the file content
     * Example: application/pdf
     */
    private String contentType;

    /** file name of resulting signed file */
    private String fileName;
    
    /** the data to be signed */
    private Attachment[] attachments;
    
    /** the hash algorithm */
    private String hashAlgorithm;
    
    /** the signature algorithm */
    private String signatureAlgorithm;
    
    /** whether the content should be visible */
    private boolean visible;
    
    /** 
     * an array of hash values for the attachments 
     */
    private byte[][] hashValues;
    
    /**
     * true if the request has been cancelled.
     */
    private boolean cancelled;

    /**
     * true if the request has been finished.
     */
    private boolean finished;

    /**
     * true if the finished request has been archived.
     */
    private boolean archived;

    /**
     * reference for the PendingSignatureProcess or null 
     */
    private String reference;

    /** true if the signer's confirmation timed out. */
    private boolean timedOut;

    /** the OCSP responses the provider returned with the signatures, or null */
    private byte[][] ocspResponses;

    /**
     * Create a SigningRequest instance.
     */
    public SigningRequest(String fileName, String contentType, boolean visible, Attachment[] attachments){
        // The attachment array is kept as given. Algorithms, hash values and the reference stay
        // null until their setters are called.
        this.fileName = fileName;
        this.contentType = contentType;
        this.visible = visible;
        this.attachments = attachments;
    }

    /**
     * Get the content type.
     */
    public String getContentType(){
		return contentType;
	}
     

    /**
     * get the signature request's name
     */
    public String getFileName(){
    	return fileName;
    }


    /**
     * The attachments.
     */
    public Attachment[] getAttachments(){
		return attachments;
	}


    /**
     * Sets the hash and signature algorithms.
     */
    public void setAlgorithms(String hashAlgorithm, String signAlgorithm){
        // Both algorithms are set together; calling this again replaces both.
        this.hashAlgorithm = hashAlgorithm;
        this.signatureAlgorithm = signAlgorithm;
    }

	public String getHashAlgorithm(){
		return this.hashAlgorithm;
	}
	public String getSignatureAlgorithm(){
		return this.signatureAlgorithm;
	}

    /**
     * Returns <c>true</c> if the content should be visible.
     * @return <c>true</c> if the content should be visible
     */
    public boolean isVisible(){
		return this.visible;
	}

    /**
     * Sets the hash values for this request.
     * @param data the hash values
     */
    public void setHashValues(byte[][] data){
    	// The array is stored as given, and clear() drops it again.
    	this.hashValues = data;
    }
    
    /**
     * Drops this request's attachments and hash values.
     */
    public void clear(){
    	// Only the attachments and hash values are released. The cancelled, finished and archived
    	// flags and the reference are kept, and getAttachments returns null afterwards.
    	this.attachments = null;
    	this.hashValues = null;
    }
    
    /**
     * cancel the signing request.
     */
    public void cancel(){
    	// One-way: no method resets cancelled to false.
    	this.cancelled = true;
    }
    
    /**
     * check if the signing request has been cancelled
     * @return true if cancelled
     */
    public boolean isCancelled(){
    	return this.cancelled;
    }
    
    /**
     * mark the signing request as finished.
     * @param finished set to true if finished
     */
    public void setFinished(boolean finished){
    	this.finished = finished;
    }
    
    /**
     * check if the signing request has been finished.
     * @return true if finished
     */
    public boolean isFinished(){
    	return this.finished;
    }
    
    /**
     * Independent of finished; nothing here requires the request to be finished before it is
     * marked archived.
     */
    public void setArchived(boolean archived){
    	this.archived = archived;
    }
    
    /**
     * @return true if the finished request has been archived
     */
    public boolean isArchived(){
    	return this.archived;
    }

    /**
     * get the reference for accessing a PendingSignatureProcess
     */
    public String getReference(){
    	return this.reference;
    }
    
    /**
     * set the reference for accessing a PendingSignatureProcess
     */
    public void setReference(String reference){
    	this.reference = reference;
    }

    /** All signatures are attached: the request is finished. */
    public void setCompleted(){
    	this.finished = true;
    }

    /**
     * The provider still waits for the signer. The response id to poll with is kept as the hash
     * algorithm and the consent URL, if any, as the signature algorithm.
     */
    public void setPending(String responseId, String consentUrl){
    	setAlgorithms(responseId, consentUrl);
    }

    public void setTimedOut(boolean timedOut){
    	this.timedOut = timedOut;
    }

    public void setCancelled(boolean cancelled){
    	this.cancelled = cancelled;
    }

    /** The provider's error text is kept as the reference, where the callers look for it. */
    public void setErrorMessage(String message){
    	this.reference = message;
    }

    public void setOcspResponses(byte[][] ocspResponses){
    	this.ocspResponses = ocspResponses;
    }
}
