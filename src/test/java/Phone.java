import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * Starts GPSTracker the way MicroEmulator does with no display (memory record store), and works its screens
 * through the emulator as a user would.
 */
final class Phone
{
    static final String KEY = "0000001232203"; // id 12322, revision 0; MicroEmulator's numeric field takes only values that fit an int


    static GPSTracker start() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "GPSTracker"});
        return midlet();
    }


    // The running GPSTracker, once its main screen shows
    static GPSTracker midlet() throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GPSTracker && screen() instanceof Form)
            {
                return (GPSTracker) midlet;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GPSTracker did not start");
    }


    static Displayable screen()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }


    static void press(String label) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label))
            {
                display.commandAction(command, display.getCurrent());
                Thread.sleep(200);
                return;
            }
        }
        fail("no command " + label + " on " + display.getCurrent().getTitle());
    }


    // Starts the app with the GPS stand-in playing the given route, and saves a key in its settings
    static GPSTracker startTracking(String route, String key, String interval, String buffer, int units) throws Exception
    {
        System.setProperty("location.route", route);
        GPSTracker tracker = start();
        press("Settings");
        save(key, interval, buffer, units);
        return tracker;
    }


    // Fills in the settings screen and saves it
    static void save(String key, String interval, String buffer, int units) throws Exception
    {
        Form settings = (Form) screen();
        ((TextField) settings.get(0)).setString(key);
        ((TextField) settings.get(1)).setString(interval);
        ((TextField) settings.get(2)).setString(buffer);
        ((ChoiceGroup) settings.get(3)).setSelectedIndex(units, true);
        press("Save");
    }


    static String status()
    {
        return ((StringItem) ((Form) screen()).get(0)).getText();
    }


    // Waits for the status text to hold the given part, and returns it
    static String waitForStatus(String part, int seconds) throws Exception
    {
        String status = "";
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            status = status();
            if (status.indexOf(part) >= 0)
            {
                return status;
            }
        }
        throw new AssertionError("status never showed \"" + part + "\"; it shows:\n" + status);
    }
}
