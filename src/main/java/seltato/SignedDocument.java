package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * A signed document held as a CMS ContentInfo with a SignedData, into which further signatures are merged. Its
 * references are the signer infos: the actual ones are those present, the maximum is the number of digest
 * algorithms that the SignedData declares for its signers.
 */
public class SignedDocument {

    private final AsnSequence signedData;

    public SignedDocument(byte[] encoded) throws ParseException {
        this.signedData = readSignedData(encoded);
    }

    /** The file name and bytes of a finished document, such as a sealed PDF or a generated report. */
    private String name;
    private byte[] bytes;

    public SignedDocument(String name, byte[] bytes) {
        this.signedData = null;
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }

    private static AsnSequence readSignedData(byte[] encoded) throws ParseException {
        try {
            AsnSequence seq = (AsnSequence) Asn1Parser.parse(encoded);
            if (seq.get(0) instanceof Asn1ObjectId) {
                if (!((Asn1ObjectId) seq.get(0)).matches(Asn1ObjectId.SIGNED_DATA)) {
                    throw new ParseException("The content is no SignedData but " + seq.get(0), 0);
                }
                seq = (AsnSequence) ((Asn1TaggedObject) seq.get(1)).getObject();
            }
            return seq;
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid SignedData: " + e, 0);
        }
    }

    private static AsnSequence digestAlgorithms(AsnSequence sd) {
        return (AsnSequence) sd.get(1);
    }

    private static AsnSequence signerInfos(AsnSequence sd) {
        return (AsnSequence) sd.get(sd.size() - 1);
    }

    /** Returns the certificates of sd, null if it has none. */
    private static AsnSequence certificates(AsnSequence sd) throws ParseException {
        for (int i = 3; i < sd.size() - 1; i++) {
            if (((Asn1TaggedObject) sd.get(i)).getTag() == 0) {
                return (AsnSequence) ((Asn1TaggedObject) sd.get(i)).getObject(17);
            }
        }
        return null;
    }

    private static boolean contains(AsnSequence set, Asn1Object element) throws IOException {
        for (Asn1Object present : set) {
            if (Arrays.equals(present.getEncoded(), element.getEncoded())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the signer infos of another CMS signature over the same content into this document, with the digest
     * algorithms and certificates that this document does not hold yet; content and attributes stay this document's.
     */
    public void addSignature(byte[] signature) throws ParseException, IOException {
        AsnSequence other = readSignedData(signature);
        BigInteger version = ((Asn1Integer) other.get(0)).getValue();
        if (version.compareTo(((Asn1Integer) signedData.get(0)).getValue()) > 0) {
            signedData.set(new Asn1Integer(version), 0);
        }
        AsnSequence algorithms = digestAlgorithms(signedData);
        for (Asn1Object algorithm : digestAlgorithms(other)) {
            if (!contains(algorithms, algorithm)) {
                algorithms.add(algorithm);
            }
        }
        AsnSequence otherCerts = certificates(other);
        if (otherCerts != null) {
            AsnSequence certs = certificates(signedData);
            if (certs == null) {
                certs = new AsnSequence(false);
                signedData.insert(new Asn1TaggedObject(certs, 0, true), 3);
            }
            for (Asn1Object cert : otherCerts) {
                if (!contains(certs, cert)) {
                    certs.add(cert);
                }
            }
            for (int i = 3; i < signedData.size() - 1; i++) {
                if (((Asn1TaggedObject) signedData.get(i)).getTag() == 0) {
                    signedData.set(new Asn1TaggedObject(certs, 0, true), i);
                }
            }
        }
        for (Asn1Object signerInfo : signerInfos(other)) {
            signerInfos(signedData).add(signerInfo);
        }
    }

    /**
     * @return the DER encoded ContentInfo
     */
    public byte[] getEncoded() throws IOException {
        AsnSequence contentInfo = new AsnSequence(true);
        contentInfo.add(Asn1ObjectId.of(Asn1ObjectId.SIGNED_DATA));
        contentInfo.add(new Asn1TaggedObject(signedData, 0, false));
        return contentInfo.getEncoded();
    }

    public int getActualReferences() {
        return signerInfos(signedData).size();
    }

    public int getMaxReferences() {
        return digestAlgorithms(signedData).size();
    }

    public int getSignatureCount() {
        return getActualReferences();
    }
}
