package welroren.smartcard.pcsc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * PC/SC access: a context is a handle on the system's card terminals, and lists their names.
 */
public class Pcsc
{
	private final Map<Long, TerminalFactory> contexts = new ConcurrentHashMap<>();
	private final AtomicLong next = new AtomicLong(1);

	public long establishContext()
	{
		long context = next.getAndIncrement();
		contexts.put(context, TerminalFactory.getDefault());
		return context;
	}

	/**
	 * The names of the readers; empty if there are none or PC/SC is not available.
	 */
	public String[] listReaders(long context)
	{
		TerminalFactory factory = contexts.get(context);
		if (factory == null)
		{
			throw new IllegalArgumentException("Unknown PC/SC context " + context);
		}
		try
		{
			List<CardTerminal> terminals = factory.terminals().list();
			return terminals.stream().map(CardTerminal::getName).toArray(String[]::new);
		}
		catch (CardException | RuntimeException e)
		{
			return new String[0];
		}
	}

	public void releaseContext(long context)
	{
		contexts.remove(context);
	}
}
