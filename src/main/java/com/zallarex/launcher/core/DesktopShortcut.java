/*
 * Keeps a Windows desktop shortcut pointing at a stable copy of the running launcher JAR, with a
 * generated multi-size icon beside it. install copies the JAR into the data directory only when
 * the incoming version is newer or the existing copy is unreadable, and rewrites the icon only
 * when its bytes differ. It then creates or refreshes shortcut files on the desktop. linkBytes and
 * readLink write and parse shortcuts in the shell link binary layout, and ownedLink uses the
 * parsed fields to decide which existing desktop files may be overwritten. A lock file keeps
 * concurrent installs from overlapping, and every file replacement goes through a temporary
 * sibling and a move.
 */
package com.zallarex.launcher.core;

import com.zallarex.launcher.update.VersionComparator;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

/** Maintains a launcher icon and the managed Zallarex Windows desktop shortcuts.
 *
 * <p>The running launcher JAR is copied to a stable location in the data
 * directory and the shortcut points at that copy.</p>
 */
public final class DesktopShortcut {
    /**
     * Used only by the public install, which logs failures here instead of throwing them.
     */
    private static final Logger LOG = Logger.getLogger(DesktopShortcut.class.getName());
    /**
     * Written as each shortcut's description string; a parsed link carrying exactly this
     * description counts as owned whatever its target.
     */
    private static final String MARKER = "Zallarex Launcher - managed desktop shortcut";
    /**
     * Candidate shortcut names, checked in this order; when no owned shortcut exists, the first
     * name with no existing file is the one created.
     */
    private static final String[] LINK_NAMES = {
        "Zallarex Launcher.lnk", "ZallarexLauncher.lnk", "Zallarex.lnk", "Zallarex Game Launcher.lnk"
    };
    /**
     * readLink compares this byte for byte with the 16 bytes after the header size, and linkBytes
     * writes it at the same place.
     */
    private static final byte[] LINK_CLSID = {
        0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
        (byte) 0xc0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46
    };
    private static final Charset ANSI = Charset.forName("windows-1252");
    /**
     * Caps a link file at 1,048,576 bytes, checked before reading it from disk and again when
     * parsing.
     */
    private static final int MAX_LINK_BYTES = 1024 * 1024;

    private DesktopShortcut() {}

    /**
     * Never throws. It returns at once off Windows or when the code is not loaded from a regular
     * .jar file, such as a classes directory, and logs any other failure as a warning.
     */
    public static void install() {
        if (!isWindows()) return;
        try {
            Path source = Paths.get(DesktopShortcut.class
                .getProtectionDomain().getCodeSource().getLocation().toURI())
                .toAbsolutePath().normalize();
            if (!Files.isRegularFile(source)
                || !source.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) return;
            install(source, LauncherConfig.DATA_DIR, null, null);
        } catch (Exception failure) {
            LOG.log(Level.WARNING, "Could not refresh the Zallarex desktop shortcut", failure);
        }
    }

