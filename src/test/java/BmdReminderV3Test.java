/*
 * Tests the BmdReminderV3 MIDlet end to end inside the MicroEmulator Headless host, with its
 * record store kept in memory. Setup starts a fresh MIDlet and waits for its form. Each test fills
 * the text fields, presses commands by label through the display, and polls the form or the Java
 * Sound mixers until the expected state appears or a deadline fails the test. Every helper reads
 * whatever screen is current at the moment it is called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the reminder as a user would: the emulator's Headless host starts the MIDlet, the test reads
 * its screen and presses its commands through the host's display.
 */
public class BmdReminderV3Test
{
	@Before
	public void start()
	{
		Headless.main(new String[] { "--rms", "memory", "BmdReminderV3" });
		// Headless.main can return before the MIDlet shows its form, so the test polls for up to
		// 10 seconds instead of reading the screen at once.
		waitFor(10000, () -> running() && display().getCurrent() instanceof Form);
	}

	@After
	public void exit()
	{
		// Tests that end the MIDlet themselves skip this step, because press would throw once the
		// Exit command is no longer offered.
		if (running())
			press("Exit");
	}

	@Test
	public void opensTheForm()
	{
		Form form = form();
		assertEquals("BMD Reminder V3", form.getTitle());
		assertEquals("Remind me this: ", form.get(0).getLabel());
		assertEquals("Minutes: ", form.get(1).getLabel());
		assertNotNull(((ImageItem) form.get(2)).getImage());
		assertEquals("[Exit, Start]", commands().toString());
	}

	@Test
	public void emptyMinutesCountDownFromFive()
	{
		startCountdown("tea", "");
		// Empty minutes are expected to count down from 5 minutes: 5 × 60 = 300 seconds shown
		// first, then 299 about a second later.
		StringItem remaining = (StringItem) form().get(form().size() - 1);
		assertEquals(2, form().size());
		assertEquals("Remaining Time:", remaining.getLabel());
		waitFor(500, () -> "300".equals(remaining.getText()));
		waitFor(1500, () -> "299".equals(remaining.getText()));
		assertEquals("[Exit]", commands().toString());
	}

	@Test
	public void negativeMinutesCountAsPositive()
	{
		startCountdown("tea", "-2");
		// Minus two minutes is expected to show 2 × 60 = 120 seconds, the same as plain 2.
		waitFor(500, () -> "120".equals(((StringItem) form().get(1)).getText()));
	}

	@Test
	public void alarmShowsTheMessageAndPlays()
	{
		startCountdown("take the pills", "0");
		// With zero minutes the alarm should fire on the first tick, detected as any playing Clip
		// rather than through the MIDlet's own state.
		waitFor(2500, BmdReminderV3Test::clipRunning);
		StringItem reminder = (StringItem) form().get(1);
		assertEquals("Reminder:", reminder.getLabel());
		assertEquals("take the pills", reminder.getText());
	}

	@Test
	public void stopSilencesTheAlarmAndEnds()
	{
		startCountdown("call home", "0");
		waitFor(2500, BmdReminderV3Test::clipRunning);
		assertEquals("[Exit, Stop]", commands().toString());
		press("Stop");
		// Checked right after the press, so the sound must already have stopped when commandAction
		// returns.
		assertFalse(clipRunning());
		waitFor(2500, () -> !running());
		assertFalse(clipRunning());
	}

	@Test
	public void exitEnds()
	{
		press("Exit");
		waitFor(1000, () -> !running());
	}

	private static void startCountdown(String message, String minutes)
	{
		((TextField) form().get(0)).setString(message);
		((TextField) form().get(1)).setString(minutes);
		press("Start");
	}

	private static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BmdReminderV3");
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Form form()
	{
		return (Form) display().getCurrent();
	}

	private static List<String> commands()
	{
		List<String> labels = new ArrayList<String>();
		for (Object ui : display().getCurrentUI().getCommandsUI())
			labels.add(((CommandUI) ui).getCommand().getLabel());
		// Sorting makes the result independent of the order in which the emulator lists commands,
		// so the tests can compare against "[Exit, Start]".
		Collections.sort(labels);
		return labels;
	}

	private static void press(String label)
	{
		for (Object ui : display().getCurrentUI().getCommandsUI())
		{
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label))
			{
				// Calls the screen's listener exactly as a user's command choice would.
				display().commandAction(command, display().getCurrent());
				return;
			}
		}
		throw new AssertionError(label + " is not offered: " + commands());
	}

	private static boolean clipRunning()
	{
		// Scans the open source lines of every mixer; one running Clip anywhere is enough to
		// return true.
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			for (Line line : AudioSystem.getMixer(info).getSourceLines())
				if (line instanceof Clip && ((Clip) line).isRunning())
					return true;
		return false;
	}

	private static void waitFor(long millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// The condition is tested before the deadline, so a condition that is already true
			// passes even after the time has run out.
			assertTrue("not within " + millis + " ms", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupted wait becomes a test failure instead of a silent early return.
				throw new AssertionError(e);
			}
		}
	}
}
