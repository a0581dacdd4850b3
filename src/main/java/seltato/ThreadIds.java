package seltato;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Numbers for thread names: the id of a thread, of the current thread, or the next number of
 * a counter that the whole server shares.
 */
public final class ThreadIds {

	private static final AtomicLong counter = new AtomicLong();

	private ThreadIds() {
	}

	public static long idOf(Thread thread) {
		return thread.getId();
	}

	public static long of(Thread thread) {
		return idOf(thread);
	}

	public static long currentId() {
		return idOf(Thread.currentThread());
	}

	public static long current() {
		return currentId();
	}

	/** @return the next number of the shared counter, starting at 1 */
	public static long nextId() {
		return counter.incrementAndGet();
	}

	/** @return the name and the id of the thread */
	public static String describe(Thread thread) {
		return thread.getName() + " (" + thread.getId() + ")";
	}
}