    /**
     * Steps run in the order JAR, icon, shortcuts, so a shortcut is written only after the files
     * it points to exist. A non-null desktopOverride replaces the shell lookup and is
     * canonicalised.
     */
    static void install(Path source, Path dataDir,
            Path ignoredJava, Path desktopOverride) throws Exception {
        Files.createDirectories(dataDir);
        try (FileChannel channel = FileChannel.open(dataDir.resolve("desktop-shortcut.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock;
            // The lock is non-blocking: if another process holds it, or this JVM already does
            // (OverlappingFileLockException), the call returns without doing anything.
            try { lock = channel.tryLock(); }
            catch (OverlappingFileLockException alreadyInstalling) { return; }
            if (lock == null) return;
            try {
                Path desktop = desktopOverride == null
                    ? findDesktop() : desktopOverride.toFile().getCanonicalFile().toPath();
                if (!Files.isDirectory(desktop)) {
                    throw new IOException("Windows desktop folder is unavailable.");
                }
                // The shortcut points at this fixed name rather than the running JAR, so it stays
                // valid when the launcher is started from elsewhere.
                Path jar = dataDir.resolve("ZallarexLauncher.jar").toAbsolutePath().normalize();
                installJar(source.toAbsolutePath().normalize(), jar);

                Path icon = dataDir.resolve("zallarex-launcher-purple-v1.ico")
                    .toAbsolutePath().normalize();
                byte[] ico = iconBytes(windowIcon());
                // Comparing the generated bytes with the file avoids rewriting an unchanged icon
                // on each start.
                if (!Files.isRegularFile(icon) || !Arrays.equals(ico, Files.readAllBytes(icon))) {
                    replace(icon, ico);
                }

                List<Path> owned = new ArrayList<>();
                Path vacant = null;
                // Each existing name is classified as owned or left alone, so unrelated files are
                // never touched; the first missing name is kept as a fallback.
                for (String name : LINK_NAMES) {
                    Path linkPath = desktop.resolve(name);
                    if (Files.exists(linkPath, LinkOption.NOFOLLOW_LINKS)) {
                        if (ownedLink(linkPath, jar, source)) owned.add(linkPath);
                    } else if (vacant == null) {
                        vacant = linkPath;
                    }
                }
                if (owned.isEmpty()) {
                    if (vacant == null) {
                        throw new IOException("All Zallarex desktop shortcut names are occupied by unrelated files.");
                    }
                    // CREATE_NEW makes the write fail rather than overwrite if a file appeared
                    // under that name after the scan.
                    Files.write(vacant, linkBytes(jar.toFile().getCanonicalFile().toPath(),
                        icon.toFile().getCanonicalFile().toPath()), StandardOpenOption.CREATE_NEW);
                } else {
                    // Built once and written to every owned name, so all managed shortcuts get
                    // identical contents using canonical JAR and icon paths.
                    byte[] link = linkBytes(jar.toFile().getCanonicalFile().toPath(),
                        icon.toFile().getCanonicalFile().toPath());
                    for (Path linkPath : owned) {
                        // Re-check immediately before replacing; the desktop is
                        // ordinary user-writable storage and may change concurrently.
                        if (ownedLink(linkPath, jar, source)) {
                            replace(linkPath, link);
                        }
                    }
                }
            } finally {
                lock.release();
            }
        }
    }

    /**
     * Throws when the shell reports a folder that does not exist, and returns its canonical form
     * so links are built against resolved paths.
     */
    static Path findDesktop() throws IOException {
        // Ask the Windows shell for the desktop, not the Java user-home convention.
        Path desktop = FileSystemView.getFileSystemView()
            .getHomeDirectory().toPath();
        if (!Files.isDirectory(desktop)) {
            throw new IOException("Windows desktop folder is unavailable.");
        }
        return desktop.toFile().getCanonicalFile().toPath();
    }

    /**
     * Keeps the installed copy when VersionComparator.isNewer(installed, incoming) is false. A
     * source that is not a versioned launcher JAR throws from version before anything is touched.
     */
    static void installJar(Path source, Path target) throws IOException {
        String incoming = version(source);
        boolean damaged = false;
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            // Refuses to replace a directory, a symbolic link or a special file at the stable
            // path.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target)) {
                throw new IOException("The stable launcher path is occupied by another kind of file.");
            }
            if (Files.isSameFile(source, target)) return; // already running from the stable copy
            try {
                if (!VersionComparator.isNewer(version(target), incoming)) {
                    return;
                }
            } catch (IOException unreadableCopy) {
                // A damaged copy must not block replacing it with the
                // verified launcher. Preserve it for diagnosis.
                damaged = true;
            }
        }
        // The temporary copy sits in the target's directory so the final move stays on one file
        // store and can be atomic.
        Path temporary = Files.createTempFile(
            target.getParent(), "launcher-desktop-", ".jar");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            // Re-reading the manifest from the copy confirms it is a complete launcher JAR of the
            // expected version before it replaces anything.
            if (!incoming.equals(version(temporary))) {
                throw new IOException("Launcher copy verification failed");
            }
            if (damaged) {
                // A unique backup name keeps earlier damaged copies from being overwritten.
                Path backup = Files.createTempFile(target.getParent(),
                    "ZallarexLauncher-damaged-", ".jar.bak");
                Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            move(temporary, target);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed copy, check or move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Returns Implementation-Version. A file that cannot be opened as a JAR also throws
     * IOException, which installJar treats as a damaged copy.
     */
    private static String version(Path path) throws IOException {
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest manifest = jar.getManifest();
            Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
            // Only JARs titled "Zallarex Launcher" with a Main-Class and a version are accepted. Any
            // other JAR throws here.
            if (attributes == null || !"Zallarex Launcher".equals(attributes.getValue("Implementation-Title"))
                || attributes.getValue("Main-Class") == null
                || attributes.getValue("Implementation-Version") == null) {
                throw new IOException("Not a versioned Zallarex launcher JAR: " + path);
            }
            return attributes.getValue("Implementation-Version");
        }
    }

    /**
     * A missing resource or an image ImageIO cannot decode both become IOException, so install
     * fails before any shortcut is written.
     */
    private static BufferedImage windowIcon() throws IOException {
        try (InputStream input = DesktopShortcut.class.getResourceAsStream("/branding/zallarex-icon.png")) {
            if (input == null) throw new IOException("Missing packaged Zallarex launcher icon");
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IOException("Invalid packaged Zallarex launcher icon");
            return image;
        }
    }

    /**
     * Builds an ICO container of seven PNG-compressed square images from 16 to 256 pixels. The
     * directory takes 6 + 7 × 16 = 118 bytes, so the first image starts at offset 118 and each
     * later one at the previous offset plus its PNG length. The buffer is sized exactly to that
     * total.
     */
    static byte[] iconBytes(BufferedImage source) throws IOException {
        int[] sizes = {16, 24, 32, 48, 64, 128, 256};
        byte[][] images = new byte[sizes.length][];
        int length = 6 + sizes.length * 16;
        for (int i = 0; i < sizes.length; i++) {
            BufferedImage scaled = new BufferedImage(
                sizes[i], sizes[i], BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(source, 0, 0, sizes[i], sizes[i], null);
            } finally { graphics.dispose(); }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A false result means ImageIO found no PNG writer.
            if (!ImageIO.write(scaled, "png", png)) throw new IOException("PNG encoder unavailable");
            images[i] = png.toByteArray();
            length += images[i].length;
        }
        ByteBuffer ico = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // ICONDIR (reserved, type=1, image count).
        ico.putShort((short) 0).putShort((short) 1).putShort((short) sizes.length);
        int offset = 6 + sizes.length * 16;
        for (int i = 0; i < sizes.length; i++) {
            // Width and height are single bytes, so 256 is cast to 0, which the ICO format reads
            // as 256. Colour count and reserved bytes follow, then 1 plane and 32 bits per pixel.
            ico.put((byte) sizes[i]).put((byte) sizes[i]).put((byte) 0).put((byte) 0)
               .putShort((short) 1).putShort((short) 32)
               .putInt(images[i].length).putInt(offset);
            offset += images[i].length;
        }
        // Images follow the directory in the same order as their entries, matching the offsets
        // computed above.
        for (byte[] image : images) ico.put(image);
        return ico.array();
    }

    /**
     * The JAR is the target and its folder the working directory, with MARKER as description and
     * no arguments.
     */
    static byte[] linkBytes(Path jar, Path icon) throws IOException {
        return linkBytes(jar.toString(), jar.getParent().toString(), icon.toString(), MARKER, "");
    }

    /**
     * Lays out a 76-byte header, then counted strings in the order readLink expects (description,
     * working directory, arguments, icon), then the 788-byte target block and a 4-byte zero
     * terminator. With no arguments, the size is 76 + 788 + 4 plus the three counted strings.
     */
    static byte[] linkBytes(String target, String workingDir, String icon,
            String description, String arguments) throws IOException {
        byte[] path = targetBlock(target);
        byte[] name = counted(description);
        byte[] directory = counted(workingDir);
        byte[] image = counted(icon);
        byte[] args = arguments.isEmpty() ? new byte[0] : counted(arguments);
        ByteBuffer link = ByteBuffer.allocate(76 + path.length + name.length + directory.length
            + args.length + image.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        // Each bit is one readLink checks. 0x4, 0x10 and 0x40 announce the description, working
        // directory and icon strings, and 0x80 marks them as two-byte characters. 0x200 enables
        // the target block, and 0x02000000 makes readLink prefer that block's path. Neither 0x1
        // nor 0x2 is set, so no skipped list or location block precedes the strings.
        int flags = 0x02000000 | 0x00000200 | 0x00000080 | 0x00000040 | 0x00000010 | 0x00000004;
        // Arguments are written and flagged only when non-empty, so an empty string leaves no
        // field.
        if (!arguments.isEmpty()) flags |= 0x00000020;
        link.putInt(76).put(LINK_CLSID).putInt(flags).putInt(32); // file attributes
        link.putLong(0).putLong(0).putLong(0); // creation, access, write times
        link.putInt(0).putInt(0).putInt(1); // filesize, icon, SW_SHOWNORMAL
        // Completes the header at exactly 76 bytes: 28 + 24 + 12 + 12.
        link.putShort((short) 0).putShort((short) 0).putInt(0).putInt(0);
        link.put(name).put(directory).put(args).put(image).put(path).putInt(0);
        return link.array();
    }

    /**
     * Produces a 788-byte block: size and signature, a 260-byte single-byte path at offset 8, and
     * the UTF-16LE path at offset 268, so 8 + 260 + 520 = 788. Targets of 260 characters or more
     * are refused, because the wide path plus its terminator must fit in the last 520 bytes.
     */
    private static byte[] targetBlock(String target) throws IOException {
        if (target.indexOf('\0') >= 0 || target.length() >= 260) {
            throw new IOException("The shortcut target exceeds the Windows shell link path limit.");
        }
        // Refuse paths the shell would expand as environment variables.
        Matcher variables = Pattern
            .compile("%([^%]+)%").matcher(target);
        // Only references to variables defined in this process's environment are refused; a
        // reference to an undefined name passes unchanged.
        while (variables.find()) {
            if (System.getenv(variables.group(1)) != null) {
                throw new IOException(
                    "The literal shortcut path contains an expandable environment variable.");
            }
        }
        byte[] ansi = (target + '\0').getBytes(ANSI);
        byte[] unicode = (target + '\0').getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer block = ByteBuffer.allocate(788).order(ByteOrder.LITTLE_ENDIAN);
        block.putInt(788).putInt(0xa0000001);
        // At most 259 bytes are copied, and the buffer starts zeroed, so the byte at offset 267
        // stays a terminator even for a 259-character target.
        block.put(ansi, 0, Math.min(ansi.length, 259)); // ANSI field is fixed length
        block.position(268); // size(4) + signature(4) + ANSI(260)
        block.put(unicode);
        return block.array();
    }

    /**
     * Writes a two-byte count of UTF-16 code units, then the text. The 32,767 limit keeps the
     * count within a positive signed short, and embedded NULs are refused.
     */
    private static byte[] counted(String value) throws IOException {
        if (value.indexOf('\0') >= 0 || value.length() > 32767) throw new IOException("Invalid shortcut string");
        byte[] text = value.getBytes(StandardCharsets.UTF_16LE);
        return ByteBuffer.allocate(2 + text.length).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) value.length()).put(text).array();
    }

