/*
 * Chooses the client's maximum heap from the total memory reported by the platform
 * OperatingSystemMXBean, read through reflection. A fixed 1536 MiB is used when the total cannot
 * be read. detect falls back to that on any reflective or linkage failure, and read tries the
 * newer getter name before the older one for both total and free memory. select maps the total to
 * a heap tier, and Budget carries the numbers used for logging and a low-headroom warning.
 */
package com.zallarex.launcher.core;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

/**
 * Client heap selection from total physical memory. Virtual memory and commit limits
 * are not consulted.
 */
final class ClientMemoryPolicy
{
	static final long MIB = 1024L * 1024L;
	static final long GIB = 1024L * 1024L * 1024L;
	static final int INITIAL_HEAP_MIB = 256;

	private static final int UNKNOWN_MEMORY_HEAP_MIB = 1536;
	private static final int NATIVE_HEADROOM_MIB = 512;

	private ClientMemoryPolicy()
	{
	}

	static Budget detect()
	{
		try
		{
			Object bean = ManagementFactory.getOperatingSystemMXBean();
			// Looking the interface up by name means a runtime without it raises a caught
			// exception instead of stopping this class from loading.
			Class<?> type = Class.forName("com.sun.management.OperatingSystemMXBean");
			return read(type, bean);
		}
		catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable)
		{
			return select(-1L, -1L);
		}
	}

	static Budget read(Class<?> type, Object bean)
	{
		if (!type.isInstance(bean))
		{
			return select(-1L, -1L);
		}
		return select(readBytes(type, bean, "getTotalMemorySize", "getTotalPhysicalMemorySize", false),
			readBytes(type, bean, "getFreeMemorySize", "getFreePhysicalMemorySize", true));
	}

	/**
	 * Returns the first usable result of the two getters, or -1 if neither gives one; zero counts
	 * as usable only when allowZero is set, which read does for free memory.
	 */
	private static long readBytes(Class<?> type, Object bean, String modern, String legacy,
		boolean allowZero)
	{
		for (String name : new String[]{modern, legacy})
		{
			try
			{
				Method method = type.getMethod(name);
				Object result = method.invoke(bean);
				if (!(result instanceof Number))
				{
					continue;
				}
				long value = ((Number) result).longValue();
				if (value > 0L || (allowZero && value == 0L))
				{
					return value;
				}
			}
			catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
			{
			}
		}
		return -1L;
	}

	static Budget select(long totalBytes, long availableBytes)
	{
		if (totalBytes <= 0L)
		{
			totalBytes = -1L;
		}
		// A negative free-memory figure, or one larger than a known total, is discarded as
		// unknown.
		if (availableBytes < 0L || (totalBytes > 0L && availableBytes > totalBytes))
		{
			availableBytes = -1L;
		}

		int maximumMiB;
		// Tiers step at 3, 5, 7, 11 and 15 GiB: 8 GiB total is at least 7 but below 11 and gets
		// 2048 MiB, while anything under 3 GiB gets 512 MiB.
		if (totalBytes < 0L)
		{
			maximumMiB = UNKNOWN_MEMORY_HEAP_MIB;
		}
		else if (totalBytes >= 15L * GIB)
		{
			maximumMiB = 4096;
		}
		else if (totalBytes >= 11L * GIB)
		{
			maximumMiB = 3072;
		}
		else if (totalBytes >= 7L * GIB)
		{
			maximumMiB = 2048;
		}
		else if (totalBytes >= 5L * GIB)
		{
			maximumMiB = 1536;
		}
		else if (totalBytes >= 3L * GIB)
		{
			maximumMiB = 1024;
		}
		else
		{
			maximumMiB = 512;
		}

		return new Budget(totalBytes, availableBytes, maximumMiB);
	}

	static final class Budget
	{
		final long totalBytes;
		final long availableBytes;
		final int maximumMiB;

		private Budget(long totalBytes, long availableBytes, int maximumMiB)
		{
			this.totalBytes = totalBytes;
			this.availableBytes = availableBytes;
			this.maximumMiB = maximumMiB;
		}

		/**
		 * With a 2048 MiB heap, headroom is low when less than 2560 MiB is free; unknown free
		 * memory (-1) never triggers the warning.
		 */
		boolean hasLowHeadroom()
		{
			return availableBytes >= 0L
				&& availableBytes < (maximumMiB + NATIVE_HEADROOM_MIB) * MIB;
		}

		void log(PrintStream output)
		{
			output.println("Client memory: physical=" + display(totalBytes)
				+ ", available=" + display(availableBytes)
				+ ", initialHeap=" + INITIAL_HEAP_MIB + " MiB"
				+ ", maximumHeap=" + maximumMiB + " MiB"
				+ ", policy=" + (totalBytes < 0L ? "unknown-RAM fallback" : "automatic")
				+ ", clientsBudgeted=2.");
			if (hasLowHeadroom())
			{
				output.println("Warning: low system memory headroom. Available RAM is below the client heap limit plus 512 MiB for native memory. Closing memory-heavy applications or one client can help avoid paging and freezes. The selected heap limit is unchanged; the initial Java heap remains 256 MiB.");
			}
		}

		private static String display(long bytes)
		{
			// Negative means unknown; other values are shown as whole MiB, rounded down.
			return bytes < 0L ? "unknown" : (bytes / MIB) + " MiB";
		}
	}
}
