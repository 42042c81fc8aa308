/*
 * Runs a time-limited trial check at start-up. loadTimestamps reads the first-run and last-run
 * times from a store file, isTrialValid compares the current time against them, and saveTimestamps
 * writes them back. Only then is onTrialValid called, for subclasses to override. On any failure,
 * a form with exit and link commands is shown instead. The times are kept XORed with a fixed
 * constant in memory.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TrialScreen extends BaseMidlet implements CommandListener
{
	private Form form;
	private Command exitCommand;
	private Command linkCommand;

	private static final byte[] fileNameBytes = new byte[]{114, 115, 109, 105, 100, 97, 116, 97, 46, 98, 105, 110};
	/**
	 * Index 0 is the current time, 1 the first recorded time and 2 the last recorded time, all
	 * kept XORed with the constant.
	 */
	private static final long[] timestamps = new long[3];

	private void showTrialForm()
	{
		if(form == null)
		{
			form = new Form(Strings.getString(120));

			form.addCommand(exitCommand = new Command(Strings.getString(121), Command.EXIT, 0));
			form.addCommand(linkCommand = new Command(Strings.getString(122), Command.OK, 0));
			form.setCommandListener(this);
			form.append(Strings.formatString(119, Strings.getString(111)));
		}
		GameScreen.getInstance().show(form);
	}

	protected final void onStart()
	{
		try
		{
			loadTimestamps();
			// The trial continues only if the check passes and the new times are saved; any
			// exception falls through to the form.
			if(isTrialValid() && saveTimestamps())
			{
				onTrialValid();
				return;
			}
		}
		catch (Exception e)
		{}

		showTrialForm();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(displayable == form)
		{
			if(command == exitCommand)
			{
				notifyDestroyed();
			}

			if(command == linkCommand)
			{
				try
				{
					// Exits whether or not the link could be opened.
					platformRequest(Strings.getString(111) + '/' + Strings.getString(112));
				}
				catch (ConnectionNotFoundException e)
				{}

				notifyDestroyed();
			}
		}
	}

	protected void onTrialValid() {}

	private boolean loadTimestamps()
	{
		try
		{
			timestamps[0] = System.currentTimeMillis() ^ 0x784cdf468e6ea65dL;

			if(BaseGame.getResourceStore().hasChild(new String(fileNameBytes)))
			{
				DataReader reader = BaseGame.getResourceStore().openFile(new String(fileNameBytes));
				timestamps[1] = reader.readLongLE() ^ 0x784cdf468e6ea65dL;
				timestamps[2] = reader.readLongLE() ^ 0x784cdf468e6ea65dL;
				reader.close();
				return true;
			}

			// On a first run, both recorded times equal the current time.
			timestamps[1] = timestamps[2] = timestamps[0];
		}
		catch (IOException e)
		{}

		return false;
	}

	private boolean saveTimestamps()
	{
		try
		{
			DataWriter writer = BaseGame.getResourceStore().openFileForWrite(new String(fileNameBytes));
			writer.writeLongLE(timestamps[1] ^ 0x784cdf468e6ea65dL);
			// Keeps the first time unchanged and records the current time as the new last time.
			writer.writeLongLE(timestamps[0] ^ 0x784cdf468e6ea65dL);
			writer.close();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	private boolean isTrialValid()
	{
		// Rejects a clock earlier than the last recorded time, or more than 864000000 ms after the
		// first.
		if((timestamps[0] ^ 0x784cdf468e6ea65dL) < (timestamps[2] ^ 0x784cdf468e6ea65dL)) return false;
		if((timestamps[0] ^ 0x784cdf468e6ea65dL) > (timestamps[1] ^ 0x784cdf468e6ea65dL) + 864000000L) return false;
		return true;
	}
}
