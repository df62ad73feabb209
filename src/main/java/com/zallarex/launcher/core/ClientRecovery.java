/*
 * Stops Java game-client processes that the launcher started, limited to processes owned by the
 * same OS account as the caller. At launch, recordLaunched checks the child against its launch
 * command, prunes stale records and writes a small properties record named by PID into a
 * client-processes directory beside the installed jar. closeGameClients collects targets from
 * those records and from an OS-wide process listing, then checks each target again just before a
 * graceful stop and again before a forced stop, all within one ten-second budget. Finally it
 * counts slot lock files that are still held. Process queries go through the ProcessAccess and
 * ClientProcess interfaces, which NativeAccess backs with ProcessHandle through reflection, while
 * every path check goes through normalizePath and isGameClient.
 */
package com.zallarex.launcher.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/** Closes exactly the Java clients owned by the current OS account. */
public final class ClientRecovery {
	/**
	 * Cap on matching record files; recordFiles throws instead of truncating when one more
	 * matching name appears.
	 */
	private static final int MAX_RECORDS = 256;
	/**
	 * Size limit for one serialized record, applied on both sides: recordLaunched throws above it,
	 * and readRecord reads one extra byte and returns null if that byte arrives.
	 */
	private static final int MAX_RECORD_BYTES = 8 * 1024;
	/**
	 * isGameClient requires this exact argument exactly once before -jar; any other value of the
	 * same property rejects the command.
	 */
	private static final String MARKER = "-Dnexara.launched=true";
	/**
	 * readRecord accepts a file only when its key set equals this set exactly, so any extra or
	 * missing key discards the record.
	 */
	private static final Set<String> RECORD_KEYS = new HashSet<>(Arrays.asList(
			"schema", "pid", "started", "owner", "executable", "jar"));

	private ClientRecovery() {
	}

	/**
	 * Counts from one closeGameClients run; occupied is the number of slot locks still held
	 * afterward, and failed is raised to at least occupied.
	 */
	public static final class Result {
		public int closed;
		public int failed;
		public int occupied;

		/**
		 * Chooses the text by priority: held slots, then failures, then the closed count. Example:
		 * closed 2, failed 1, occupied 0 gives the "could not be closed" text.
		 */
		public String message() {
			if (occupied > 0) return occupied + " slot(s) still in use. Close old clients or restart your computer.";
			if (failed > 0) return "Closed " + closed + " game client(s); " + failed + " could not be closed.";
			return closed == 0
					? "No Zallarex game clients were running. You can retry launching."
					: "Closed " + closed + " Zallarex game client(s). You can launch again.";
		}
	}

	/**
	 * Keeps the object from ClientInstallation.acquire open for the whole scan-and-stop run and
	 * closes it afterward, even when the run throws.
	 */
	public static Result closeGameClients(Path installedJar) throws IOException {
		try (ClientInstallation ignored = ClientInstallation.acquire(installedJar)) {
			return closeGameClients(installedJar, new NativeAccess(), isWindows());
		}
	}

	/** Best-effort recording of the launched client's identity for later recovery. */
	static void recordLaunched(Process child, Path installedJar, String[] command) {
		// Any IOException or RuntimeException, including a missing ProcessHandle class reported by
		// NativeAccess, is only printed to stderr by exception type.
		try {
			NativeAccess access = new NativeAccess();
			recordLaunched(access.child(child), installedJar, command, access, isWindows());
		} catch (IOException | RuntimeException unavailable) {
			// A missing record must not convert a successful launch into a failed one.
			System.err.println("Zallarex client started, but its recovery identity could not be recorded: "
					+ unavailable.getClass().getSimpleName());
		}
	}

