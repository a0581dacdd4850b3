/*
 * Answers the whole ACME flow in one process and in memory, with fewer checks than an RFC 8555 CA
 * makes. A client that passes against it has shown how it talks to a CA, not that a real CA would
 * accept the same requests.
 */
package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an ACME CA (not a real CA): an ACME server over HTTP on 127.0.0.1 with an RSA CA key of its own, for
 * the calls AcmeClient makes. GET /directory lists the resources; HEAD /nonce hands out a Replay-Nonce. Every POST is
 * a flattened JWS (RS256) that must carry a nonce this server handed out and not yet used and the URL it is sent to;
 * /account takes the account's "jwk" and answers its URL, all later requests name it by "kid" and are verified with
 * its key. /order opens an order with one authorization per DNS identifier, each with one tls-alpn-01 challenge; a
 * signed POST to the challenge makes the authorization valid (this stand-in makes no TLS connection back: the
 * program has no TLS listener here). /finalize takes the CSR of a valid order, checks its signature and issues a
 * certificate for the order's names and the CSR's key, signed by the CA key; /cert answers it as PEM, followed by
 * the CA certificate.
 */
public class AcmeCaServer implements AutoCloseable {

    private final HttpServer server;
    private final PrivateKey caKey;
    private final CertificateParser caCertificate;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, PublicKey> accounts = new ConcurrentHashMap<>();
    /** Orders by id: "status", "names", "authorizations" (ids), "certificate" (PEM). */
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    /** Authorizations by id: "name", "status", "token". */
    private final Map<String, Map<String, String>> authorizations = new ConcurrentHashMap<>();

    public AcmeCaServer() throws Exception {
        this(0);
    }

