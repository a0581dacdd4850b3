package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the LDIF format and extracts LDIF entries from them. 
 * LDIF is defined in RFC 2849.
 */
public class LdifReader
{
	/**
	 * Reads LDIF entries from the given stream.
	 *
	 * @param inputStream the input stream with LDIF data
	 * @return the entries read from the stream
	 * @throws IOException if reading from the stream failed
	 * @throws LdapException if the stream could be read,
	 *         but the data read from the stream is not valid LDIF.
	 */
	public static LdifEntry[] readEntries(InputStream inputStream) throws IOException, LdapException
	{
		List<String> lines = readLogicalLine(inputStream);
		int lineNumber = 0;
		ArrayList<LdifEntry> entries = new ArrayList<LdifEntry>();
		for (;;)
		{
			lineNumber += countBlankLines(lines, lineNumber); // skip blank lines
			if (lineNumber >= lines.size()) break;

			boolean base64Encoded;
			String line = lines.get(lineNumber++);
			// Skip comment lines and the optional version line.
			if (line.startsWith("#") || line.startsWith("version:")) continue;
			int dnStart;
			if (line.startsWith("dn: "))
			{
				base64Encoded = false;
				dnStart = "dn: ".length();
			}
			else if (line.startsWith("dn:: "))
			{
				base64Encoded = true;
				dnStart = "dn:: ".length();
			}
			else
			{
				// LDIF entry is not valid - no 'dn' field first
				throw new LdapException("dn-spec no dn: " + line);
			}
			
			// Skip leading spaces of the DN.
			while (dnStart < line.length() && line.charAt(dnStart) == ' ') dnStart++;
			String dn = line.substring(dnStart);
			if (base64Encoded) dn = new String(Base64Codec.decode(dn), StandardCharsets.UTF_8);

			List<LdifAttribute> attributes = new ArrayList<LdifAttribute>();
			for (;;)
			{
				// The last entry may end with the stream instead of a blank line.
				if (lineNumber >= lines.size() || (line = lines.get(lineNumber++)).isEmpty()) break;
				if (line.startsWith("#")) continue;

				int separatorIndex = line.indexOf(':') + 1;
				if (separatorIndex < line.length() && line.charAt(separatorIndex) == ':') separatorIndex++;
				String attributeName = line.substring(0, separatorIndex);
				
				int attributeValueStart = separatorIndex;
				while (attributeValueStart < line.length() && line.charAt(attributeValueStart) == ' ') attributeValueStart++;

				// Attribute "<descr>:: Base64(value)" (two colons)
				// Attribute "<descr>: value" (one colon)
				byte[] rawAttributeValue = null;
				String attributeValue = line.substring(attributeValueStart);
				
				if (attributeName.endsWith("::"))
				{
					attributeName = attributeName.substring(0,	attributeName.length() - 2);
					rawAttributeValue = Base64Codec.decode( attributeValue );
				}
				else
				{
					attributeName = attributeName.substring(0,	attributeName.length() - 1);
					
					// Enclosed within double quotes?
					if (attributeValue.startsWith("\"") && attributeValue.endsWith("\"") && attributeValue.length() > 1)
						attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
				}

				attributes.add(new LdifAttribute(attributeName, attributeValue, rawAttributeValue));
			}
			
			entries.add(new LdifEntry(dn, attributes.toArray(new LdifAttribute[] {})));
		}

		return entries.toArray(new LdifEntry[] {});
	}

	/**
	 * Reads all logical lines of LDIF (continuation lines starting with a space are appended to the previous line).
	 * @param inputStream the stream to read the lines from
	 * @return the logical lines
	 * @throws IOException if reading from the stream fails
	 */
	private static List<String> readLogicalLine(InputStream inputStream) throws IOException
	{
		List<String> lines = new ArrayList<>();
		String firstLine = null;
		
		for (;;)
		{
			String currentLine = firstLine != null ? firstLine :	LineReader.readLine(inputStream);
			if (null == currentLine)
				// end of stream
				break;
			
			firstLine = null;
			for( String nextLine; (nextLine = LineReader.readLine( inputStream )) != null; )
			{
				if (nextLine.startsWith(" "))
					currentLine += nextLine.substring(1);
				else
				{
					firstLine = nextLine; // next line already read, hand it to the next iteration of the outer loop
					break;
				}
			}
			lines.add( currentLine );
		}
		return lines;
	}

	private static int countBlankLines(List<String> lines, int startLine)
	{
		int lineNumber = 0;
		while (startLine + lineNumber < lines.size() && lines.get(startLine + lineNumber).isEmpty()) lineNumber++;
		return lineNumber;
	}
}