	/**
	 * Order matters: the child is verified first, then stale records are pruned, then the new
	 * record is written. Any verification failure throws before the directory is touched.
	 */
	static void recordLaunched(ClientProcess child, Path installedJar, String[] command,
			ProcessAccess access, boolean windows) throws IOException {
		// Minimum launch is executable, marker, "-jar" and jar. Example: {"java",
		// "-Dnexara.launched=true", "-jar", "/opt/zallarex/client-versions/<64 hex>/client.jar"}.
		if (command == null || command.length < 4) throw new IOException("Missing launch identity.");
		// Drops the executable so the array has the same layout as ProcessHandle.Info arguments
		// and as the arguments isGameClient expects.
		String[] arguments = Arrays.copyOfRange(command, 1, command.length);
		Identity actual = child.identity();
		Identity current = access.current().identity();
		// The child must be another process that is alive, has the same owner, and runs the same
		// executable as command[0], and its launch arguments must pass isGameClient. Live
		// arguments are compared only when the OS reports them.
		if (!actual.complete() || !current.complete() || actual.pid == current.pid
				|| !child.alive() || !actual.owner.equals(current.owner)
				|| !sameExecutable(actual.executable, command[0], windows)
				|| !isGameClient(actual.executable, arguments, installedJar, windows)
				|| actual.arguments != null && !Arrays.equals(actual.arguments, arguments)) {
			throw new IOException("Cannot verify the launched game-client identity.");
		}
		// The last element is the jar, because isGameClient requires -jar to be second to last.
		String jar = arguments[arguments.length - 1];
		String normalizedJar = normalizePath(jar, windows);
		// Only 64-lowercase-hex version jars are recorded; the installed jar itself passes
		// isGameClient but is refused here, and uppercase hex fails the pattern.
		if (normalizedJar == null || !normalizedJar.matches(".*/client-versions/[0-9a-f]{64}/client\\.jar")) {
			throw new IOException("Client recovery requires an immutable client version.");
		}

		Path directory = recordsDirectory(installedJar);
		Files.createDirectories(directory);
		// Checked after createDirectories, so records are never written through a symbolic-link
		// directory.
		if (Files.isSymbolicLink(directory)) throw new IOException("Invalid client recovery directory.");
		// Unreadable or invalid records are left alone, records for absent or dead PIDs are
		// deleted, and a live PID whose start instant differs has its record deleted. An error on
		// one file does not stop the loop.
		for (Path existing : recordFiles(directory)) {
			try {
				Record record = readRecord(existing, installedJar, windows);
				if (record == null) continue;
				ClientProcess owner = access.find(record.identity.pid);
				// A live process whose identity is incomplete or matches the record keeps its
				// record.
				if (owner != null && owner.alive()) {
					Identity live = owner.identity();
					if (live.complete() && live.pid == record.identity.pid
							&& !live.started.equals(record.identity.started)) {
						// Never reuse a PID record after the OS has reused the PID.
						Files.deleteIfExists(existing);
					}
					continue;
				}
				// The PID is unknown or the process has exited, so the record can no longer be
				// used.
				Files.deleteIfExists(existing);
			} catch (IOException ignored) {
			}
		}
		Record record = new Record(actual, jar);
		byte[] bytes = record.bytes();
		// Checked before any file is created, so an oversize identity leaves nothing behind.
		if (bytes.length > MAX_RECORD_BYTES) throw new IOException("Client recovery identity is too long.");
		// The name uses the PID, which matches the name pattern in recordFiles and the pid check
		// in readRecord; an older record for the same PID is replaced.
		Path target = directory.resolve(actual.pid + ".properties");
		if (Files.isSymbolicLink(target)) throw new IOException("Invalid client recovery record.");
		// The staging file sits in the same directory, which keeps the move on one file system so
		// ATOMIC_MOVE can succeed and readers see either the old content or the new.
		Path staging = Files.createTempFile(directory, "client-", ".tmp");
		try {
			Files.write(staging, bytes);
			try {
				Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException unavailable) {
				// Fallback replace for file systems without atomic moves; a reader may briefly see
				// no file.
				Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the staging path no longer exists, so this only removes
			// leftovers from a failed write or move.
			Files.deleteIfExists(staging);
		}
	}

	/**
	 * Two phases: targets are collected keyed by PID, then stopped one by one. Record files are
	 * only read here, never deleted.
	 */
	static Result closeGameClients(Path installedJar, ProcessAccess access, boolean windows) throws IOException {
		// Normalized once so recordsDirectory, isGameClient and the slot directory all use the
		// same absolute form.
		installedJar = installedJar.toAbsolutePath().normalize();
		Identity current = access.current().identity();
		if (!current.complete()) throw new IOException("Cannot verify the current process owner.");
		Map<Long, Target> targets = new LinkedHashMap<>();
		for (Path file : recordFiles(recordsDirectory(installedJar))) {
			Record record = readRecord(file, installedJar, windows);
			// Records naming this process or another owner are skipped before any process lookup.
			if (record == null || record.identity.pid == current.pid
					|| !current.owner.equals(record.identity.owner)) continue;
			ClientProcess process = access.find(record.identity.pid);
			if (process == null) continue;
			try {
				Identity live = process.identity();
				// PID, start instant, owner and executable must all match the record, so a reused
				// PID with a later start is not a target; live arguments are checked only when
				// reported.
				if (record.identity.sameProcess(live, windows) && process.alive()
						&& (live.arguments == null || isGameClient(live.executable, live.arguments, installedJar, windows))) {
					targets.put(live.pid, new Target(process, live, record.jar));
				}
			} catch (IOException ignored) {
				// A process that disappeared or changed ownership is not closable by this user.
			}
		}

		// OS-wide listing finds clients even if their record file was missing. Only
		// the exact Zallarex path and exact launch marker qualify, and the loop still
		// cannot close another OS account's process.
		for (ClientProcess process : access.all()) {
			try {
				Identity live = process.identity();
				if (live.complete() && live.pid != current.pid && current.owner.equals(live.owner)
						&& process.alive() && isGameClient(live.executable, live.arguments, installedJar, windows)) {
					// putIfAbsent keeps a record-based target found earlier for the same PID.
					// live.arguments is non-null here because isGameClient returned true, and its
					// last element is the jar.
					targets.putIfAbsent(live.pid, new Target(process, live, live.arguments[live.arguments.length - 1]));
				}
			} catch (IOException ignored) {
			}
		}

		Result result = new Result();
		// One budget for the whole batch, not per client; targets reached after it count as failed
		// without being signalled.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		for (Target target : targets.values()) {
			try {
				if (System.nanoTime() >= deadline) {
					result.failed++;
					continue;
				}
				// Checked again right before signalling. A target that no longer matches, such as
				// one that already exited, is skipped and counted as neither closed nor failed.
				if (!target.matches(installedJar, current, windows)) continue;
				target.process.destroy(false);
				// The graceful wait lasts up to one second, or less if the budget is nearly spent.
				if (!target.process.awaitExit(Math.min(1000, remaining(deadline)))) {
					// Checked again before forcing, so a process that no longer matches is not
					// force-killed; that case counts as failed.
					if (!target.matches(installedJar, current, windows)) {
						result.failed++;
						continue;
					}
					target.process.destroy(true);
					// The forced stop gets up to 2.5 seconds more, still capped by the shared
					// deadline.
					if (!target.process.awaitExit(Math.min(2500, remaining(deadline)))) {
						result.failed++;
						continue;
					}
				}
				result.closed++;
			} catch (IOException unavailable) {
				result.failed++;
			}
		}
		// Slots are counted even when nothing was closed, so the message can report clients this
		// run did not find.
		Path slotsDirectory = installedJar.getParent().resolve("client-slots");
		result.occupied = occupiedSlots(slotsDirectory);
		// Example: closed 1, failed 0, occupied 2 gives failed 2.
		result.failed = Math.max(result.failed, result.occupied);
		return result;
	}

