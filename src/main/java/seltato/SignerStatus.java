/*
 * Turns a parsed signer-status response into an immutable set of flags, identifiers and dates, or
 * supplies a fixed default through DEFAULT. The public constructor reads one named child at a time
 * from the given node in a fixed sequence, assigning each final field exactly once. Fields come in
 * three kinds: required values, whose missing node aborts with a ParseException; optional texts,
 * dates and the subscription flag, which become null when absent; and two id lists, which become
 * empty arrays when absent. Any lookup failure is logged and rethrown as a ParseException that
 * quotes the node.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * holds the information parsed from sign-me's GetSignerStatusResponse.
 */
public class SignerStatus{

    /**
     * Shared instance built once with status true: signing possible, signer existing, a valid
     * token and sufficient verification, but no ids, dates or process lists.
     */
    public static final SignerStatus DEFAULT = new SignerStatus(true);
    
    /** whether signing is possible */
    private final boolean signingPossible; 
    
    /** whether the signer already exists in sign-me */
    private final boolean signerExisting; 
    
    /** the signer's identity id, null if not present */
    private final String signerIdentityId; 
    
    /** whether the signer still needs to confirm the email address */
    private final boolean signerEmailAddressNeedsConfirmation; 
    
    /** whether the signer still needs to agree to the terms and conditions */
    private final boolean signerNeedsToAgreeToTermsAndConditions; 
    
    /** whether the signer's password needs a reset */
    private final boolean signerPasswordNeedsReset; 
    
    /** whether the signer's initial password needs to be changed */
    private final boolean signerPasswordNeedsChangeOfInitPassword; 

    /** id of the active identity verification process, null if not present */ 
    private final String activeIdentityVerificationProcessId; 
    
    /** URL of the active identity verification process, null if not present */ 
    private final String activeIdentityVerificationProcessUrl; 
    
    /** whether the signer needs identification and token creation */ 
    private final boolean signerNeedsIdentificationAndTokenCreation; 

    /** whether the identity verification state is sufficient */ 
    private final boolean identityVerificationStateSufficient; 

    /** current identity verification state of the signer, null if not present */ 
    private final String currentIdentityVerificationState; 
    
    /** minimum identity verification state, null if not present */ 
    private final String minimumIdentityVerificationState;
    
    /** whether a valid token exists for this signer */
    private final boolean validTokenExisting; 
    
    /** the identifier of an existing token, null if not present */
    private final String tokenId; 
    
    /** whether on-demand token creation is possible for this signer */
    private final boolean onDemandTokenCreationPossible; 
    
    /** whether on-demand token activation is possible for the type */
    private final boolean onDemandTokenActivationPossibleForType; 
    
    /** whether on-demand token activation is required for qualified signatures */
    private final boolean onDemandTokenActivationRequiredForQualifiedForIdentity; 
    
    /**
     * Whether the identification still allows token creation; read from a required node and set
     * from status in DEFAULT.
     */
    private final boolean identificationStillValidForTokenCreation; 
    
    /**
     * End of the identification's validity, null when the response has no
     * identificationValidityEndDate node and always null in DEFAULT.
     */
    private final Date identificationValidityEndDate; 
    
    /** whether a subscription is active, null if not present */
    private final Boolean subscriptionActive; 
    
    /** whether the coin balance is sufficient */
    private final boolean coinBalanceSufficient; 
    
    /** ids of the active signature processes */
    private final String[] activeSignatureProcessIds; 
    
    /** ids of the final signature processes */
    private final String[] finalSignatureProcessIds; 
    
    /** time at which this status is valid */
    private final Date validAtTimestamp;
    
