/*
 * Starts the launcher by first calling BootstrapMain.ensureRuntime and returning at once if it
 * reports true; otherwise it turns on the OpenGL Java2D pipeline and builds the window on the
 * Swing event thread. If building the window throws and LauncherStartupStatus.incompatible accepts
 * the error, the process exits with status 78; otherwise the stack trace is printed and the error
 * is rethrown.
 */
package com.zallarex.launcher;

import com.zallarex.bootstrap.BootstrapMain;
import com.zallarex.bootstrap.LauncherStartupStatus;
import com.zallarex.launcher.ui.LauncherWindow;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ZallarexLauncher
{
	public static void main(String[] args)
	{
		if (BootstrapMain.ensureRuntime(args))
		{
			return;
		}

		System.setProperty("sun.java2d.opengl", "true");
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				// A failure to switch to the system look and feel is ignored, so Swing keeps its
				// default look.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception ignored)
			{
			}

			try
			{
				new LauncherWindow().setVisible(true);
				LauncherStartupStatus.ready();
			}
			catch (LinkageError failure)
			{
				failure.printStackTrace();
				if (LauncherStartupStatus.incompatible(failure))
				{
					System.exit(78);
				}
				throw failure;
			}
			catch (RuntimeException failure)
			{
				failure.printStackTrace();
				if (LauncherStartupStatus.incompatible(failure))
				{
					System.exit(78);
				}
				throw failure;
			}
		});
	}
}