    /**
     * A file is owned only if it is a regular, non-symlinked file under the size cap that parses
     * as a shell link. It must also carry MARKER as description, target the stable or running JAR,
     * or run java.exe or javaw.exe with exactly -jar and the quoted JAR path. Any parse or I/O
     * failure counts as not owned.
     */
    static boolean ownedLink(Path path, Path jar,
            Path source) {
        try {
            if (Files.isSymbolicLink(path)
                || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > MAX_LINK_BYTES) return false;
            LinkData link = readLink(Files.readAllBytes(path));
            if (MARKER.equals(link.description)) return true;
            if (samePath(link.target, jar) || samePath(link.target, source)) return true;
            String filename = Paths.get(link.target).getFileName().toString();
            return ("java.exe".equalsIgnoreCase(filename) || "javaw.exe".equalsIgnoreCase(filename))
                && (link.arguments.equals("-jar \"" + jar + "\"")
                    || link.arguments.equals("-jar \"" + source + "\""));
        } catch (Exception invalidOrUnavailable) { return false; }
    }

    /**
     * An empty target, LinkData's value for an absent field, never matches. Paths are compared
     * absolute and normalised, without resolving links.
     */
    private static boolean samePath(String actual, Path expected) {
        return !actual.isEmpty() && Paths.get(actual).toAbsolutePath().normalize()
            .equals(expected.toAbsolutePath().normalize());
    }

