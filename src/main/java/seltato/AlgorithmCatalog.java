/*
 * Verifies a signed XML catalog of algorithm end-of-life dates and pushes those dates into the
 * library's static algorithm settings. The constructor does all the work in a fixed order. It
 * checks the signature of the first signer, requires that signer to pass
 * CertificateChecker.isAuthorized and extracts the embedded XML. It then checks the syntax version
 * and catalog date before walking the Algorithmlist. Parameters of an ECDSA or RSA entry go to
 * EcdsaParameterParser or RsaParameterParser, a ValidUntil date of any other entry goes to the
 * matching static setValidUntil, and any structural problem ends the constructor with a
 * ParseException.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * encapsulates the information of a signed algorithm catalog
 */
public class AlgorithmCatalog{

	/**
	 * Canonical subject name of the signing certificate, set only after the signature has verified
	 * and before the authorization check, which quotes it in its error message.
	 */
	private String signer; 

	/**
	 * load a signed policy file (for hash and signature 
	 * algorithms) and update the defaults in the SeltaTo library
     * @param signedText the signed algorithm catalog to import
     * @throws ParseException parsing the catalog fails
     * @throws IOException reading the signed data fails
	 */
	public AlgorithmCatalog(byte[] signedText) throws ParseException, IOException{
		
		// Index 0 is used throughout: the certificate, the verification and the logged signing
		// time all concern the first signer of this signed data.
		SignedData signedDataNode = new SignedData(signedText);
        
        CertificateParser certificate = signedDataNode.getSignerCertificate(0);
                        
        boolean signatureValid;
        // A CertificateValidationException from verification is rethrown as a ParseException, so
        // callers only handle ParseException and IOException.
        try {
        	signatureValid = signedDataNode.verify(0, null, null, false, false, null);
        }catch(CertificateValidationException e) {
        	throw new ParseException("The algorithm catalog uses an expired hash algorithm: " + e, 0);
        }
        // The signature is checked before the signer or the content is looked at, so neither an
        // unverified identity nor unverified XML is acted on.
        if(!signatureValid)
            throw new ParseException("The signature of the algorithm catalog file is damaged.", 0);
            
        signer = certificate.getSubjectName().getCanonical();
        if(!CertificateChecker.isAuthorized(certificate))
            throw new ParseException("The algorithm catalog was not signed by an authorized Examplesoft employee. Signer is " + signer, 0);
            
        byte[] catalogXml = signedDataNode.getSignedContent();
        // A signature that does not embed its content gives null here and is rejected, as there is
        // no XML to parse.
        if(null == catalogXml)
            throw new ParseException("The algorithm catalog signature does not contain the algorithm catalog XML. SecSigner includeTbsData=on required.", 0);

        
        ParsedSignature algorithmCatalogNode = SignatureParser.parse(catalogXml);

        //parse syntax version
        {
	        ParsedSignature syntaxVersionNode = algorithmCatalogNode.getChild("Syntaxversion");
	        if(null == syntaxVersionNode)
	            throw new ParseException("Syntax version missing in algorithm catalog", 0);

	        int syntaxVersion;
	        try{
	            // Any failure, including a missing text (parseInt of null) or surrounding
	            // whitespace, becomes a ParseException; "01" parses to 1 and is accepted.
	            syntaxVersion =  Integer.parseInt(syntaxVersionNode.getText());
	        }catch(Exception e){
	            throw new ParseException("Syntax version '" + syntaxVersionNode.getText() + "' is no integer.", 0);
	        }
	        // Only syntax version 1 is accepted; any other integer stops the import before the
	        // algorithm list is read.
	        if(1 != syntaxVersion)            
	            throw new ParseException("The algorithm catalog has the syntax version " + syntaxVersion + " which is not supported.", 0);
        }

        
        // One pattern serves both the catalog date and every ValidUntil value; the formatter is a
        // local, so it is not shared between threads.
        SimpleDateFormat niceIsoDate = new SimpleDateFormat("yyyy-MM-dd");
        
        Date sogisGenerationDate;
        {
        	//parse catalog generation date
	        ParsedSignature catalogGenerationDateNode = algorithmCatalogNode.getChild("CatalogDate");
	        if(null == catalogGenerationDateNode)
	            throw new ParseException("Parameter CatalogDate missing in algorithm catalog",0);

	        String catalogGenerationDateText = catalogGenerationDateNode.getText();
	        if(null == catalogGenerationDateText)
	            throw new ParseException("Parameter CatalogDate is empty in algorithm catalog",0);

	        //date parsing
	        try{
	        	sogisGenerationDate = niceIsoDate.parse(catalogGenerationDateText);
	        }catch(Exception e){
	            throw new ParseException("Parameter CatalogDate '" +catalogGenerationDateText+ "' does not contain a date in algorithm catalog: " + e.getMessage(),0);
	        }
        }
        
    	// Logged before the algorithm list is read, so the message appears even when a later entry
    	// is rejected.
    	Log.info("Updating the end-of-life dates of cryptographic algorithms for the use in qualified signatures according to the Examplesoft algorithm catalog of " + 
    			signedDataNode.getSigningTime(0) + " based on the SOG-IS algorithm catalog of " + sogisGenerationDate + ".");
        
        {
        
        	//scan for algorithm nodes
	        ParsedSignature algorithmListNode = algorithmCatalogNode.getChild("Algorithmlist");
	        if(null == algorithmListNode)
	            throw new ParseException("Algorithm list missing in algorithm catalog", 0);
	        
	        // A null result means there are no Algorithm children, which is rejected; otherwise
	        // the entries are applied in document order.
	        ParsedSignature[] algorithmNodes = algorithmListNode.getChildren("Algorithm");
	        if(null == algorithmNodes)        
	            throw new ParseException("Algorithm list is empty in algorithm catalog", 0);
	        
	    	// Entries take effect one by one, so when an entry throws, the settings already
	    	// applied by earlier entries stay in effect.
	    	for(ParsedSignature algorithmNode : algorithmNodes){
	    		
	    		{
	    			//parse algorithm name
	    	    	ParsedSignature nameNode = algorithmNode.getChild("Name");
	    	        if(null == nameNode)
	    	            throw new ParseException("Algorithm name missing in algorithm catalog", 0);
	    	        
	    	        String algoName = nameNode.getText();    	    	
	    	    	// Matching ignores case, so "ECDSA" or "Rsa" selects a parameter parser; a
	    	    	// null name matches neither and ends up in the else branch.
	    	    	boolean ecdsaParameters = "ecdsa".equalsIgnoreCase(algoName);
	    	    	boolean rsaParameters = "rsa".equalsIgnoreCase(algoName);
	
	    	    	ParsedSignature algorithmParameterNode = algorithmNode.getChild("Parameterlist");
	    	    	// ECDSA and RSA must carry a Parameterlist with at least one Parameters child,
	    	    	// while every other algorithm must have no Parameterlist and a ValidUntil date
	    	    	// instead.
	    	    	if(ecdsaParameters || rsaParameters){	    	    		
	    	            if(null == algorithmParameterNode)
		    	            throw new ParseException("Parameter list missing for algorithm " +algoName+ " in catalog", 0);
	        	    	ParsedSignature[] parameterEntries = algorithmParameterNode.getChildren("Parameters");
	        	        if(null == parameterEntries)        
		    	            throw new ParseException("Parameters list is empty for algorithm " +algoName+ " in catalog", 0);
	        	        
	        	        if(ecdsaParameters)
	        	        	EcdsaParameterParser.parse(parameterEntries);
	        	        else
	        	        	RsaParameterParser.parse(parameterEntries);
	    	    	}else{
	    	            if(null != algorithmParameterNode)
	    	                throw new ParseException("Unexpected parameter list for algorithm '" + algoName + "' in catalog", 0);
	
	    	    		ParsedSignature validUntilNode = algorithmNode.getChild("ValidUntil");
	    	            if(null == validUntilNode)
	    	                throw new ParseException("Parameter ValidUntil missing in '" + algoName + "' parameters in algorithm catalog", 0);
	
	    	            String sValidUntil = validUntilNode.getText();
	    	            if(null == sValidUntil)
	    	                throw new ParseException("Parameter ValidUntil is empty in '" + algoName + "' parameters in algorithm catalog", 0);
	
	    	            Date validUntil;
	    	            try {
	    	            	// Uses the same yyyy-MM-dd format as CatalogDate; the parser's own
	    	            	// message is appended to the resulting ParseException.
	    	            	validUntil = niceIsoDate.parse(sValidUntil);
	    	            }catch(Exception e){
	    	                throw new ParseException("Parameter ValidUntil '" + sValidUntil + "' does not contain a date in '" + algoName + "' parameters in algorithm catalog: " + e.getMessage(), 0);
	    	            }
	    	            
	    	            // Names are compared ignoring case against a fixed list; an unmatched name
	    	            // is only logged as a warning, so such an entry is accepted but changes no
	    	            // setting.
	    	            if("sha-224".equalsIgnoreCase(algoName))
	    	            	Sha224Policy.setValidUntil(validUntil);
	    	            else if("sha-256".equalsIgnoreCase(algoName))
	    	            	Sha256Digest.setValidUntil(validUntil);
	    	            else if("sha-384".equalsIgnoreCase(algoName))
	    	            	Sha384Digest.setValidUntil(validUntil);
	    	            else if("sha-512".equalsIgnoreCase(algoName))
	    	            	Sha512Digest.setValidUntil(validUntil);
	    	            else if("sha3-256".equalsIgnoreCase(algoName))
	    	            	Sha3256Policy.setValidUntil(validUntil);
	    	            else if("sha3-384".equalsIgnoreCase(algoName))
	    	            	Sha3384Policy.setValidUntil(validUntil);
	    	            else if("sha3-512".equalsIgnoreCase(algoName))
	    	            	Sha3512Policy.setValidUntil(validUntil);
	    	            else if("sha-1".equalsIgnoreCase(algoName))
	    	            	CipherDigest.setValidUntil(validUntil);
	    	            else if("ripemd-160".equalsIgnoreCase(algoName))
	    	            	Ripemd160Policy.setValidUntil(validUntil);
	    	            else if("pkcs1v1_5-padding".equalsIgnoreCase(algoName))
	    	            	Pkcs1v15PaddingPolicy.setValidUntil(validUntil);
	    	            else if("rsa-pss-padding".equalsIgnoreCase(algoName))
	    	            	RsaPssPaddingPolicy.setValidUntil(validUntil);
	    	            else
	    	            	Log.warning("The algorithm catalog contains information about the unknown algorithm '" + algoName + "'.");
	    	    	}    	    	
	    		}
	    	}
        }
	}
}
