package seltato;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Limits the count of SMTP client connections open at once. The mail transport acquires a slot
 * before it connects and releases it afterwards; the thread reports every minute when senders
 * had to wait for a slot.
 */
public class ConnectionMonitor extends Thread
{
	private final int maxConnections;

	private final Semaphore slots;

	private volatile int waited;

	private static final AtomicIntegerFieldUpdater<ConnectionMonitor> WAITED =
			AtomicIntegerFieldUpdater.newUpdater(ConnectionMonitor.class, "waited");

	public ConnectionMonitor(int maxConnections)
	{
		this.maxConnections = maxConnections;
		this.slots = new Semaphore(maxConnections, true);
		setDaemon(true);
	}

	/** Waits up to timeoutMillis for a free connection; returns whether one was granted. */
	public boolean acquire(long timeoutMillis) throws InterruptedException
	{
		if (slots.tryAcquire())
			return true;
		WAITED.incrementAndGet(this);
		return slots.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void release()
	{
		slots.release();
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				sleep(60000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
			int w = WAITED.getAndSet(this, 0);
			if (w > 0)
				Log.warn(w + " e-mails waited for one of the " + maxConnections + " SMTP connections in the last minute.");
		}
	}
}
