package seltato;

import welroren.common.GeneralOptions;

/**
 * This class provides the timestamp server cert values that are given as a
 * {@link GeneralOptions} object.
 */
public class TimestampCertOptions implements CertOptionsProvider {
    private GeneralOptions options;

    /**
     * Constructor for the {@link TimestampCertOptions}
     *
     * @param options The {@link GeneralOptions} object that contains the cert names.
     */
    public TimestampCertOptions(GeneralOptions options) {
        this.options = options;
    }

    @Override
    public String getCertFileName(int index) {
        // Only index 0 is defined. Every other index returns null, so this provides at most one
        // timestamp certificate.
        return index == 0 ? GeneralOptions.getOversigTimestampServerCertFilePropName() : null;
    }

    @Override
    public String getKeyFileName(int index) {
        // The property name is static, but the filename is read from the wrapped options instance
        // on each call.
        return index == 0 ? options.getOversigTimeStampServerCertFilename() : null;
    }
}
