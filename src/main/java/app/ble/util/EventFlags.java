/*
 * Lets threads wait for bits in a shared int mask that other threads set. setFlags ORs bits in and
 * wakes all waiters, waitFlags blocks until any requested bit is set or time runs out, and clear
 * resets the mask. Waiting never clears bits, so a set bit keeps satisfying waits until clear
 * runs.
 */
package app.ble.util;

public class EventFlags {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = -1;
	public static final int RESULT_TIMEOUT = -100;

	Object lock = new Object();
	int flags;

	public EventFlags(String name) {
		flags = 0;
	}

	public int clear() {
		synchronized (lock) {
			flags = 0;
		}

		return RESULT_SUCCESS;
	}

	// Waits until one of requestFlags is set and stores the current flags in waitOr[0];
	// timeoutMillis -1 waits without limit, 0 only checks once.
	public int waitFlags(int requestFlags, int[] waitOr, int timeoutMillis) {
		// The time left is always measured from this first start, not from the last wake-up.
		long lastMillis = System.currentTimeMillis();
		long currentMillis;
		int newTimeoutMillis = timeoutMillis;
		boolean needTimeout = (timeoutMillis != -1);

		while (true) {
			synchronized (lock) {
				try {

					// With a timeout of 0 the flags are checked once, without waiting.
					if (timeoutMillis == 0) {
						if ((requestFlags & flags) != 0) {
							waitOr[0] = flags;
							return RESULT_SUCCESS;
						}
						return RESULT_FAIL;
					}

					if ((requestFlags & flags) != 0) {
						waitOr[0] = flags;
						return RESULT_SUCCESS;
					}

					if (timeoutMillis == -1) {
						lock.wait();
					} else {
						lock.wait(newTimeoutMillis);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return RESULT_FAIL;
				}
			}

			// Rechecked after each wake-up, because wait can return on a timeout or on a setFlags
			// that did not set a requested bit.
			if ((requestFlags & flags) != 0) {
				waitOr[0] = flags;
				return RESULT_SUCCESS;
			}

			if (needTimeout) {
				currentMillis = System.currentTimeMillis();
				// Example: with timeoutMillis 500 and a wake-up after 200 ms, the next wait is 300
				// ms. Once the value reaches 0 or less, RESULT_TIMEOUT is returned.
				newTimeoutMillis = (int) (timeoutMillis - (currentMillis - lastMillis));
				if (newTimeoutMillis <= 0) {
					return RESULT_TIMEOUT;
				}
			}
		}
	}

	/**
	 * notifyAll wakes every waiter, and each one tests its own requested bits.
	 */
	public int setFlags(int mask) {
		synchronized (lock) {
			flags |= mask;
			lock.notifyAll();
		}
		return RESULT_SUCCESS;
	}
}