    /**
     * Checks size, header length and class bytes, then walks the optional sections in the order
     * the flags announce them. Out-of-range reads raise RuntimeException from ByteBuffer or
     * Math.addExact, which is rethrown as IOException so callers see one failure type.
     */
    static LinkData readLink(byte[] bytes) throws IOException {
        // 80 is the 76-byte header plus at least a 4-byte terminator.
        if (bytes.length < 80 || bytes.length > MAX_LINK_BYTES) {
            throw new IOException("Invalid shell link size");
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt() != 76) throw new IOException("Invalid shell link header");
        byte[] clsid = new byte[16];
        in.get(clsid);
        if (!Arrays.equals(clsid, LINK_CLSID)) throw new IOException("Invalid shell link class");
        int flags = in.getInt();
        in.position(76);
        LinkData link = new LinkData();
        try {
            if ((flags & 0x00000001) != 0) {
                // The two-byte length excludes the length field itself, so the skip starts after
                // it.
                int size = in.getShort() & 0xffff;
                in.position(Math.addExact(in.position(), size));
            }
            if ((flags & 0x00000002) != 0) {
                int start = in.position();
                int size = in.getInt();
                int header = in.getInt();
                // The location block must be at least 28 bytes, have a header no larger than
                // itself, and fit in what remains of the file.
                if (size < 28 || header < 28 || header > size || size > in.limit() - start) {
                    throw new IOException("Invalid shell link info");
                }
                int kind = in.getInt();
                // When bit 0 of the next field is set, the target joins the strings at the offsets
                // stored at bytes 16 and 24. A header of 36 bytes or more may instead give
                // non-zero two-byte string offsets at 28 and 32.
                if ((kind & 1) != 0) {
                    int base = in.getInt(start + 16);
                    int suffix = in.getInt(start + 24);
                    boolean wide = header >= 36 && in.getInt(start + 28) != 0;
                    if (wide) {
                        base = in.getInt(start + 28);
                        suffix = in.getInt(start + 32);
                    }
                    link.target = terminated(bytes, start, size, base, wide)
                        + terminated(bytes, start, size, suffix, wide);
                }
                // Seeking by the declared size skips any data the parse did not read.
                in.position(start + size);
            }
            boolean wide = (flags & 0x00000080) != 0;
            if ((flags & 0x00000004) != 0) link.description = stringData(in, wide);
            // The relative-path string is read only to keep the position aligned for the fields
            // after it.
            if ((flags & 0x00000008) != 0) stringData(in, wide); // relative path
            if ((flags & 0x00000010) != 0) link.workingDirectory = stringData(in, wide);
            if ((flags & 0x00000020) != 0) link.arguments = stringData(in, wide);
            if ((flags & 0x00000040) != 0) link.icon = stringData(in, wide);
            // Blocks are walked until one declares size zero. Each must be at least 8 bytes and
            // fit in the file, and unrecognised signatures are skipped by their size.
            for (;;) {
                int start = in.position();
                int size = in.getInt();
                if (size == 0) break;
                if (size < 8 || size > in.limit() - start) {
                    throw new IOException("Invalid shell link extra data");
                }
                int signature = in.getInt();
                if (signature == 0xa0000001 && (flags & 0x00000200) != 0) {
                    if (size != 788) throw new IOException("Invalid shell link target block");
                    String ansi = terminated(bytes, start, size, 268, true);
                    // The wide path at offset 268 is used first; if it is empty, the single-byte
                    // path at offset 8 is read within the first 268 bytes of the block.
                    if (ansi.isEmpty()) ansi = terminated(bytes, start, 268, 8, false);
                    // The block's path replaces the location target when none was found or when
                    // flag 0x02000000 is set, as linkBytes sets it.
                    if (link.target.isEmpty() || (flags & 0x02000000) != 0) link.target = ansi;
                }
                in.position(start + size);
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Malformed shell link", invalid);
        }
        return link;
    }

    /**
     * Reads a NUL-terminated string at offset inside a block of size bytes beginning at start;
     * offsets before byte 8 or past the block are refused. The scan steps one or two bytes at a
     * time: for a wide string at 268 in a 788-byte block, the last unit checked starts at 786. A
     * string with no terminator in the block throws.
     */
    private static String terminated(byte[] bytes, int start, int size,
            int offset, boolean wide) throws IOException {
        int unit = wide ? 2 : 1;
        if (offset < 8 || offset >= size) throw new IOException("Invalid shell link string offset");
        for (int end = offset; end <= size - unit; end += unit) {
            if (bytes[start + end] == 0 && (!wide || bytes[start + end + 1] == 0)) {
                return new String(bytes, start + offset, end - offset,
                    wide ? StandardCharsets.UTF_16LE : ANSI);
            }
        }
        throw new IOException("Unterminated shell link string");
    }

    private static String stringData(ByteBuffer in, boolean wide) throws IOException {
        // The count is in characters, so five two-byte characters take 10 bytes; a count beyond
        // the remaining bytes throws.
        int length = (in.getShort() & 0xffff) * (wide ? 2 : 1);
        if (length > in.remaining()) throw new IOException("Invalid shell link string length");
        byte[] value = new byte[length];
        in.get(value);
        return new String(value, wide ? StandardCharsets.UTF_16LE : ANSI);
    }

    /**
     * Each field defaults to the empty string, so a field absent from the file reads as "".
     */
    static final class LinkData {
        String target = "";
        String description = "";
        String workingDirectory = "";
        String arguments = "";
        String icon = "";
    }

    /**
     * Writes a temporary sibling and moves it over the path, so with an atomic move the
     * destination is never seen half-written. The finally block removes the temporary if writing
     * or moving fails.
     */
    private static void replace(Path path, byte[] bytes) throws IOException {
        Path temporary = Files.createTempFile(path.getParent(), "desktop-icon-", ".tmp");
        try {
            Files.write(temporary, bytes);
            move(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unavailable) {
            // Fall back to a plain replacing move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing os.name property yields "" and so false.
     */
    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
