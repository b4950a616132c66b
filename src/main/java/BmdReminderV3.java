/*
 * Runs a one-shot reminder on the phone: the user enters a message and a number of minutes, and
 * Start turns the form into a countdown. A first Timer ticks once a second, shows the seconds left
 * and decrements the shared timpDeSomn field. When that passes zero it cancels itself and calls
 * Alarma, which shows the message and starts a second Timer. That timer replays the alarm sound
 * every two seconds until Stop clears cantaAlarma, and then on its next tick it closes the MIDlet.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class BmdReminderV3 extends MIDlet implements CommandListener
{
	private Display display;
	private Form form;
	private Command exit, alStart, alStop;
	private DateField datefield;
	private TextField mesaj, minute;
	private StringItem remaining;
	private Timer tm, tm2;
	private ChoiceGroup timp;
	private int timpIndex, currentIndex, running, count = 0,
				timpNr = 0, mesajNr = 0, remainingNr = 0;
	/**
	 * Holds minutes just after parsing, then the seconds still to count, which TestTimerTask
	 * decrements on each tick.
	 */
	private long timpDeSomn = 0;
	private String mesajAux;
	/**
	 * Stays 1 while the alarm should repeat; Stop sets it to 0 so TestTimerTask2 ends the
	 * application on its next run.
	 */
	private int cantaAlarma = 1;
	private Image image1;
	private Player player = null;
	
	public BmdReminderV3()
	{
		display = Display.getDisplay(this);
		form = new Form("BMD Reminder V3");
                
                    try
                    {
                        image1 = Image.createImage("/backg.PNG");
                    } 
                    catch (IOException e) 
                    {
                                
                    }

		mesaj = new TextField("Remind me this: ", "", 50, TextField.ANY);
		minute = new TextField("Minutes: ", "", 50, TextField.NUMERIC);
		exit = new Command("Exit", Command.EXIT, 2);
		alStart = new Command("Start", Command.OK, 1);
		alStop = new Command("Stop", Command.OK, 3);
		remaining = new StringItem("Remaining Time:", "");
                
		mesajNr = form.append(mesaj);
                timpNr = form.append(minute);
		form.append ( new ImageItem ( null, image1, ImageItem.LAYOUT_CENTER, null ) );
		form.addCommand(alStart);
		form.addCommand(exit);		
		form.setCommandListener(this);
		
	}
	
	public void startApp()
	{
		display.setCurrent(form);
	}
	
	public void pauseApp()
	{
	
	}
	
	public void destroyApp(boolean bol)
	{
	
	}
	
	public void playSound()
	{
		try
		{
			// The relative name resolves against this class's package; the class is in the default
			// package, so the file comes from the JAR root.
			InputStream in = getClass().getResourceAsStream("alarm1.wav");
			if (player != null) player.close(); // releases the previous tick's Player and stream
			player = null;
			player = Manager.createPlayer(in, "audio/x-wav");
			player.start();
		}		
		catch(Exception e)
		{
			System.out.println("3:" + e);
		}
	}

	public void commandAction(Command comm, Displayable d)
	{
		if(comm == alStart)
		{
			// An empty field means a default of 5 minutes.
			if(minute.getString().equals(""))
				minute.setString("5");
			timpDeSomn = Long.parseLong(minute.getString()); // minutes
			form.removeCommand(alStart);
			form.removeCommand(alStop);
			running = 1;
			timpDeSomn = timpDeSomn * 60; // converting minutes to seconds
			if ( timpDeSomn < 0) timpDeSomn = timpDeSomn*-1; //if user typed "-5 minutes", we set that to 5 minutes 
                TestTimerTask task = new TestTimerTask(this);
                tm = new Timer();
                mesajAux = mesaj.getString();
                // The field at the higher index is deleted first, because Form.delete shifts later
                // items down; with mesaj at 0 and minute at 1, index 0 still refers to mesaj
                // afterwards.
                form.delete(timpNr);
                form.delete(mesajNr);
                remainingNr = form.append(remaining);
                int stepTime = 1000;
                // set to timer - 0 delay, run each second
                tm.schedule(task,0,stepTime);
		}
		else if(comm == alStop)
		{
			running = 0;
			// The alarm timer reads this flag on its next run, so the MIDlet exits up to two
			// seconds after Stop.
			cantaAlarma = 0;
			tm.cancel();
			form.removeCommand(alStop);
			try
			{ // stops the music
				player.stop();				
			}
			catch(Exception e)
			{}
		}
		else if(comm == exit)
		{
			try
			{
				player.stop();
			}
			catch(Exception e)
			{}
			
			destroyApp(false);
			notifyDestroyed();
		}
	}
	
	private void Alarma()
	{
            TestTimerTask2 task2 = new TestTimerTask2(this);
            tm2 = new Timer();
            // Ticks every 2 seconds, and each tick restarts the sound from the beginning through a
            // new Player.
            tm2.schedule(task2,0,2000);
            remaining.setLabel("Reminder:");
            remaining.setText(mesajAux);
            form.removeCommand(alStart);
            form.addCommand(alStop);
	}
	
       
        
	private static class TestTimerTask extends TimerTask
        {                    
            private final BmdReminderV3 reminder;
            private TestTimerTask(BmdReminderV3 reminder)
            {
                this.reminder = reminder;
            }                    
        	public final void run()
            {
	            // The value is shown before it is decremented, so 1 minute displays 60 down to 0.
	            // The alarm fires on the 61st tick, about 60 seconds after the first one.
	            reminder.remaining.setText(String.valueOf(reminder.timpDeSomn));
	            reminder.timpDeSomn--;
	            // Testing -1 rather than 0 lets the "0" display tick happen before the alarm
	            // starts.
	            if (reminder.timpDeSomn == -1)
                    {
	                reminder.tm.cancel();
	                reminder.Alarma();                        
                    }
            }
        }
        
	private static class TestTimerTask2 extends TimerTask 
        {
                private final BmdReminderV3 reminder;
		private TestTimerTask2(BmdReminderV3 reminder)
                {
                    this.reminder = reminder;
                }                 
		
		public final void run()
		{
			if(reminder.cantaAlarma == 0)
			{
                            reminder.tm2.cancel();
                            reminder.form.removeCommand(reminder.alStop);
                            reminder.form.removeCommand(reminder.alStart);
                            reminder.destroyApp(false);
                            reminder.notifyDestroyed();
			}
			else
                        {
                            // plays the alarm sound
                            reminder.playSound();			
                       }
		}
	}
}
