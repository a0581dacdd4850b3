package seltato;

/**
 * Parts of the server that the configuration switches on and that are made once, when first asked for.
 */
public final class ConfigRegistry {

    private static UploadStreamFactory uploadStreamFactory;

    private ConfigRegistry() {
    }

    /**
     * The factory that streams uploaded files to the configured content directory (or, on a portal
     * server, to its S3 bucket), or null if no directory is configured
     * (secsignidportal.transferredfiles.contentdir).
     */
    public static synchronized UploadStreamFactory getUploadStreamFactory() {
        RequestContext context = RequestContext.getInstance();
        if (uploadStreamFactory == null && context.getSettings().getTransferredFilesContentDir() != null) {
            uploadStreamFactory = new UploadStreamFactory(context, context.getService() instanceof S3Config ? (S3Config) context.getService() : null);
        }
        return uploadStreamFactory;
    }
}
