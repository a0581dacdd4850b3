/*
 * Builds the XML request extension that lists the requested attributes, and can encrypt it for a
 * certificate holder. createAuthnRequestExtension produces the XML string that
 * encryptAuthnRequestExtension takes as input. Both methods turn failures into RestException after
 * logging them.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class AuthnRequestExtensionBuilder {

    public static String createAuthnRequestExtension(AttributeRequestBuilder attributes) throws RestException {

        // The root element is eid:AuthnRequestExtension with Version 2, and it declares the eid,
        // saml2 and xsi prefixes so that the attribute child can use them.
        ParsedSignature requestElementsContainer = new ParsedSignature("eid", "AuthnRequestExtension");
        requestElementsContainer.setAttribute("Version", "2");

        // add xml namespaces
        requestElementsContainer.addNamespace("eid", "http://bsi.bund.de/eID/");
        requestElementsContainer.addNamespace("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
        requestElementsContainer.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        requestElementsContainer.addChild(attributes.build());

        String xmlRequestExtensionString;
        try {
            // The XML declaration is prepended by hand, so the returned string is a complete UTF-8
            // document; a ParseException while serialising is logged and rethrown.
            xmlRequestExtensionString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    requestElementsContainer.toXml();
        } catch (ParseException e) {
            Log.error("Can't generate AuthnRequestExtension: " + e);
            throw new RestException("Can't generate AuthnRequestExtension", e);
        }
        Log.debug("Generated unencrypted AuthnRequestExtension: " + xmlRequestExtensionString);

        return xmlRequestExtensionString;
    }


    public static ParsedSignature encryptAuthnRequestExtension(
            String xmlRequestExtensionString,
            byte[] encryptionCertEcodedByteArray) throws RestException{
        XmlEncryptor xmlEncryptor;
        try {
            // The certificate is parsed from its encoded bytes, and the resulting encrypted
            // element is returned wrapped in a new eid:EncryptedAuthnRequestExtension element.
            xmlEncryptor = new XmlEncryptor(xmlRequestExtensionString,
                    new CertificateParser(encryptionCertEcodedByteArray), "ds", "xenc", false);
            ParsedSignature result = new ParsedSignature("eid", "EncryptedAuthnRequestExtension");
            result.addChild(xmlEncryptor.getEncryptedElement());
            return result;
        } catch (ParseException | CipherKeyException | IOException e) {
            Log.error("Can't encrypt xml data: " + e);
            throw new RestException("Can't encrypt the AuthnRequestExtension XML data", e);
        }
    }
}