	/**
	 * Clamped to at least one millisecond. Example: with 300 microseconds left, toMillis gives 0,
	 * so 1 is returned and awaitExit never gets zero or a negative wait.
	 */
	private static long remaining(long deadline) {
		return Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
	}

	/**
	 * Probes only client-1.lock and client-2.lock. A slot counts as occupied when tryLock returns
	 * null, meaning another process holds it, or throws OverlappingFileLockException, meaning this
	 * JVM holds it. A missing file counts as free, and a lock that is obtained is released at
	 * once.
	 */
	static int occupiedSlots(Path slotsDirectory) throws IOException {
		int occupied = 0;
		for (int slot = 1; slot <= 2; slot++) {
			Path slotLock = slotsDirectory.resolve("client-" + slot + ".lock");
			if (!Files.exists(slotLock, LinkOption.NOFOLLOW_LINKS)) continue;
			try (FileChannel channel = FileChannel.open(slotLock, StandardOpenOption.WRITE,
					LinkOption.NOFOLLOW_LINKS)) {
				try (FileLock lock = channel.tryLock()) {
					if (lock == null) occupied++;
				} catch (OverlappingFileLockException busy) {
					occupied++;
				}
			}
		}
		return occupied;
	}

	private static Path recordsDirectory(Path installedJar) {
		// Normalized the same way as in closeGameClients, so recording and recovery resolve the
		// same directory.
		return installedJar.toAbsolutePath().normalize().getParent().resolve("client-processes");
	}

