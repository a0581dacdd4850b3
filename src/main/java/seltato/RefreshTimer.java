package seltato;

/**
 * Refreshes the scanner panel's display in a period while it is active and the session is
 * active, until it is shut down.
 */
public class RefreshTimer extends Thread
{
	private final ScannerPanel panel;

	private final long periodMillis;

	private final ClientContext session;

	private volatile boolean active = true;

	private volatile boolean running = true;

	public RefreshTimer(ScannerPanel panel, long periodMillis, ClientContext session)
	{
		this.panel = panel;
		this.periodMillis = periodMillis;
		this.session = session;
		setDaemon(true);
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				Thread.sleep(periodMillis);
			}
			catch (InterruptedException e)
			{
				return;
			}
			if (running && active && session.isActive())
			{
				try
				{
					panel.refreshDisplay();
				}
				catch (ServiceException e)
				{
					Log.error(e);
				}
			}
		}
	}
}
