package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Evaluates a condition of the SMTP gateway against a mail part. A condition compares a field of the
 * mail with a quoted text and joins comparisons with and, or, not and parentheses, for example
 * <code>filename ~ "\.pdf$" and not from = "robot@example.com"</code>. The fields are subject, from,
 * to (any recipient), contenttype and filename; "=" compares ignoring case, "~" finds a regular
 * expression ignoring case. Within the quotes, "" stands for one quote. true and false stand alone.
 */
public class EmailConditionMatcher
{
	private final String condition;
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private final MimeBodyPart part;
	private final String subject;
	private final String from;
	private final String[] to;

	private EmailConditionMatcher(String condition, MimeBodyPart part, String subject, String from, String[] to)
	{
		this.condition = condition;
		this.part = part;
		this.subject = subject;
		this.from = from;
		this.to = to;
	}

	/**
	 * @throws ServiceException if the condition is malformed
	 * @throws NotFoundException if it names a field that does not exist
	 */
	public static boolean matches(String condition, MimeBodyPart part, String subject, String from, String[] to)
			throws ServiceException, NotFoundException
	{
		EmailConditionMatcher m = new EmailConditionMatcher(condition, part, subject, from, to);
		m.tokenize();
		boolean result = m.or();
		if (m.pos < m.tokens.size())
			throw m.error("Unexpected '" + m.tokens.get(m.pos) + "'");
		return result;
	}

	private void tokenize() throws ServiceException
	{
		String c = null == condition ? "" : condition;
		for (int i = 0; i < c.length();)
		{
			char ch = c.charAt(i);
			if (Character.isWhitespace(ch))
				i++;
			else if ("()=~".indexOf(ch) >= 0)
				tokens.add(String.valueOf(c.charAt(i++)));
			else if (ch == '"')
			{
				StringBuilder text = new StringBuilder("\"");
				for (i++; i < c.length() && (c.charAt(i) != '"' || c.startsWith("\"\"", i)); i++)
					text.append(c.charAt(i) == '"' ? c.charAt(i++) : c.charAt(i));
				if (i++ >= c.length())
					throw error("Unterminated text");
				tokens.add(text.toString());
			}
			else if (Character.isLetter(ch))
			{
				int start = i;
				while (i < c.length() && Character.isLetterOrDigit(c.charAt(i)))
					i++;
				tokens.add(c.substring(start, i).toLowerCase(Locale.ROOT));
			}
			else
				throw error("Unexpected character '" + ch + "'");
		}
	}

	private boolean or() throws ServiceException, NotFoundException
	{
		boolean result = and();
		while (accept("or"))
			result |= and();
		return result;
	}

	private boolean and() throws ServiceException, NotFoundException
	{
		boolean result = not();
		while (accept("and"))
			result &= not();
		return result;
	}

	private boolean not() throws ServiceException, NotFoundException
	{
		if (accept("not"))
			return !not();
		if (accept("("))
		{
			boolean result = or();
			if (!accept(")"))
				throw error("Missing ')'");
			return result;
		}
		return comparison();
	}

	private boolean comparison() throws ServiceException, NotFoundException
	{
		String field = next();
		if (field.equals("true") || field.equals("false"))
			return field.equals("true");
		String[] values = values(field);
		String op = next();
		String text = next();
		if (!(op.equals("=") || op.equals("~")) || !text.startsWith("\""))
			throw error("Expected = or ~ and a quoted text after " + field);
		text = text.substring(1);
		try
		{
			Pattern pattern = op.equals("~") ? Pattern.compile(text, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : null;
			for (String value : values)
				if (null != value && (null == pattern ? value.equalsIgnoreCase(text) : pattern.matcher(value).find()))
					return true;
			return false;
		}
		catch (PatternSyntaxException e)
		{
			throw error("Bad regular expression " + text);
		}
	}

	private String[] values(String field) throws NotFoundException
	{
		switch (field)
		{
		case "subject":
			return new String[] { subject };
		case "from":
			return new String[] { from };
		case "to":
			return null == to ? new String[0] : to;
		case "contenttype":
			return new String[] { part.getContentType() };
		case "filename":
			return new String[] { part.getFileName() };
		default:
			throw new NotFoundException("Unknown field '" + field + "' in the e-mail condition: " + condition);
		}
	}

	private boolean accept(String token)
	{
		if (pos < tokens.size() && tokens.get(pos).equals(token))
		{
			pos++;
			return true;
		}
		return false;
	}

	private String next() throws ServiceException
	{
		if (pos >= tokens.size())
			throw error("Unexpected end");
		return tokens.get(pos++);
	}

	private ServiceException error(String message)
	{
		return new ServiceException(message + " in the e-mail condition: " + condition);
	}
}
