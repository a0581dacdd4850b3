package seltato;

/**
 * Reader for data that ReaderFactory recognises as no signature format: it keeps the bytes and holds no signature
 * entries, so every per-entry call reports the missing entry.
 */
public class GenericSignatureData extends CmsSignatureData {

    public GenericSignatureData(byte[] data) {
        super(data, null);
    }
}
