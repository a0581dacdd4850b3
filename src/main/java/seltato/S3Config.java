package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import welroren.mobile.portal.bo.Folder;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.ReqGetUser;
import welroren.user.bo.IdProfile;

/**
 * The identity service of a signature-portal server: the SecPkiService with the users' folder
 * structure in the portal database and the S3 bucket (secsignidportal.s3.*) that takes the
 * transferred files. Each user's folders hang below a root folder whose reference is his SecSign ID.
 */
public class S3Config extends SecPkiService {

	private final ConfigProperties config;
	private final CryptoKey cryptoKey;
	private AmazonS3 client;

	public S3Config(ConfigProperties config) throws CipherKeyException {
		this.config = config;
		byte[] key = new byte[32];
		RequestContext.getRandom().nextBytes(key);
		cryptoKey = new CryptoKey(key);
	}

	/** The key of this server's run that encrypts the uploads while they are stored temporarily. */
	public CryptoKey getCryptoKey() {
		return cryptoKey;
	}

	public String getBucketName() {
		return config.get("secsignidportal.s3.bucket", null);
	}

	/** The client of the configured S3 store, a new one if asked; null when no bucket is configured. */
	public synchronized AmazonS3 createClient(boolean newClient) {
		if (getBucketName() == null) return null;
		if (client != null && !newClient) return client;
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
						config.get("secsignidportal.s3.accesskey", ""), config.get("secsignidportal.s3.secretkey", ""))));
		String region = config.get("secsignidportal.s3.region", "us-east-1");
		String endpoint = config.get("secsignidportal.s3.url", null);
		client = (endpoint == null ? builder.withRegion(region) : builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region))).build();
		return client;
	}

	/** The SecSign IDs of the query, asked of the SecSign ID server where secpki.api.url names one, else looked up here. */
	@Override
	public SecSignIdRecordSet getUser(ReqGetUser query) throws SecPKIApiException {
		if (config.get("secpki.api.url", null) == null) return super.getUser(query);
		return (SecSignIdRecordSet) SecPKIApiIntern.getResponseStatic(
				RequestContext.getInstance().getSecPkiApi().sendRequest(query, false), new SecSignIdRecordSet());
	}

	/** The ID of the user's root folder (the page's root node), 0 if he has none yet. */
	public long loadTimestamp(String secSignId, Connection con) throws SQLException {
		Folder root = findFolder(secSignId, null, secSignId, con);
		return root == null ? 0 : root.getId();
	}

	/** The number of the user's folders, his root folder included. */
	public long countFolders(String secSignId, Connection con) throws SQLException {
		Folder pattern = new Folder();
		pattern.setReference(secSignId);
		return new FolderStore(RequestContext.getInstance(), null).countByExample(pattern, con);
	}

	/** The portal profile of the SecSign ID: its e-mail address and whether it named a company. */
	public SecSignIdData loadPortalFolders(String secSignId, Connection con) throws SQLException, ServiceException {
		RequestContext context = RequestContext.getInstance();
		SecSignIdData data = new SecSignIdData();
		data.setSecSignId(secSignId);
		Connection idCon = context.getConnection();
		try {
			IdProfile pattern = new IdProfile();
			pattern.setSecSignId(secSignId);
			IdProfile profile = new IdProfileDao(context, null).findFirst(pattern, idCon);
			if (profile != null) {
				data.setEmailAddress(profile.getEmailAddress());
				data.setCompanyName(profile.getCompanyName());
				data.setHasCompanyName(profile.getCompanyName() == null ? null : Boolean.TRUE);
			}
		} finally {
			context.release(idCon);
		}
		return data;
	}

	/** Creates the user's root folder and, below it, the folders of the portal path that are missing. */
	public void ensureDirectories(String secSignId, String portalPath, Connection con)
			throws SQLException, ServiceException, FieldValidationException {
		Folder folder = ensureFolder(secSignId, null, secSignId, con);
		if (portalPath == null) return;
		for (String name : portalPath.split("/")) {
			if (!name.isEmpty()) folder = ensureFolder(secSignId, folder.getId(), name, con);
		}
	}

	private Folder ensureFolder(String secSignId, Long parentId, String name, Connection con)
			throws SQLException, ServiceException, FieldValidationException {
		Folder folder = findFolder(secSignId, parentId, name, con);
		if (folder == null) {
			folder = new Folder();
			folder.setReference(secSignId);
			folder.setName(name);
			folder.setAttribute("parentId", parentId);
			folder.setCreationDate(new Date());
			folder.setDescription(name);
			folder.setStatus(0L);
			new FolderStore(RequestContext.getInstance(), null).insert(folder, con);
		}
		return folder;
	}

	private Folder findFolder(String secSignId, Long parentId, String name, Connection con) throws SQLException {
		Folder pattern = new Folder();
		pattern.setReference(secSignId);
		pattern.setName(name);
		for (Folder folder : new FolderStore(RequestContext.getInstance(), null).findByExample(pattern, con)) {
			if (java.util.Objects.equals(folder.getParentId(), parentId)) return folder;
		}
		return null;
	}
}