    /** minimum validity duration in seconds */
    private final long minimumValidityDurationSec;

    
    /**
     * Fills every field without a response: the email-confirmation, terms and two password flags
     * are false, every other primitive flag follows status, ids and dates are null, and the
     * subscription flag is null.
     */
    private SignerStatus(boolean status){
        signingPossible = status;
        signerExisting = status;
        signerIdentityId = null;
        signerEmailAddressNeedsConfirmation = false;
        signerNeedsToAgreeToTermsAndConditions = false;
        signerPasswordNeedsReset = false;
        signerPasswordNeedsChangeOfInitPassword = false;
        activeIdentityVerificationProcessId = null;
        activeIdentityVerificationProcessUrl = null;
        signerNeedsIdentificationAndTokenCreation = status; 
        identityVerificationStateSufficient = status; 
        // With status true the current state equals the minimum state set below; with false it is
        // the unverified level. Both are stored as text and only turned back into a level by
        // getCurrentIdentityVerificationState.
        currentIdentityVerificationState = status ? 
        		String.valueOf(IdentityVerificationLevel.LAWFULLY_VERIFIED_HIGH) : 
        		String.valueOf(IdentityVerificationLevel.UNVERIFIED);
        minimumIdentityVerificationState = String.valueOf(IdentityVerificationLevel.LAWFULLY_VERIFIED_HIGH);
        validTokenExisting = status;
        tokenId = null;
        onDemandTokenCreationPossible = status;
        onDemandTokenActivationPossibleForType = status;
        onDemandTokenActivationRequiredForQualifiedForIdentity = status;
        identificationStillValidForTokenCreation = status; 
        identificationValidityEndDate = null;
        subscriptionActive = null;
        coinBalanceSufficient = status;
        // Unlike the response constructor, which always produces arrays, the default leaves both
        // process-id lists null, so readers must allow for null here.
        activeSignatureProcessIds = null;
        finalSignatureProcessIds = null;
        validAtTimestamp = null;
        // -1 marks that no duration was given; the response constructor always requires and parses
        // a value.
        minimumValidityDurationSec = -1;
    }
    