    /** On the port given (0: a free one). */
    public AcmeCaServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        caKey = ca.getPrivate();
        DistinguishedName caName = new DistinguishedName();
        caName.setCommonName("ACME Stand-in CA");
        caCertificate = issue(caName, ca.getPublic(), caName, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getTermsOfServiceUrl() {
        return getUrl() + "/terms";
    }

    public CertificateParser getCaCertificate() {
        return caCertificate;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private CertificateParser issue(DistinguishedName subject, PublicKey key, DistinguishedName issuer, String[] names)
            throws Exception {
        RSAPublicKey rsa = (RSAPublicKey) key;
        CertificateParser certificate = new CertificateParser(new Sha256Digest());
        certificate.setSubject(subject);
        certificate.setIssuer(issuer);
        certificate.setSerialNumber(new BigInteger(64, random));
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 90 * 86400000L));
        certificate.setPublicKey(rsa.getModulus().toByteArray(), rsa.getPublicExponent().toByteArray());
        if (names != null)
            certificate.setSubjectAlternativeNames(new SemanticsInformation(names, (byte[][]) null, null, null));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey);
        signer.update(certificate.getTbsBytes());
        certificate.setSignature(signer.sign());
        return new CertificateParser(certificate.getEncoded());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int status = 200;
        String type = "application/json";
        try {
            if ("HEAD".equals(exchange.getRequestMethod()) && path.equals("/nonce")) {
                status = 200;
            } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/directory")) {
                Map<String, Object> directory = new LinkedHashMap<>();
                directory.put("newNonce", getUrl() + "/nonce");
                directory.put("newAccount", getUrl() + "/account");
                directory.put("newOrder", getUrl() + "/order");
                directory.put("meta", Map.of("termsOfService", getTermsOfServiceUrl()));
                answer = JsonUtil.toJson(directory).getBytes(StandardCharsets.UTF_8);
            } else {
                Object result = post(exchange, path);
                if (result instanceof String) {
                    answer = ((String) result).getBytes(StandardCharsets.US_ASCII);
                    type = "application/pem-certificate-chain";
                } else {
                    answer = JsonUtil.toJson(result).getBytes(StandardCharsets.UTF_8);
                    status = exchange.getResponseHeaders().containsKey("Location") ? 201 : 200;
                }
            }
        } catch (Exception e) {
            // Every failure is answered as malformed with status 400: a stale nonce, an unknown
            // account, an unauthorized resource, an order not ready or a bad CSR. RFC 8555 gives
            // each of these its own error type, such as badNonce, on which a client may retry.
            answer = JsonUtil.toJson(Map.of("type", "urn:ietf:params:acme:error:malformed", "detail", String.valueOf(e)))
                    .getBytes(StandardCharsets.UTF_8);
            type = "application/problem+json";
            status = 400;
        }
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(new BigInteger(128, random).toByteArray());
        nonces.add(nonce);
        exchange.getResponseHeaders().set("Replay-Nonce", nonce);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] base64Url(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /** Verifies the JWS and answers the resource the path names. */
    private Object post(HttpExchange exchange, String path) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod()))
            throw new IOException("Unsupported request " + exchange.getRequestMethod() + " " + path);
        JsonObject jws = JsonParser.parse(exchange.getRequestBody().readAllBytes());
        String protectedB64 = jws.getString("protected");
        String payloadB64 = jws.getString("payload");
        JsonObject header = JsonParser.parse(base64Url(protectedB64));
        if (!nonces.remove(header.getString("nonce")))
            throw new IOException("badNonce");
        if (!(getUrl() + path).equals(header.getString("url")))
            throw new IOException("The JWS url " + header.getString("url") + " is not the request URL.");
        if (!"RS256".equals(header.getString("alg")))
            throw new IOException("Unsupported alg " + header.getString("alg"));
        PublicKey key;
        String account = null;
        // Each newAccount request makes a new account URL, even for a key already registered and
        // even with onlyReturnExisting set. An RFC 8555 server answers the existing account for a
        // known key instead.
        if (path.equals("/account")) {
            JsonObject jwk = header.getObject("jwk");
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, base64Url(jwk.getString("n"))), new BigInteger(1, base64Url(jwk.getString("e")))));
        } else {
            account = header.getString("kid");
            key = account == null ? null : accounts.get(account);
            if (key == null)
                throw new IOException("accountDoesNotExist");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update((protectedB64 + "." + payloadB64).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(base64Url(jws.getString("signature"))))
            throw new IOException("The JWS signature does not verify.");
        String payloadText = new String(base64Url(payloadB64), StandardCharsets.UTF_8);
        Object payloadValue = payloadText.isEmpty() ? null : JsonParser.parseValue(payloadText);
        JsonObject payload = payloadValue instanceof JsonObject ? (JsonObject) payloadValue : new JsonObject();

        String[] parts = path.split("/");
        String id = parts.length > 2 ? parts[2] : null;
        Map<String, Object> result = new LinkedHashMap<>();
        switch (parts[1]) {
        case "account": {
            if (!Boolean.TRUE.equals(payload.get("termsOfServiceAgreed")))
                throw new IOException("The terms of service are not agreed.");
            String url = getUrl() + "/acct/" + ids.incrementAndGet();
            accounts.put(url, key);
            exchange.getResponseHeaders().set("Location", url);
            result.put("status", "valid");
            result.put("contact", payload.get("contact"));
            return result;
        }
        case "order": {
            List<String> names = new ArrayList<>();
            List<String> authorizationUrls = new ArrayList<>();
            for (Object element : payload.getArray("identifiers")) {
                JsonObject identifier = (JsonObject) element;
                if (!"dns".equals(identifier.getString("type")))
                    throw new IOException("unsupportedIdentifier");
                String authorizationId = String.valueOf(ids.incrementAndGet());
                Map<String, String> authorization = new ConcurrentHashMap<>();
                authorization.put("name", identifier.getString("value"));
                authorization.put("status", "pending");
                authorization.put("token", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(new BigInteger(128, random).toByteArray()));
                authorization.put("account", account);
                authorizations.put(authorizationId, authorization);
                names.add(identifier.getString("value"));
                authorizationUrls.add(getUrl() + "/authz/" + authorizationId);
            }
            String orderId = String.valueOf(ids.incrementAndGet());
            Map<String, Object> order = new ConcurrentHashMap<>();
            order.put("names", names.toArray(new String[0]));
            order.put("authorizations", authorizationUrls);
            order.put("account", account);
            orders.put(orderId, order);
            exchange.getResponseHeaders().set("Location", getUrl() + "/orders/" + orderId);
            return order(orderId);
        }
        case "orders":
            return order(id);
        case "authz": {
            Map<String, String> authorization = owned(authorizations.get(id), account);
            Map<String, Object> challenge = new LinkedHashMap<>();
            challenge.put("type", "tls-alpn-01");
            challenge.put("status", authorization.get("status"));
            challenge.put("url", getUrl() + "/chall/" + id);
            challenge.put("token", authorization.get("token"));
            result.put("identifier", Map.of("type", "dns", "value", authorization.get("name")));
            result.put("status", authorization.get("status"));
            result.put("challenges", List.of(challenge));
            return result;
        }
        case "chall": {
            Map<String, String> authorization = owned(authorizations.get(id), account);
            authorization.put("status", "valid");
            result.put("type", "tls-alpn-01");
            result.put("status", "valid");
            result.put("token", authorization.get("token"));
            return result;
        }
        case "finalize": {
            Map<String, Object> order = owned(orders.get(id), account);
            if (!"ready".equals(order(id).get("status")))
                throw new IOException("orderNotReady");
            // The CSR's own subject and names are never read, and the certificate gets the order's
            // names. RFC 8555 has the CA reject a CSR whose identifiers differ from those of the
            // order.
            AsnSequence csr = (AsnSequence) Asn1Parser.parse(base64Url(payload.getString("csr")));
            AsnSequence info = (AsnSequence) csr.get(0);
            PublicKey subjectKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.get(2).getEncoded()));
            verifier.initVerify(subjectKey);
            verifier.update(info.getEncoded());
            if (!verifier.verify(((BitStringValue) csr.get(2)).getContent()))
                throw new IOException("badCSR: the signature does not verify.");
            String[] names = (String[]) order.get("names");
            DistinguishedName subject = new DistinguishedName();
            subject.setCommonName(names[0]);
            CertificateParser issued = issue(subject, subjectKey, caCertificate.getSubject(), names);
            order.put("certificate", Base64Util.toPem(issued.getEncoded()) + Base64Util.toPem(caCertificate.getEncoded()));
            return order(id);
        }
        case "cert":
            return (String) owned(orders.get(id), account).get("certificate");
        default:
            throw new IOException("Unknown resource " + path);
        }
    }

    private static <V> Map<String, V> owned(Map<String, V> resource, String account) throws IOException {
        if (resource == null || !account.equals(resource.get("account")))
            throw new IOException("unauthorized");
        return resource;
    }

    /** The order's JSON: pending until all its authorizations are valid, then ready, then valid once issued. */
    private Map<String, Object> order(String id) {
        Map<String, Object> order = orders.get(id);
        boolean ready = true;
        for (Object url : (List<?>) order.get("authorizations"))
            ready &= "valid".equals(authorizations.get(url.toString().substring(url.toString().lastIndexOf('/') + 1)).get("status"));
        // The order's JSON has no identifiers field, which RFC 8555 requires of every order
        // object.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", order.containsKey("certificate") ? "valid" : ready ? "ready" : "pending");
        result.put("authorizations", order.get("authorizations"));
        result.put("finalize", getUrl() + "/finalize/" + id);
        if (order.containsKey("certificate"))
            result.put("certificate", getUrl() + "/cert/" + id);
        return result;
    }

    /** Runs alone on the port given (that of acme.directory.url). */
    public static void main(String[] args) throws Exception {
        new AcmeCaServer(Integer.parseInt(args[0]));
    }
}
