/*
 * Prepares and starts a client process from a client JAR. launch checks that the JAR exists, then,
 * while holding the installation lock, confirms a client slot is free and copies the JAR into a
 * directory named after its SHA-256 hash. It releases the lock before passing both paths to
 * ClientStartupSupervisor. startClient takes the lock and repeats the slot check around process
 * start, builds the java command line, runs it with inherited I/O in the JAR's directory and
 * records the child with ClientRecovery.
 */
package com.zallarex.launcher.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public final class ClientLauncher
{
	private ClientLauncher()
	{
	}

	public static Process launch(Path clientJar) throws IOException
	{
		if (clientJar == null || !Files.isRegularFile(clientJar))
		{
			throw new IOException("Client JAR is missing: " + clientJar);
		}
		final Path launchJar;
		try (ClientInstallation ignored = ClientInstallation.acquire(clientJar))
		{
			ensureClientSlotAvailable(LauncherConfig.DATA_DIR.resolve("client-slots"));
			launchJar = prepareLaunchJar(clientJar);
		}
		// The installation lock is already released at this point; the supervisor receives both
		// the installed JAR and the snapshot to run.
		return ClientStartupSupervisor.launch(clientJar, launchJar);
	}

	/**
	 * Only probes the two slot lock files: taking a lock and releasing it at once shows that slot
	 * is free at that moment, and nothing is reserved. If both slots are locked by another process
	 * or by this JVM, it throws.
	 */
	static void ensureClientSlotAvailable(Path slotsDirectory) throws IOException
	{
		Files.createDirectories(slotsDirectory);
		for (int slot = 1; slot <= 2; slot++)
		{
			try (FileChannel channel = FileChannel.open(
				slotsDirectory.resolve("client-" + slot + ".lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE))
			{
				try
				{
					FileLock lock = channel.tryLock();
					if (lock != null)
					{
						lock.release();
						return;
					}
				}
				catch (OverlappingFileLockException concurrent)
				{
				}
			}
		}
		throw new IOException("Two Zallarex clients are already open. Close one before opening another.");
	}

	/**
	 * Returns a copy of the client JAR stored under its hash, for example <jar
	 * dir>/client-versions/<64 hex digits>/client.jar, so the process runs from a file separate
	 * from clientJar. An existing snapshot is reused only if its hash still matches, and empty
	 * JARs or JARs without the ClientInstanceLock class entry are refused.
	 */
	static Path prepareLaunchJar(Path clientJar) throws IOException
	{
		if (Files.size(clientJar) <= 0L)
		{
			throw new IOException("Client JAR is empty: " + clientJar);
		}
		try (JarFile jar = new JarFile(clientJar.toFile()))
		{
			if (jar.getJarEntry("net/runelite/client/ClientInstanceLock.class") == null)
			{
				throw new IOException("This client needs the two-window update. Update the client and retry.");
			}
		}

		String hash = sha256(clientJar);
		Path versionDirectory = clientJar.toAbsolutePath().normalize().getParent()
			.resolve("client-versions").resolve(hash);
		Files.createDirectories(versionDirectory);
		Path snapshot = versionDirectory.resolve("client.jar");

		if (!Files.exists(snapshot))
		{
			// The copy goes to a temp file in the same directory and is moved into place only
			// after its hash is checked again, so client.jar never appears half-written and a
			// source that changed during the copy is rejected.
			Path temporary = Files.createTempFile(versionDirectory, "client-", ".tmp");
			try
			{
				Files.copy(clientJar, temporary, StandardCopyOption.REPLACE_EXISTING);
				if (!hash.equals(sha256(temporary)))
				{
					throw new IOException("Client changed while preparing launch. Please retry.");
				}
				// Without REPLACE_EXISTING this move throws if client.jar was created in the
				// meantime.
				Files.move(temporary, snapshot);
			}
			finally
			{
				// After a successful move the temp path no longer exists, so this only removes
				// leftovers from a failed copy or hash check.
				Files.deleteIfExists(temporary);
			}
		}
		else if (!hash.equals(sha256(snapshot)))
		{
			throw new IOException("Stored client version is damaged: " + snapshot);
		}
		return snapshot;
	}

	/**
	 * Streams the file through SHA-256 in 16 KiB chunks and returns 64 lowercase hex digits; a
	 * runtime without the algorithm is reported as an IOException.
	 */
	static String sha256(Path path) throws IOException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream in = Files.newInputStream(path))
			{
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					digest.update(buffer, 0, count);
				}
			}
			StringBuilder hex = new StringBuilder(64);
			for (byte value : digest.digest())
			{
				// Masking turns a negative byte such as -1 into 255, which is written as ff.
				hex.append(String.format("%02x", value & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException failure)
		{
			throw new IOException("SHA-256 is unavailable in this Java runtime.", failure);
		}
	}

	/**
	 * Chooses the memory budget, logs the game and JS5 endpoints and the memory choice, then
	 * starts the client from launchJar. The directory of installedJar is used as the working
	 * directory and as the lock location.
	 */
	static Process startClient(Path installedJar, Path launchJar, String javaPath,
		Path statusFile, String token) throws IOException
	{
		ClientMemoryPolicy.Budget memory = ClientMemoryPolicy.detect();
		List<String> command = clientCommand(launchJar, javaPath, statusFile, token, memory);

		System.out.println("Launching Zallarex client locally.");
		System.out.println("Game: " + LauncherConfig.GAME_HOST + ":" + LauncherConfig.GAME_PORT);
		System.out.println("JS5:  " + LauncherConfig.JS5_HOST + ":" + LauncherConfig.JS5_PORT);
		memory.log(System.out);

		ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
		// JAVA_HOME is the grandparent of the java executable; for example, /opt/jdk/bin/java
		// gives /opt/jdk.
		Path javaHome = Paths.get(javaPath).toAbsolutePath().getParent().getParent();
		builder.environment().put("JAVA_HOME", javaHome.toString());

		Path parent = installedJar.toAbsolutePath().normalize().getParent();
		if (parent != null)
		{
			builder.directory(parent.toFile());
		}
		// The lock is held only until start returns, so no other launcher operation acts on the
		// installation while the process starts.
		try (ClientInstallation ignored = ClientInstallation.acquire(installedJar))
		{
			ensureClientSlotAvailable(LauncherConfig.DATA_DIR.resolve("client-slots"));
			Process child = builder.start();
			ClientRecovery.recordLaunched(child, installedJar, command.toArray(new String[0]));
			return child;
		}
	}

	/**
	 * Builds the java command: heap flags come from the budget, for example -Xms256m -Xmx2048m on
	 * an 8 GiB machine, and server addresses are passed as nexara system properties before -jar
	 * and the snapshot path.
	 */
	static List<String> clientCommand(Path launchJar, String javaPath, Path statusFile,
		String token, ClientMemoryPolicy.Budget memory)
	{
		List<String> command = new ArrayList<>();
		command.add(javaPath);
		// Grow from a small reservation to the measured limit instead of committing the
		// complete maximum heap immediately.
		command.add("-Xms" + ClientMemoryPolicy.INITIAL_HEAP_MIB + "m");
		command.add("-Xmx" + memory.maximumMiB + "m");
		command.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		command.add("--add-opens=java.desktop/sun.awt=ALL-UNNAMED");
		command.add("-Dnexara.game.host=" + LauncherConfig.GAME_HOST);
		command.add("-Dnexara.game.port=" + LauncherConfig.GAME_PORT);
		command.add("-Dnexara.js5.host=" + LauncherConfig.JS5_HOST);
		command.add("-Dnexara.js5.port=" + LauncherConfig.JS5_PORT);
		command.add("-Dnexara.launched=true");
		// The status file and token are added only when a status file is given.
		if (statusFile != null)
		{
			command.add("-Dnexara.startup.statusFile=" + statusFile.toAbsolutePath());
			command.add("-Dnexara.startup.token=" + token);
		}
		command.add("-jar");
		command.add(launchJar.toAbsolutePath().normalize().toString());
		return command;
	}

}
