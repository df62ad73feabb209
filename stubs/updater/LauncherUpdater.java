// Stand-in for launcher-updater.jar, which the update server serves: moves a downloaded
// launcher over the installed one and starts it. Arguments: <update file> <target jar> <java>.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class LauncherUpdater
{
	public static void main(String[] args) throws Exception
	{
		Path update = Paths.get(args[0]);
		Path target = Paths.get(args[1]);
		// The old launcher may still hold the target for a moment while it exits.
		long deadline = System.currentTimeMillis() + 30_000;
		while (true)
		{
			try
			{
				Files.createDirectories(target.toAbsolutePath().getParent());
				Files.move(update, target, StandardCopyOption.REPLACE_EXISTING);
				break;
			}
			catch (IOException busy)
			{
				if (System.currentTimeMillis() > deadline)
				{
					throw busy;
				}
				Thread.sleep(500);
			}
		}
		new ProcessBuilder(args[2], "-jar", target.toString()).inheritIO().start();
	}
}
