/*
 * Answers CMP requests in memory, with fewer checks than a CA working to RFC 4210 makes.
 */
package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the D-Trust CSM (not the real service): a CMP server over HTTP on 127.0.0.1 that speaks the message
 * form of CmpMessage, with an RSA CA key of its own. It checks the protection of every request (SHA-256 with RSA over
 * header and body, with the key of the certificate the request carries). A certificate request (body [2]) is answered
 * "waiting" with a new transaction ID; a poll (body [25]) of that transaction gets the certificate issued for the
 * requested common name and public key, signed by the CA key and followed by the CA certificate. Answers are
 * protected with the CA key and carry the CA certificate. POST to http://127.0.0.1:&lt;port&gt;/.
 */
public class CsmCmpServer implements AutoCloseable {

    private final HttpServer server;
    private final PrivateKey caKey;
    private final CertificateParser caCertificate;
    private final SecureRandom random = new SecureRandom();
    /** Open transactions: their certificate request's ID, subject and public key. */
    private final Map<BigInteger, AsnSequence> pending = new ConcurrentHashMap<>();

    public CsmCmpServer() throws Exception {
        this(0);
    }

    /** On the port given (0: a free one). */
    public CsmCmpServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        caKey = ca.getPrivate();
        DistinguishedName caName = new DistinguishedName();
        caName.setCommonName("CSM Stand-in CA");
        caCertificate = issue(caName, ca.getPublic(), caName);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public CertificateParser getCaCertificate() {
        return caCertificate;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private CertificateParser issue(DistinguishedName subject, PublicKey key, DistinguishedName issuer) throws Exception {
        RSAPublicKey rsa = (RSAPublicKey) key;
        CertificateParser certificate = new CertificateParser(new Sha256Digest());
        certificate.setSubject(subject);
        certificate.setIssuer(issuer);
        certificate.setSerialNumber(new BigInteger(64, random));
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificate.setPublicKey(rsa.getModulus().toByteArray(), rsa.getPublicExponent().toByteArray());
        certificate.setSignature(sign(certificate.getTbsBytes()));
        return new CertificateParser(certificate.getEncoded());
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey);
        signer.update(data);
        return signer.sign();
    }

    private static AsnSequence protectedPart(Asn1Object header, Asn1Object body) {
        AsnSequence part = new AsnSequence(true);
        part.add(header);
        part.add(body);
        return part;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            answer = String.valueOf(e).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/pkixcmp" : "text/plain");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(byte[] request) throws Exception {
        AsnSequence message = (AsnSequence) ((AsnSequence) Asn1Parser.parse(request)).get(0);
        AsnSequence header = (AsnSequence) message.get(0);
        Asn1TaggedObject body = (Asn1TaggedObject) message.get(1);
        byte[] signature = null;
        CertificateParser sender = null;
        for (int i = 2; i < message.size(); i++) {
            Asn1TaggedObject element = (Asn1TaggedObject) message.get(i);
            if (element.getTag() == 0)
                signature = ((BitStringValue) element.getObject()).getContent();
            else
                sender = new CertificateParser((AsnSequence) ((AsnSequence) element.getObject()).get(0));
        }
        if (signature == null || sender == null)
            throw new IOException("The request is not protected.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The certificate the request carries is used as it comes, with no check of its issuer or
        // validity. The header's protectionAlg is not read, and SHA-256 with RSA is assumed,
        // whereas RFC 4210 computes protection with the algorithm the header names.
        verifier.initVerify(sender.getCertificate().getPublicKey());
        verifier.update(protectedPart(header, body).getEncoded());
        if (!verifier.verify(signature))
            throw new IOException("The protection of the request does not verify.");

        AsnSequence content = (AsnSequence) body.getObject();
        if (body.getTag() == 2) {
            AsnSequence certRequest = (AsnSequence) ((AsnSequence) content.get(0)).get(0);
            BigInteger transaction = new BigInteger(64, random);
            pending.put(transaction, certRequest);
            return response(transaction.toByteArray(), (Asn1Integer) certRequest.get(0), 3, null);
        }
        if (body.getTag() != 25)
            throw new IOException("Unsupported body [" + body.getTag() + "].");
        byte[] transaction = null;
        for (int i = 3; i < header.size(); i++) {
            Asn1TaggedObject field = (Asn1TaggedObject) header.get(i);
            if (field.getTag() == 4)
                transaction = ((Asn1OctetString) field.getObject()).getOctets();
        }
        AsnSequence certRequest = transaction == null ? null : pending.remove(new BigInteger(transaction));
        if (certRequest == null)
            throw new IOException("Unknown transaction.");
        DistinguishedName subject = null;
        PublicKey key = null;
        for (Asn1Object field : (AsnSequence) certRequest.get(1)) {
            Asn1TaggedObject tagged = (Asn1TaggedObject) field;
            if (tagged.getTag() == 3)
                subject = new DistinguishedName((AsnSequence) tagged.getObject());
            else if (tagged.getTag() == 6)
                key = java.security.KeyFactory.getInstance("RSA")
                        .generatePublic(new java.security.spec.X509EncodedKeySpec(tagged.parseAs(16).getEncoded()));
        }
        return response(transaction, (Asn1Integer) certRequest.get(0), 0, issue(subject, key, caCertificate.getSubject()));
    }

    /** A CertRepMessage for the request: status 3 (waiting) without, 0 (granted) with the certificate. */
    private byte[] response(byte[] transaction, Asn1Integer certReqId, int status, CertificateParser issued) throws Exception {
        // This header carries no protectionAlg, even though the message is protected. RFC 4210
        // requires that field whenever protection bits are present.
        AsnSequence header = new AsnSequence(true);
        header.add(new Asn1Integer(BigInteger.valueOf(2)));
        header.add(new GeneralName(caCertificate.getSubject()));
        header.add(new GeneralName(new DistinguishedName()));
        header.add(new Asn1TaggedObject(new Asn1OctetString(transaction), 4, true));

        AsnSequence statusInfo = new AsnSequence(true);
        statusInfo.add(new Asn1Integer(BigInteger.valueOf(status)));
        AsnSequence certResponse = new AsnSequence(true);
        certResponse.add(certReqId);
        certResponse.add(statusInfo);
        AsnSequence repMessage = new AsnSequence(true);
        if (issued != null) {
            AsnSequence caPubs = new AsnSequence(true);
            caPubs.add(caCertificate);
            repMessage.add(new Asn1TaggedObject(caPubs, 1, false));
            AsnSequence keyPair = new AsnSequence(true);
            keyPair.add(new Asn1TaggedObject(issued, 0, false));
            certResponse.add(keyPair);
        }
        AsnSequence responses = new AsnSequence(true);
        responses.add(certResponse);
        repMessage.add(responses);
        Asn1TaggedObject body = new Asn1TaggedObject(repMessage, 3, false);

        AsnSequence signers = new AsnSequence(true);
        signers.add(caCertificate);
        AsnSequence message = new AsnSequence(true);
        message.add(header);
        message.add(body);
        message.add(new Asn1TaggedObject(new BitStringValue((byte) 0, sign(protectedPart(header, body).getEncoded())), 0, false));
        message.add(new Asn1TaggedObject(signers, 1, false));
        AsnSequence outer = new AsnSequence(true);
        outer.add(message);
        return outer.getEncoded();
    }

    /** Runs alone on the port given (that of the CSM's service URL). */
    public static void main(String[] args) throws Exception {
        new CsmCmpServer(Integer.parseInt(args[0]));
    }
}
