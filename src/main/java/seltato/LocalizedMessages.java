package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Loading, storing and accessing translated messages. The translations are
 * read from the language bundles named by {@link #BUNDLE_PREFIXES} for every
 * supported language.
 */
public class LocalizedMessages
{
	/**
	 * Languages loaded into the cache; any other language code falls back to "en" in
	 * getLocalizedMap.
	 */
	private static final String[] SUPPORTED_LANGUAGES = { "de", "en", "fr", "pl" };

	/*
	 * The bundles of all prefixes are merged per language. Each prefix gets
	 * a "_" delimiter at the end, followed by the language and ".properties".
	 */
	private static final String[] BUNDLE_PREFIXES = { "signatureportal/localSignaturePortal_",
			                                          "localBundle_" };

	/**
	 * Map that stores translated text tags for all supported languages.
	 */
	private static Map<String, Map<String, String>> localizedMaps;
	private static long lastLoadTime;
	/**
	 * Because this returns false, loadLocalizedMaps loads once and afterwards always returns the
	 * cached maps.
	 */
	public static boolean isStaticBundleEnabled() {
		return false;
	}
	
	/**
	 * Loads all translations, stores the contents in localizedMaps. Can be
	 * called multiple times, the translations will be reloaded if
	 * {@link #isStaticBundleEnabled()} returns true.
	 * 
	 * @return all messages and tags for all supported languages.
	 * @throws IOException if something goes terribly wrong
	 */
	private static Map<String, Map<String, String>> loadLocalizedMaps() throws IOException
	{
		// Locking on the array serializes loading, so concurrent first calls load the bundles only
		// once.
		synchronized (SUPPORTED_LANGUAGES)
		{
			if (localizedMaps != null)
			{
				if (isStaticBundleEnabled())
					Log.debug("Localized map will be reloaded because of value of "
							+ "USE_STATIC_LOCALBUNDLE_IN_SECSIGNID_SERVER_ACTIVE!");
				else
					return localizedMaps;
			}

			// Loader failures escape as unchecked WrappedRuntimeException, not IOException, so
			// callers' IOException handlers do not catch them. localizedMaps then stays unset and
			// the next call tries again.
			localizedMaps = loadBundles(s -> {
				try
				{
					return ResourceLoader.load(s, null, false);
				} catch (Exception e)
				{
					Log.exception(e);
					throw new WrappedRuntimeException(e);
				}
			});
			lastLoadTime = System.currentTimeMillis();

		}

		return localizedMaps;
	}

	/**
	 * Loads all translations referenced by {@link #BUNDLE_PREFIXES} for the
	 * given {@link #SUPPORTED_LANGUAGES}.
	 * 
	 * @param fileLoadFunc a function to load
	 * @return all messages and tags for all supported languages.
	 */
	public static Map<String, Map<String, String>> loadBundles(
			final Function<String, LoadedResource> fileLoadFunc) 
	{
		/*
		 * Load all localized messages in all supported languages
		 */
		final Map<String, Map<String, String>> newLocalizedMaps = new HashMap<>();
		for (final String language : SUPPORTED_LANGUAGES)
		{
			final Map<String, String> localizedMap = new HashMap<>();

			for (final String bundlePrefix : BUNDLE_PREFIXES)
			{
				// Example: "localBundle_" already ends in "_", so for "de" the file is
				// "localBundle_de.properties".
				final String locanyFile = StringUtils.appendIfMissing(bundlePrefix, "_") + language
						+ ".properties";

				// A missing bundle only logs a warning; the language keeps whatever the other
				// bundles supplied.
				final LoadedResource fileRsp = fileLoadFunc.apply(locanyFile);
				if (fileRsp != null)
				{
					try
					{
						// Bundles are parsed in BUNDLE_PREFIXES order into one map, so a tag in
						// "localBundle_" overrides the same tag from the signature portal bundle.
						parseProperties(fileRsp.getBody(), localizedMap);
					} catch (IOException e)
					{
						Log.exception(e);
					}
				} else
					Log.warn("Could not load '" + locanyFile + "'.");

			}

			// Every supported language gets a map, even if all its bundles failed, so the "en"
			// fallback applies only to unsupported languages.
			newLocalizedMaps.put(language, localizedMap);
		}
		return newLocalizedMaps;

	}

	/**
	 * Gets the Map of localized (= translated) tags and messages for a given
	 * language.
	 * 
	 * @param language the desired language
	 * @return all tags and descriptions for the requested language. If the
	 *             requested language is not supported (i.e. if no tags exist)
	 *             english (en) is used. If this also fails an empty Map is
	 *             returned. Returns null if the maps could not be loaded.
	 */
	private static Map<String, String> getLocalizedMap(final String language)
	{
		Map<String, Map<String, String>> localizedMaps;
		try
		{
			localizedMaps = loadLocalizedMaps();
		} catch (IOException e)
		{
			Log.exception(e);
			Log.error("Could not load the localized maps: " + e.getMessage());
			return null;
		}
		// A supported language with an empty map is returned as is, not replaced by "en".
		Map<String, String> localization = localizedMaps.get(language);
		if (localization == null)
			localization = localizedMaps.get("en");
		if (localization != null)
		{
			return localization;
		}

		return Collections.emptyMap();
	}

	/**
	 * Replaces all message tags in the text. Tags are of the form {@code
	 * <digit><digit><digit><digit><digit><digit><digit><digit>}. A tag is
	 * replaced with the translations in the given language. Tags with no
	 * entries for the given language remain untouched.
	 * 
	 * @param textWithTags some text with tags
	 * @param language the (ISO) code of the language to be used
	 * @param translations translations to be used first
	 * @return the modified text
	 */
	public static StringBuilder replaceTags(final CharSequence textWithTags, String language,
			Map<String, String> translations)
	{
		final TagMap tagMap = TagMap.of(translations,
				getLocalizedMap(StringUtils.defaultIfEmpty(language, "en")));

		// A tag is exactly 8 consecutive digits; shorter digit runs are copied unchanged.
		final int digits = 8;
		int pos = 0;
		final int len = textWithTags.length();
		final StringBuilder tagBuf = new StringBuilder(digits);

		final StringBuilder textHtml = new StringBuilder(digits);

		while (pos < len)
		{

			/*
			 * The next character is a tag character if the first is a digit.
			 */
			char c = textWithTags.charAt(pos++);

			// Examples: "x12345678y" replaces 12345678; "12345z" copies 12345 and then z. In
			// "123456789" the first 8 digits form the tag and the ninth is copied as plain text,
			// not as the start of a new tag.
			if (Character.isDigit(c))
			{
				/*
				 * Read while we have any digits.
				 */
				boolean foundEnd = false;

				tagBuf.setLength(0);
				tagBuf.append(c);
				// '\0' marks the end of input for the lookahead character.
				if (pos < len)
					c = textWithTags.charAt(pos++);
				else
					c = '\0';
				
				for (int i = 0; i < digits - 1; ++i)
				{
					if (Character.isDigit(c))
					{
						tagBuf.append(c);

						if (pos < len)
							c = textWithTags.charAt(pos++);
						else
							c = '\0';

					} else
					{
						foundEnd = true;
						break;
					}
				}

				// foundEnd false means all 8 digits were read.
				if (!foundEnd)
				{
					final String tag = tagBuf.toString();
					final String tagValue = tagMap.get(tag);

					if (tagValue != null)
					{
						textHtml.append(tagValue);
					} else
					{
						Log.debug("Did not find an entry for tag '" + tag + "' and language '" + language
								+ "'.");
						// Unknown tags stay in the text as their digits.
						textHtml.append(tag);
					}
				} else
				{
					/*
					 * We did not find 8 consecutive digits.
					 */
					textHtml.append(tagBuf);
				}
				
				// Input ended right after the digit run; returning here keeps the '\0' marker out
				// of the result.
				if (c == '\0') {
					// nothing more in this text
					return textHtml;
				}

			}

			/*
			 * Always add this character since we needed to read it.
			 */
			textHtml.append(c);

		}

		return textHtml;

	}

	/**
	 * Loads a local language bundle and adds each message and its tag to the
	 * given Map.
	 * 
	 * @param fileBytes the file's contents
	 * @param localizedMaps all loaded translations must be added to this one.
	 *            Single entries will be overwritten in case of duplicates or if
	 *            a tag is defined twice in this file!
	 * @return a reference of {@code localizedMaps} that is updated.
	 */
	private static Map<String, String> parseProperties(byte[] fileBytes,
			Map<String, String> localizedMaps) throws IOException
	{
		if (fileBytes == null || localizedMaps == null)
			return localizedMaps;

		/*
		 * Find duplicates.
		 */
		final Set<String> seenTags = new HashSet<>();

		final ByteArrayInputStream fileStream = new ByteArrayInputStream(fileBytes);
		final BufferedReader fileReader = new BufferedReader(
				new InputStreamReader(fileStream, StandardCharsets.UTF_8));

		String nextLine;
		while ((nextLine = fileReader.readLine()) != null)
		{
			/*
			 * Add this line. All lines start with a 8 character ID followed by
			 * one separator character. All other characters until the end of
			 * line are used as the tag's message.
			 */
			final String line = nextLine.trim();
			// After trimming, blank lines and lines starting with '#' are skipped.
			if (line.isEmpty() || line.charAt(0) == '#')
				continue;

			// A line must hold at least 9 characters; a shorter one makes substring throw
			// StringIndexOutOfBoundsException. Character 8 is the separator, of any kind:
			// "12345678=Hallo" gives tag "12345678" and message "Hallo".
			final String tagId = line.substring(0, 8);
			final String message = line.substring(9);

			// Stored before the duplicate check, so the last occurrence in a file wins. seenTags
			// is per file, so overrides across bundles are not warned about.
			localizedMaps.put(tagId, message);

			if (seenTags.contains(tagId))
			{
				Log.warn("Duplicate entry " + tagId + " found.");
			} else
			{
				seenTags.add(tagId);
			}
		}
		fileReader.close();

		return localizedMaps;

	}

	/**
	 * Gets all translations for a given key.
	 * 
	 * @param key the key
	 * @return the translation for all languages. This may also be empty.
	 */
	public static Map<String, String> getTranslations(String key)
	{
		try
		{
			return filterByKey(key, loadLocalizedMaps());
		} catch (IOException e)
		{
			Log.exception(e);
			Log.error("Could not load the localized maps: " + e.getMessage());
			return Collections.emptyMap();
		}
	}

	/**
	 * Extracts one entry for each key of the given Map.
	 * @param key the key to retain
	 * @param allTranslations the entries of all keys
	 * @return all translations for all languages which use the key.
	 */
	public static Map<String, String> filterByKey(String key,
			Map<String, Map<String, String>> allTranslations)
	{
		final Map<String, String> result = new HashMap<>();
		for (String lang : allTranslations.keySet())
		{
			// Languages without the key are omitted, so the result may be empty.
			final String value = allTranslations.get(lang).get(key);
			if (value != null)
				result.put(lang, value);
		}
		return result;
	}
	
	/**
	 * Gets the message of the message with the given message ID.
	 * @param messageId the id of the message
	 * @param language the language to be used
	 * @param secsignIdSuffixed are secsign id suffixed
	 * @return the filtered message
	 */
	public static String getMessage(String messageId, String language, boolean secsignIdSuffixed)
	{
		// No variable replacement and no extra translations.
		return getMessageWithTags(messageId, null, language, secsignIdSuffixed, null);
	}
		
	/**
	 * Gets the message of the message with the given message ID and replaces tags in the message.
	 * @param messageId the id of the message
	 * @param tags the tag map with tag names (without '{}') and values, may be {@code null}
	 * @param language the language to be used
	 * @param secsignIdSuffixed are secsign id suffixed
	 * @param translations translations to be used first
	 * @return the filtered message
	 */
	public static String getMessageWithTags(String messageId, final Map<String, String> tags, String language, boolean secsignIdSuffixed,
			Map<String, String> translations)
	{
		// A null messageId yields null, while an unknown one yields an empty string.
		if ( messageId != null )
		{
			final TagMap tgMap  = TagMap.of(translations, getLocalizedMap(StringUtils.defaultIfEmpty(language, "en")));
			/*
			 * Replace the tags.
			 */
			String message = StringUtils.nullToEmpty( tgMap.get(messageId) );
			
			if ( tags != null && ! tags.isEmpty() )
			{
				StringBuilder sb = new StringBuilder(message);
			
				/*
				 * Now replace all variables.
				 */
				sb = StringUtils.replaceVariables( sb, tags, secsignIdSuffixed );
			
				/*
				 * ... and convert to string again.
				 */
				message = sb.toString();
			}

			return message;
			
		} else {
			Log.warn("Get localized message called with messageId null.");
			return null;
		}
	}
	
}
