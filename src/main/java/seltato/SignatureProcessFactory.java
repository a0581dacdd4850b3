package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * Base of the REST resources of the signature processes (the signature portal's workflows and
 * the signing of trusted lists).
 */
public abstract class SignatureProcessFactory extends RestRequestHandler2 {

    protected SignatureProcessFactory() {
    }

    protected SignatureProcessFactory(SecSignWebHandler handler) {
        super(handler);
    }

    /** Whether the licence allows this resource; subclasses narrow it to their licence option. */
    protected boolean checkPortalLicence() {
        return true;
    }

    /** The signature process of the session with the ID. */
    public static SignatureProcess forRequest(AbstractServerSession session, String processId) throws ServiceException {
        Object process = session.getAttribute("signatureprocess." + processId);
        if (!(process instanceof SignatureProcess)) {
            throw new ServiceException("The session has no signature process " + processId + ".");
        }
        return (SignatureProcess) process;
    }

    /**
     * Signs the first of the uploaded trusted lists (XML) with the key of the PKCS#12 file: an
     * enveloped XML signature (RSA with SHA-256, exclusive canonicalization) holding the signer's
     * certificate. The result is kept as a signature process of the session, whose ID the returned
     * map gives under "sigprocessid".
     */
    protected Map<String, Object> signTrustedList(List<HttpResponse> documents, byte[] pkcs12, String pin, RequestContext context,
            Connection connection) throws ServiceException {
        SignUnit key = context.getSoftKeyStore().openSignUnit(pkcs12, pin, connection);
        HttpResponse document = documents.get(0);
        java.io.ByteArrayOutputStream signed = new java.io.ByteArrayOutputStream();
        try {
            javax.xml.parsers.DocumentBuilderFactory parsers = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            parsers.setNamespaceAware(true);
            parsers.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document xml = parsers.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(document.getData()));
            XMLSignatureFactory dsig = XMLSignatureFactory.getInstance("DOM");
            Reference reference = dsig.newReference("", dsig.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(dsig.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            dsig.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo info = dsig.newSignedInfo(dsig.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    dsig.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfoFactory keys = dsig.getKeyInfoFactory();
            Object certificate = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(key.getCertificate().getEncoded()));
            dsig.newXMLSignature(info, keys.newKeyInfo(List.of(keys.newX509Data(List.of(certificate)))))
                    .sign(new DOMSignContext(key.getPrivateKey(), xml.getDocumentElement()));
            javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                    .transform(new javax.xml.transform.dom.DOMSource(xml), new javax.xml.transform.stream.StreamResult(signed));
        } catch (Exception e) {
            throw new ServiceException("Cannot sign the trusted list " + document.getName() + ": " + e.getMessage(), e);
        }
        String name = document.getName() == null ? "trustedlist.xml" : document.getName();
        AugmentedSignatureSink sink = new AugmentedSignatureSink(name, document.getData(), name.replaceFirst("(\\.xml)?$", "-signed.xml"));
        sink.accept(signed.toByteArray());
        String processId = SecPkiService.hashIds(java.util.Collections.emptySet(), 16);
        session.putAttribute("signatureprocess." + processId, (SignatureProcess) index -> {
            if (index != 0) {
                throw new ServiceException("The signature process " + processId + " has one document.");
            }
            return sink;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sigprocessid", processId);
        return result;
    }

    /** The names of the document of the session's signature process and of its signed form. */
    protected Map<String, Object> loadSignedList(String processId, RequestContext context, Connection connection) throws ServiceException {
        AugmentedSignatureSink sink = forRequest(session, processId).createSink(0);
        Map<String, Object> result = new HashMap<>();
        result.put("sigprocessid", processId);
        result.put("documentname", sink.getDocumentName());
        result.put("signedname", sink.getSignedName());
        return result;
    }

    /** The status of the session's signature process: "signed" once its signature is there, else "open". */
    protected Map<String, Object> loadSignatureStatus(String processId, RequestContext context, Connection connection) throws ServiceException {
        Map<String, Object> result = loadSignedList(processId, context, connection);
        result.put("status", forRequest(session, processId).createSink(0).getSignedBytes() != null ? "signed" : "open");
        return result;
    }

    /** A resource whose licence check fails is not enabled. */
    @Override
    public boolean isEnabled(Connection connection) {
        return super.isEnabled(connection) && checkPortalLicence();
    }
}