	private static List<Path> recordFiles(Path directory) throws IOException {
		List<Path> result = new ArrayList<>();
		// A missing directory means no records. With NOFOLLOW_LINKS, a symbolic link or a plain
		// file in its place is an error.
		if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return result;
		if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
			throw new IOException("Invalid client recovery directory.");
		try (Stream<Path> stream = Files.list(directory)) {
			Iterator<Path> iterator = stream.iterator();
			while (iterator.hasNext()) {
				Path file = iterator.next();
				// The name must be a positive decimal without leading zeros and at most 19 digits.
				// Values above Long.MAX_VALUE pass this pattern but fail parseLong in readRecord
				// and are discarded there.
				if (file.getFileName().toString().matches("[1-9][0-9]{0,18}\\.properties")) {
					if (result.size() == MAX_RECORDS) throw new IOException("Too many client recovery records.");
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for anything that is not a valid record; only I/O failures while reading throw.
	 */
	static Record readRecord(Path file, Path installedJar, boolean windows) throws IOException {
		// Symbolic links and non-regular files are ignored rather than followed.
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return null;
		// The extra byte lets the loop detect an oversize file without reading all of it.
		byte[] input = new byte[MAX_RECORD_BYTES + 1];
		int length = 0;
		try (InputStream in = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
			int read;
			// Stops at end of stream or once the buffer is full.
			while (length < input.length && (read = in.read(input, length, input.length - length)) >= 0) {
				length += read;
			}
		}
		if (length > MAX_RECORD_BYTES) return null;
		try {
			Properties values = new Properties();
			values.load(new ByteArrayInputStream(input, 0, length));
			if (!values.stringPropertyNames().equals(RECORD_KEYS) || !"1".equals(values.getProperty("schema"))) return null;
			long pid = Long.parseLong(values.getProperty("pid"));
			// The record must describe the PID in its own file name. Example: 1234.properties
			// containing pid=1235 is discarded.
			if (!(pid + ".properties").equals(file.getFileName().toString())) return null;
			// Records store no argument list, so arguments stay null and sameProcess ignores them.
			Identity identity = new Identity(pid, values.getProperty("started"), values.getProperty("owner"),
					values.getProperty("executable"), null);
			String jar = values.getProperty("jar");
			// The stored executable and jar are checked by rebuilding the shortest accepted
			// launch, the marker followed by -jar and the jar.
			if (!identity.complete() || jar.length() > 4096
					|| !isGameClient(identity.executable, new String[] {MARKER, "-jar", jar}, installedJar, windows))
				return null;
			// The same version-jar rule as when writing, so a record naming the installed jar
			// itself is discarded.
			String normalizedJar = normalizePath(jar, windows);
			if (normalizedJar == null
					|| !normalizedJar.matches(".*/client-versions/[0-9a-f]{64}/client\\.jar")) return null;
			return new Record(identity, jar);
		} catch (RuntimeException malformed) {
			return null;
		}
	}

	/** Persisted identity of the exact one Zallarex client launched from the launcher. */
	static final class Record {
		final Identity identity;
		final String jar;

		Record(Identity identity, String jar) {
			this.identity = identity;
			this.jar = jar;
		}

		/**
		 * Writes all six keys in the ISO 8859-1 escaped form that Properties.load in readRecord
		 * reads back; store also adds comment lines, which load skips.
		 */
		byte[] bytes() throws IOException {
			Properties values = new Properties();
			values.setProperty("schema", "1");
			values.setProperty("pid", Long.toString(identity.pid));
			values.setProperty("started", identity.started);
			values.setProperty("owner", identity.owner);
			values.setProperty("executable", identity.executable);
			values.setProperty("jar", jar);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			values.store(output, "Zallarex client launch identity");
			return output.toByteArray();
		}
	}

	/**
	 * A snapshot of one process: the record form always has null arguments, and the live form has
	 * them when the OS reports them.
	 */
	static final class Identity {
		final long pid;
		final String started;
		final String owner;
		final String executable;
		final String[] arguments;

		Identity(long pid, String started, String owner, String executable, String[] arguments) {
			this.pid = pid;
			this.started = started;
			this.owner = owner;
			this.executable = executable;
			// The array is cloned, so later changes to the caller's array do not affect this
			// snapshot.
			this.arguments = arguments == null ? null : arguments.clone();
		}

		/**
		 * Requires a positive PID, a non-empty owner of at most 512 characters, a non-empty
		 * executable of at most 4096 characters, and a start text of at most 64 characters that
		 * Instant.parse accepts. Arguments are not checked.
		 */
		boolean complete() {
			if (pid <= 0 || started == null || started.length() > 64 || owner == null || owner.isEmpty()
					|| owner.length() > 512 || executable == null || executable.isEmpty()
					|| executable.length() > 4096) return false;
			try {
				Instant.parse(started);
				return true;
			} catch (RuntimeException malformed) {
				return false;
			}
		}

		/**
		 * Arguments are ignored; executables are compared through sameExecutable, which can fall
		 * back to a file-identity check.
		 */
		boolean sameProcess(Identity other, boolean windows) {
			return complete() && other.complete() && pid == other.pid
					&& started.equals(other.started) && owner.equals(other.owner)
					&& sameExecutable(executable, other.executable, windows);
		}
	}

	/**
	 * Interface for process queries; NativeAccess implements it with ProcessHandle.
	 */
	interface ProcessAccess {
		ClientProcess current() throws IOException;

		ClientProcess find(long pid) throws IOException;

		List<ClientProcess> all() throws IOException;
	}

	interface ClientProcess {
		Identity identity() throws IOException;

		boolean alive() throws IOException;

		boolean destroy(boolean force) throws IOException;

		boolean awaitExit(long milliseconds) throws IOException;
	}

	/**
	 * Pairs a process handle with the identity captured during collection and the jar taken from
	 * the record or the live arguments.
	 */
	private static final class Target {
		final ClientProcess process;
		final Identity identity;
		final String jar;

		Target(ClientProcess process, Identity identity, String jar) {
			this.process = process;
			this.identity = identity;
			this.jar = jar;
		}

		/**
		 * Requires the process to be alive, to be another process with the same owner, and to be
		 * the same process as the captured identity. Both the remembered jar and any reported live
		 * arguments must still pass isGameClient.
		 */
		boolean matches(Path installedJar, Identity current, boolean windows) throws IOException {
			Identity live = process.identity();
			return process.alive() && live.pid != current.pid && current.owner.equals(live.owner)
					&& identity.sameProcess(live, windows)
					&& isGameClient(live.executable, new String[] {MARKER, "-jar", jar}, installedJar, windows)
					&& (live.arguments == null || isGameClient(live.executable, live.arguments, installedJar, windows));
		}
	}

	private static final class NativeAccess implements ProcessAccess {
		/**
		 * Resolved by name in the constructor, so a runtime without ProcessHandle produces an
		 * IOException instead of a linkage error.
		 */
		final Class<?> handleType;
		final Class<?> infoType;

		NativeAccess() throws IOException {
			try {
				handleType = Class.forName("java.lang.ProcessHandle");
				infoType = Class.forName("java.lang.ProcessHandle$Info");
			} catch (ClassNotFoundException unavailable) {
				throw new IOException("Restart with the updated Zallarex launcher to close game clients.", unavailable);
			}
		}

		/**
		 * Any reflective or runtime failure becomes an IOException, including an exception thrown
		 * by the invoked method, which arrives as InvocationTargetException.
		 */
		Object call(Class<?> type, Object receiver, String name, Class<?>[] types, Object... values)
				throws IOException {
			try {
				Method method = type.getMethod(name, types);
				return method.invoke(receiver, values);
			} catch (ReflectiveOperationException | RuntimeException unavailable) {
				throw new IOException("The operating system could not verify a game-client process.", unavailable);
			}
		}

		Object call(Class<?> type, Object receiver, String name) throws IOException {
			return call(type, receiver, name, new Class<?>[0]);
		}

		@Override
		public ClientProcess current() throws IOException {
			return new NativeProcess(call(handleType, null, "current"));
		}

		ClientProcess child(Process child) throws IOException {
			return new NativeProcess(call(Process.class, child, "toHandle"));
		}

		@Override
		public ClientProcess find(long pid) throws IOException {
			// ProcessHandle.of returns empty for an unknown PID; this becomes null, which callers
			// treat as a process that is gone.
			Optional<?> handle = (Optional<?>) call(handleType, null, "of", new Class<?>[] {long.class}, pid);
			return handle.isPresent() ? new NativeProcess(handle.get()) : null;
		}

		@Override
		public List<ClientProcess> all() throws IOException {
			List<ClientProcess> result = new ArrayList<>();
			@SuppressWarnings("unchecked")
			Stream<Object> stream = (Stream<Object>) call(handleType, null, "allProcesses");
			try (Stream<Object> handles = stream) {
				for (Object handle : (Iterable<Object>) handles::iterator) result.add(new NativeProcess(handle));
			}
			return result;
		}

		final class NativeProcess implements ClientProcess {
			final Object handle;

			NativeProcess(Object handle) {
				this.handle = handle;
			}

			@Override
			public Identity identity() throws IOException {
				// Each Info value is optional. Absent values become null, which makes
				// Identity.complete fail for everything except the arguments.
				Object details = call(handleType, handle, "info");
				Optional<?> owner = (Optional<?>) call(infoType, details, "user");
				Optional<?> command = (Optional<?>) call(infoType, details, "command");
				Optional<?> started = (Optional<?>) call(infoType, details, "startInstant");
				Optional<?> cmdline = (Optional<?>) call(infoType, details, "arguments");
				return new Identity((Long) call(handleType, handle, "pid"),
						started.isPresent() ? started.get().toString() : null,
						owner.isPresent() ? owner.get().toString() : null,
						command.isPresent() ? command.get().toString() : null,
						cmdline.isPresent() ? (String[]) cmdline.get() : null);
			}

			@Override
			public boolean alive() throws IOException {
				return (Boolean) call(handleType, handle, "isAlive");
			}

			@Override
			public boolean destroy(boolean force) throws IOException {
				// closeGameClients ignores this return value and relies on awaitExit to confirm
				// the exit.
				return (Boolean) call(handleType, handle, force ? "destroyForcibly" : "destroy");
			}

			@Override
			public boolean awaitExit(long milliseconds) throws IOException {
				// A process that has already exited returns true without waiting.
				if (!alive()) return true;
				try {
					@SuppressWarnings("unchecked")
					CompletableFuture<Object> future = (CompletableFuture<Object>) call(handleType, handle, "onExit");
					// A timeout here is not an error; the alive check that follows decides the
					// result.
					future.get(milliseconds, TimeUnit.MILLISECONDS);
					return !alive();
				} catch (TimeoutException timeout) {
					return !alive();
				} catch (InterruptedException interrupted) {
					// Restores the interrupt flag before rethrowing the interruption as an
					// IOException.
					Thread.currentThread().interrupt();
					throw new IOException("Game-client recovery was interrupted.", interrupted);
				} catch (ExecutionException failure) {
					throw new IOException("Game-client exit could not be confirmed.", failure);
				}
			}
		}
	}

	/**
	 * Normalized strings are compared first. If they differ, Files.isSameFile on the raw paths
	 * catches links or other spellings of the same file, and any failure counts as different.
	 * Example: on Windows, C:\Java\bin\java.exe and c:/java/bin/java.exe normalize to the same
	 * string.
	 */
	private static boolean sameExecutable(String left, String right, boolean windows) {
		String normalizedLeft = normalizePath(left, windows);
		String normalizedRight = normalizePath(right, windows);
		if (normalizedLeft == null || normalizedRight == null) return false;
		if (normalizedLeft.equals(normalizedRight)) return true;
		try {
			return Files.isSameFile(Paths.get(left), Paths.get(right));
		} catch (IOException | RuntimeException unavailable) {
			return false;
		}
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	static boolean isGameClient(String executable, String[] arguments, Path installedJar, boolean windows) {
		return isGameClient(executable, arguments, installedJar.toAbsolutePath().normalize().toString(), windows);
	}

	/**
	 * The executable's base name must be java, or java.exe or javaw.exe on Windows. Only dash
	 * options with exactly one marker may come before -jar, and the jar must be the installed path
	 * itself or a 64-hex version jar in the sibling client-versions directory.
	 */
	static boolean isGameClient(String executable, String[] arguments, String installedPath, boolean windows) {
		if (executable == null || arguments == null) return false;
		String exeName = executable.replace('\\', '/');
		// The base name is compared case-insensitively on every OS.
		exeName = exeName.substring(exeName.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		if (windows ? !exeName.equals("java.exe") && !exeName.equals("javaw.exe") : !exeName.equals("java")) return false;
		int jarIndex = -1;
		boolean marker = false;
		// Scanning stops at the first -jar, so the element after it is always treated as the jar.
		for (int i = 0; i < arguments.length; i++) {
			String arg = arguments[i];
			if (arg == null) return false;
			if ("-jar".equals(arg)) {
				jarIndex = i;
				break;
			}
			if (arg.startsWith("-Dnexara.launched=")) {
				// A second marker, or any other value of the same property, rejects the command.
				if (marker || !MARKER.equals(arg)) return false;
				marker = true;
			}
			// Only plain JVM options may precede -jar; classpath, module and source modes are rejected.
			if (!(arg.startsWith("-") && !arg.equals("-cp") && !arg.equals("-classpath")
					&& !arg.startsWith("--class-path") && !arg.equals("-m")
					&& !arg.startsWith("--module") && !arg.equals("--source") && !arg.equals("--"))) return false;
		}
		// "-jar" must be second to last, so no program arguments may follow the jar. Example:
		// {"-Xmx2G", MARKER, "-jar", "/opt/zallarex/client.jar"}.
		if (!marker || jarIndex != arguments.length - 2) return false;
		String jar = normalizePath(arguments[jarIndex + 1], windows);
		String path = normalizePath(installedPath, windows);
		if (jar == null || path == null) return false;
		// The installed jar itself is accepted.
		if (jar.equals(path)) return true;
		// For installed path /opt/zallarex/launcher.jar the prefix is /opt/zallarex/client-versions/.
		String root = path.substring(0, path.lastIndexOf('/'));
		String prefix = root + "/client-versions/";
		if (!jar.startsWith(prefix)) return false;
		String relative = jar.substring(prefix.length());
		// Exactly one directory level of 64 lowercase hex is allowed, so nested or shorter names
		// fail.
		return relative.matches("[0-9a-f]{64}/client\\.jar");
	}

	/**
	 * Returns a comparable path string, or null for relative or unusual paths; callers treat null
	 * as no match.
	 */
	private static String normalizePath(String path, boolean windows) {
		if (path == null) return null;
		if (windows) {
			// On Windows the path is lowercased with forward slashes but not normalized. It must
			// start with a drive letter or a UNC prefix, and dot segments and the //?/ prefix are
			// refused. Example: C:\a\..\b.jar becomes c:/a/../b.jar, contains /../, and returns
			// null.
			String value = path.replace('\\', '/').toLowerCase(Locale.ROOT);
			if (!value.matches("^[a-z]:/.*") && !value.startsWith("//")) return null;
			if (value.contains("/../") || value.contains("/./") || value.contains("//?/")) return null;
			return value;
		}
		try {
			// On other systems, absolute paths are normalized by removing . and .. segments;
			// relative paths give null, and InvalidPathException also gives null.
			Path value = Paths.get(path);
			return value.isAbsolute() ? value.normalize().toString() : null;
		} catch (RuntimeException invalid) {
			return null;
		}
	}
}
