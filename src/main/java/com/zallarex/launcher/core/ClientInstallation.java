/*
 * Serialises client operations on one installation directory through an exclusive lock on a
 * client-operation.lock file beside the client JAR. acquire creates the directory and file if
 * needed, then returns a holder of the channel and lock or closes the channel and throws. close
 * releases the lock and closes the channel even if the release fails, so the class fits
 * try-with-resources.
 */
package com.zallarex.launcher.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** OS-released operation lock on the client's installation directory. */
public final class ClientInstallation implements AutoCloseable
{
	private final FileChannel channel;
	private final FileLock lock;

	private ClientInstallation(FileChannel channel, FileLock lock)
	{
		this.channel = channel;
		this.lock = lock;
	}

	public static ClientInstallation acquire(Path clientJar) throws IOException
	{
		Path directory = clientJar.toAbsolutePath().normalize().getParent();
		Files.createDirectories(directory);
		FileChannel channel = FileChannel.open(directory.resolve("client-operation.lock"),
			StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try
		{
			FileLock lock = channel.tryLock();
			if (lock != null)
			{
				return new ClientInstallation(channel, lock);
			}
		}
		catch (OverlappingFileLockException concurrent)
		{
			// Another lock object in this JVM owns the file.
		}
		catch (IOException | RuntimeException failure)
		{
			channel.close();
			throw failure;
		}
		// Reached when tryLock returns null because another process holds the lock, or when a lock
		// object in this JVM already owns it; the channel is closed before the retry message is
		// thrown.
		channel.close();
		throw new IOException("Another launcher is updating or starting the client. Please retry shortly.");
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			lock.release();
		}
		finally
		{
			channel.close();
		}
	}
}
