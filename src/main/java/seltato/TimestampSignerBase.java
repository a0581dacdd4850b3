package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * A signing key with its certificate chain from a PKCS#12 file, as the signers that sign with a
 * file key are built on: it reads the key, tells what its certificate says and exports the key
 * again under another password.
 */
public class TimestampSignerBase
{
	private final Key key;
	private final Certificate[] chain;
	private final Provider provider;

	/** The first key of the PKCS#12 file that the key data holds. */
	public TimestampSignerBase(KeyData keyData, String password, Provider provider) throws ServiceException
	{
		this(keyData, null, password, "", provider);
	}

	/**
	 * The key of the PKCS#12 file that the key data holds or, without key data, of the file with
	 * the name; the alias names the key, an empty or null alias takes the first.
	 */
	public TimestampSignerBase(KeyData keyData, String fileName, String password, String alias, Provider provider)
			throws ServiceException
	{
		this.provider = provider;
		try
		{
			byte[] content = keyData != null ? keyData.getKey() : Files.readAllBytes(Paths.get(fileName));
			KeyStore store = KeyStore.getInstance("PKCS12", provider);
			char[] secret = password == null ? null : password.toCharArray();
			store.load(new ByteArrayInputStream(content), secret);
			String name = alias == null || alias.isEmpty() ? null : alias;
			if (name == null)
				for (String candidate : Collections.list(store.aliases()))
					if (store.isKeyEntry(candidate))
					{
						name = candidate;
						break;
					}
			if (name == null || !store.isKeyEntry(name))
				throw new ServiceException("The PKCS#12 file holds no key" + (name == null ? "." : " named " + name + "."));
			this.key = store.getKey(name, secret);
			this.chain = store.getCertificateChain(name);
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException("Cannot read the PKCS#12 file" + (fileName == null ? "" : " " + fileName) + ": " + e.getMessage(), e);
		}
	}

	/** What the key's certificate says. */
	public CertificateInfo getCertificateInfo() throws ServiceException
	{
		try
		{
			return new CertificateInfo(new CertificateParser(chain[0].getEncoded()));
		}
		catch (Exception e)
		{
			throw new ServiceException("Cannot read the certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * The key as a new PKCS#12 file protected by the password, with the whole chain or only the
	 * key's certificate; the file is the first element.
	 */
	public byte[][] exportPkcs12(String password, boolean withChain) throws ServiceException
	{
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS12", provider);
			store.load(null, null);
			Certificate[] certificates = withChain ? chain : new Certificate[] { chain[0] };
			store.setKeyEntry("key", key, password.toCharArray(), certificates);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, password.toCharArray());
			return new byte[][] { out.toByteArray() };
		}
		catch (Exception e)
		{
			throw new ServiceException("Cannot export the key as PKCS#12: " + e.getMessage(), e);
		}
	}
}