    /**
     * Every block follows one pattern: a ParseException from getChild is logged and replaced by
     * one naming the element and quoting the node, then a missing required node throws, while a
     * missing optional node yields null. Because every field is final, each path must assign it
     * exactly once, so a new field needs its own block here and a value in the private
     * constructor.
     */
    public SignerStatus(ParsedSignature signerStatusNode) throws ParseException{
    	// parse signingPossible
        ParsedSignature signingPossibleNode;
        try{
            signingPossibleNode = signerStatusNode.getChild("signingPossible");
        }catch(ParseException e){
        	// The original exception is logged before it is replaced, because the new
        	// ParseException only copies its message text.
        	Log.exception(e);
            throw new ParseException("Could not parse the signingPossible node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // The null check comes before getValue, so a missing node is reported by its element name
        // instead of failing on null.
        if(null == signingPossibleNode)
        	throw new ParseException("signingPossible node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Boolean.parseBoolean yields true only for the text "true" in any case; any other text,
        // including null, gives false, so a malformed value reads as false instead of failing.
        signingPossible = Boolean.parseBoolean(signingPossibleNode.getValue());
        
    	// parse signerExisting
        ParsedSignature signerExistingNode;
        try{
            signerExistingNode = signerStatusNode.getChild("signerExisting");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerExisting node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerExistingNode)
        	throw new ParseException("signerExisting node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        signerExisting = Boolean.parseBoolean(signerExistingNode.getValue());

    	// parse signerIdentityId
        ParsedSignature signerIdentityIdNode;
        try{
            signerIdentityIdNode = signerStatusNode.getChild("signerIdentityId");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerIdentityId node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Optional: an absent node leaves the id null instead of throwing.
        signerIdentityId = null == signerIdentityIdNode ? null : signerIdentityIdNode.getValue();

    	// parse signerEmailAddressNeedsConfirmation
        ParsedSignature signerEmailAddressNeedsConfirmationNode;
        try{
            signerEmailAddressNeedsConfirmationNode = signerStatusNode.getChild("signerEmailAddressNeedsConfirmation");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerEmailAddressNeedsConfirmation node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerEmailAddressNeedsConfirmationNode)
            throw new ParseException("signerEmailAddressNeedsConfirmation node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required like the flags before it; this flag and the next three are fixed to false in
        // DEFAULT regardless of status.
        this.signerEmailAddressNeedsConfirmation = Boolean.parseBoolean(signerEmailAddressNeedsConfirmationNode.getValue());

    	// parse signerNeedsToAgreeToTermsAndConditions
        ParsedSignature signerNeedsToAgreeToTermsAndConditionsNode;
        try{
            signerNeedsToAgreeToTermsAndConditionsNode = signerStatusNode.getChild("signerNeedsToAgreeToTermsAndConditions");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerNeedsToAgreeToTermsAndConditions node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerNeedsToAgreeToTermsAndConditionsNode)
            throw new ParseException("signerNeedsToAgreeToTermsAndConditions node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        this.signerNeedsToAgreeToTermsAndConditions = Boolean.parseBoolean(signerNeedsToAgreeToTermsAndConditionsNode.getValue());

    	// parse signerPasswordNeedsReset
        ParsedSignature signerPasswordNeedsResetNode;
        try{
            signerPasswordNeedsResetNode = signerStatusNode.getChild("signerPasswordNeedsReset");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerPasswordNeedsReset node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerPasswordNeedsResetNode)
            throw new ParseException("signerPasswordNeedsReset node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        this.signerPasswordNeedsReset = Boolean.parseBoolean(signerPasswordNeedsResetNode.getValue());

    	// parse signerPasswordNeedsChangeOfInitPassword
        ParsedSignature signerPasswordNeedsChangeOfInitPasswordNode;
        try{
            signerPasswordNeedsChangeOfInitPasswordNode = signerStatusNode.getChild("signerPasswordNeedsChangeOfInitPassword");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerPasswordNeedsChangeOfInitPassword node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerPasswordNeedsChangeOfInitPasswordNode)
        	throw new ParseException("signerPasswordNeedsChangeOfInitPassword node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        signerPasswordNeedsChangeOfInitPassword = Boolean.parseBoolean(signerPasswordNeedsChangeOfInitPasswordNode.getValue());

    	// parse activeIdentityVerificationProcessId
        ParsedSignature activeIdentityVerficationProcessIdNode;
        try{
            activeIdentityVerficationProcessIdNode = signerStatusNode.getChild("activeIdentityVerficationProcessId");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the activeIdentityVerficationProcessId node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Optional; the field is null when the response has no activeIdentityVerficationProcessId
        // element.
        activeIdentityVerificationProcessId = null == activeIdentityVerficationProcessIdNode ? null : activeIdentityVerficationProcessIdNode.getValue();

    	// parse activeIdentityVerificationProcessUrl
        ParsedSignature activeIdentityVerficationProcessUrlNode;
        try{
            // The element name ends in URL while the field ends in Url; an absent element leaves
            // the field null.
            activeIdentityVerficationProcessUrlNode = signerStatusNode.getChild("activeIdentityVerficationProcessURL");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the activeIdentityVerficationProcessURL node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        activeIdentityVerificationProcessUrl = null == activeIdentityVerficationProcessUrlNode ? null : activeIdentityVerficationProcessUrlNode.getValue();
        
    	// parse signerNeedsIdentificationAndTokenCreation
        ParsedSignature signerNeedsIdentificationAndTokenCreationNode;
        try{
            signerNeedsIdentificationAndTokenCreationNode = signerStatusNode.getChild("signerNeedsIdentificationAndTokenCreation");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the signerNeedsIdentificationAndTokenCreation node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == signerNeedsIdentificationAndTokenCreationNode)
        	throw new ParseException("signerNeedsIdentificationAndTokenCreation node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required; in DEFAULT this flag follows status, so the default reports true here.
        signerNeedsIdentificationAndTokenCreation = Boolean.parseBoolean(signerNeedsIdentificationAndTokenCreationNode.getValue());

    	// parse identityVerificationStateSufficient 
        ParsedSignature identityVerificationStateSufficientNode;
        try{
            identityVerificationStateSufficientNode = signerStatusNode.getChild("identityVerificationStateSufficient");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the identityVerificationStateSufficient node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == identityVerificationStateSufficientNode)
        	throw new ParseException("identityVerificationStateSufficient node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        identityVerificationStateSufficient = Boolean.parseBoolean(identityVerificationStateSufficientNode.getValue());

    	// parse currentIdentityVerificationState
        ParsedSignature currentIdentityVerificationStateNode;
        try{
            currentIdentityVerificationStateNode = signerStatusNode.getChild("currentIdentityVerificationState");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the currentIdentityVerificationState node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Kept as raw text: the conversion to IdentityVerificationLevel happens only in the
        // getter, not while parsing.
        currentIdentityVerificationState = null == currentIdentityVerificationStateNode ? null : currentIdentityVerificationStateNode.getValue();

    	// parse minimumIdentityVerificationState
        ParsedSignature minimumIdentityVerificationStateNode;
        try{
            minimumIdentityVerificationStateNode = signerStatusNode.getChild("minimumIdentityVerificationState");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the minimumIdentityVerificationState node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Optional raw text like the current state; null when the element is absent.
        minimumIdentityVerificationState = null == minimumIdentityVerificationStateNode ? null : minimumIdentityVerificationStateNode.getValue();
        
    	// parse validTokenExisting
        ParsedSignature validTokenExistingNode;
        try{
            validTokenExistingNode = signerStatusNode.getChild("validTokenExisting");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the validTokenExisting node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == validTokenExistingNode)
            throw new ParseException("validTokenExisting node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required; as with the other flags, any text but "true" in some case is read as false.
        this.validTokenExisting = Boolean.parseBoolean(validTokenExistingNode.getValue());
        
    	// parse tokenId
        ParsedSignature tokenIdNode;
        try{
            tokenIdNode = signerStatusNode.getChild("tokenId");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the tokenId node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Optional even when validTokenExisting is true; the two values are not checked against
        // each other.
        tokenId = null == tokenIdNode ? null : tokenIdNode.getValue();
        
    	// parse onDemandTokenCreationPossible
        ParsedSignature onDemandTokenCreationPossibleNode;
        try{
            onDemandTokenCreationPossibleNode = signerStatusNode.getChild("onDemandTokenCreationPossible");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the onDemandTokenCreationPossible node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == onDemandTokenCreationPossibleNode)
            throw new ParseException("onDemandTokenCreationPossible node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required; the three on-demand flags and the identification flag that follow are all
        // required in the same way.
        this.onDemandTokenCreationPossible = Boolean.parseBoolean(onDemandTokenCreationPossibleNode.getValue());

    	// parse onDemandTokenActivationPossibleForType
        ParsedSignature onDemandTokenActivationPossibleForTypeNode;
        try{
            onDemandTokenActivationPossibleForTypeNode = signerStatusNode.getChild("onDemandTokenActivationPossibleForType");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the onDemandTokenActivationPossibleForType node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == onDemandTokenActivationPossibleForTypeNode)
            throw new ParseException("onDemandTokenActivationPossibleForType node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        this.onDemandTokenActivationPossibleForType = Boolean.parseBoolean(onDemandTokenActivationPossibleForTypeNode.getValue());

    	// parse onDemandTokenActivationRequiredForQualifiedForIdentity
        ParsedSignature onDemandTokenActivationRequiredForQualifiedForIdentityNode;
        try{
            onDemandTokenActivationRequiredForQualifiedForIdentityNode = signerStatusNode.getChild("onDemandTokenActivationRequiredForQualifiedForIdentity");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the onDemandTokenActivationRequiredForQualifiedForIdentity node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == onDemandTokenActivationRequiredForQualifiedForIdentityNode)
            throw new ParseException("onDemandTokenActivationRequiredForQualifiedForIdentity node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        this.onDemandTokenActivationRequiredForQualifiedForIdentity = Boolean.parseBoolean(onDemandTokenActivationRequiredForQualifiedForIdentityNode.getValue());
        
    	// parse identificationStillValidForTokenCreation
        ParsedSignature identificationStillValidForTokenCreationNode;
        try{
            identificationStillValidForTokenCreationNode = signerStatusNode.getChild("identificationStillValidForTokenCreation");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the identificationStillValidForTokenCreation node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == identificationStillValidForTokenCreationNode)
        	throw new ParseException("identificationStillValidForTokenCreation node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        identificationStillValidForTokenCreation = Boolean.parseBoolean(identificationStillValidForTokenCreationNode.getValue());

    	// parse identificationValidityEndDate
        ParsedSignature identificationValidityEndDateNode;
        try{
            identificationValidityEndDateNode = signerStatusNode.getChild("identificationValidityEndDate");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the identificationValidityEndDate node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Both branches assign because the field is final; DateParser converts only the value of a
        // node that is present.
        if(null != identificationValidityEndDateNode)
        	identificationValidityEndDate = DateParser.parse(identificationValidityEndDateNode.getValue());
        else
        	identificationValidityEndDate = null;

    	// parse subscriptionActive
        ParsedSignature subscriptionActiveNode;
        try{
            subscriptionActiveNode = signerStatusNode.getChild("subscriptionActive");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the subscriptionActive node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        // Boolean.valueOf keeps three states: null when the element is absent, otherwise TRUE only
        // for the text "true" in any case and FALSE for anything else.
        subscriptionActive = null == subscriptionActiveNode ? null : Boolean.valueOf(subscriptionActiveNode.getValue());

    	// parse coinBalanceSufficient
        ParsedSignature coinBalanceSufficientNode;
        try{
            coinBalanceSufficientNode = signerStatusNode.getChild("coinBalanceSufficient");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the coinBalanceSufficient node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == coinBalanceSufficientNode)
        	throw new ParseException("coinBalanceSufficient node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required; in DEFAULT this flag follows status.
        coinBalanceSufficient = Boolean.parseBoolean(coinBalanceSufficientNode.getValue());

    	// parse activeSignatureProcessIds   
        {
        	// Each repeated child contributes one id in document order; with no children the
        	// result is an empty array, never null, and two children give a two-element array.
        	ParsedSignature[] activeSignatureProcessIdsNodes = signerStatusNode.getChildren("activeSignatureProcessIds");
        	ArrayList<String> list = new ArrayList<String>();
        	
        	if(null != activeSignatureProcessIdsNodes)
        			for(ParsedSignature node : activeSignatureProcessIdsNodes)
        				list.add(node.getValue());
            // toArray with a zero-length array returns a new String array sized to the list.
            activeSignatureProcessIds = list.toArray(new String[0]);
        }

    	// parse finalSignatureProcessIds   
        {
        	// Handled exactly like the active ids: an empty array when the element is absent.
        	ParsedSignature[] finalSignatureProcessIdsNodes = signerStatusNode.getChildren("finalSignatureProcessIds");
        	ArrayList<String> list = new ArrayList<String>();
        	
        	if(null != finalSignatureProcessIdsNodes)
	        	for(ParsedSignature node : finalSignatureProcessIdsNodes)
	        		list.add(node.getValue());
        	finalSignatureProcessIds = list.toArray(new String[0]);
        }
        
    	// parse valid at timestamp
        ParsedSignature validAtTimestampNode;
        try{
            validAtTimestampNode = signerStatusNode.getChild("validAtTimestamp");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the validAtTimestamp node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == validAtTimestampNode)
        	throw new ParseException("validAtTimestamp node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Required; the text goes straight to DateParser, so its format rules decide what is
        // accepted.
        validAtTimestamp = DateParser.parse(validAtTimestampNode.getValue());

    	// parse minimumValidityDurationSec
        ParsedSignature minimumValidityDurationSecNode;
        try{
            minimumValidityDurationSecNode = signerStatusNode.getChild("minimumValidityDurationSec");
        }catch(ParseException e){
        	Log.exception(e);
            throw new ParseException("Could not parse the minimumValidityDurationSec node in sign-me's GetSignerStatusResponse '" + signerStatusNode + "': " + e.getMessage(), 0);
        }
        if(null == minimumValidityDurationSecNode)
        	throw new ParseException("minimumValidityDurationSec node not found in the sign-me's GetSignerStatusResponse '" + signerStatusNode + "'.", 0);
        // Long.parseLong throws NumberFormatException, not ParseException, for non-numeric or null
        // text such as "30s"; a text of "300" is stored as 300 seconds.
        minimumValidityDurationSec = Long.parseLong(minimumValidityDurationSecNode.getValue());
    }


	/**
	 * id of the active identity verification process
	 * @return the identifier or null if not present
	 */
	public String getActiveIdentityVerificationProcessId() {
		// Null when the response had no such element and always null in DEFAULT.
		return activeIdentityVerificationProcessId;
	}


	/**
	 * URL of the active identity verification process
	 * @return the URL or null if not present
	 */
	public String getActiveIdentityVerificationProcessUrl() {
		return activeIdentityVerificationProcessUrl;
	}


	/**
	 * get the current identity verification state.
	 * @return the identity verification state or null if not present
	 */
	public IdentityVerificationLevel getCurrentIdentityVerificationState() {
		// Converted from the stored text on every call; a null state returns null without calling
		// parse.
		return null == currentIdentityVerificationState ? null : IdentityVerificationLevel.parse(currentIdentityVerificationState);
	}


	/**
	 * the signer's identity id
	 * @return the identifier or null if not present
	 */
	public String getSignerIdentityId() {
		// Null when the response had no signerIdentityId element and always null in DEFAULT.
		return signerIdentityId;
	}


	/**
	 * whether the signer already exists
	 * @return true if the signer exists, otherwise false
	 */
	public boolean isSignerExisting() {
		return signerExisting;
	}


	/**
	 * whether the signer needs identification and token creation
	 * @return true if the signer needs to identify and/or create a token
	 */
	public boolean isSignerNeedsIdentificationAndTokenCreation() {
		// True in DEFAULT, since the private constructor sets this flag from status.
		return signerNeedsIdentificationAndTokenCreation;
	}
}
