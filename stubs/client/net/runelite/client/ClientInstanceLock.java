// Stand-in for the game client that the update server serves as client.jar: it is not the real
// client and connects to no game server. It holds one of the client's two slots, reports its
// startup the way ClientStartupSupervisor.readStatus reads it, and shows a small window.
package net.runelite.client;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public final class ClientInstanceLock
{
	private ClientInstanceLock()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// The lock is held until this process ends; the launcher counts the slots by it.
		FileLock slot = acquireSlot(Paths.get("client-slots"));
		if (slot == null)
		{
			System.err.println("Both client slots are taken.");
			System.exit(2);
		}
		try
		{
			// A window class built for a newer Java fails to load here.
			zallarex.stub.ClientWindow.show(System.getProperty("nexara.game.host", "?"),
				System.getProperty("nexara.game.port", "?"));
		}
		catch (LinkageError failure)
		{
			failure.printStackTrace();
			report("incompatible", category(failure));
			System.exit(78);
		}
		report("ready", null);
	}

	static FileLock acquireSlot(Path slots) throws IOException
	{
		Files.createDirectories(slots);
		for (int slot = 1; slot <= 2; slot++)
		{
			FileChannel channel = FileChannel.open(slots.resolve("client-" + slot + ".lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			try
			{
				FileLock lock = channel.tryLock();
				if (lock != null)
				{
					return lock;
				}
			}
			catch (OverlappingFileLockException taken)
			{
			}
			channel.close();
		}
		return null;
	}

	static String category(LinkageError failure)
	{
		if (failure instanceof UnsupportedClassVersionError) return "class-version";
		if (failure instanceof UnsatisfiedLinkError) return "native-link";
		return "linkage";
	}

	static void report(String state, String category) throws IOException
	{
		String file = System.getProperty("nexara.startup.statusFile");
		String token = System.getProperty("nexara.startup.token");
		if (file == null || token == null)
		{
			return;
		}
		Properties status = new Properties();
		status.setProperty("protocol", "1");
		status.setProperty("token", token);
		status.setProperty("state", state);
		if (category != null)
		{
			status.setProperty("category", category);
		}
		try (OutputStream out = Files.newOutputStream(Paths.get(file)))
		{
			status.store(out, null);
		}
	}
}
