// Stand-in for the game client's window: it names the game server it was given and ends the
// client when closed. serve.sh can build this one class for a newer Java.
package zallarex.stub;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class ClientWindow
{
	private ClientWindow()
	{
	}

	public static void show(String host, String port) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			JFrame frame = new JFrame("Zallarex client (stand-in)");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JLabel("Game server " + host + ":" + port + " (not connected)", SwingConstants.CENTER));
			frame.setSize(420, 160);
			frame.setVisible(true);
		});
	}
}
