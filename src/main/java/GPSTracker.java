import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GPSTracker extends MIDlet implements CommandListener
{
    private Display display;
    private Form mainForm;
    private Form settingsForm;
    private Form currentForm;
    private Command exitCommand;
    private Command settingsCommand;
    private Command saveCommand;
    private TextField keyField;
    private TextField intervalField;
    private TextField bufferField;
    private ChoiceGroup unitsGroup;
    private boolean started = false;
    private LocationTracker tracker;
    private UploadThread uploader;
    private WatchdogThread watchdog;
    public TrackerSettings settings;
    
    
    public void startApp() 
    {
        if (!started)
        {
            display = Display.getDisplay(this);
            
            // Create the main form
            mainForm = new Form("GPS Tracker");
            settingsCommand = new Command("Settings", Command.SCREEN, 1);
            exitCommand = new Command("Exit", Command.EXIT, 1);
            mainForm.addCommand(settingsCommand);
            mainForm.addCommand(exitCommand);
            StringItem greeting = new StringItem(null, "");
            mainForm.append(greeting);
            
            // Create the settings form
            settingsForm = new Form("Settings");
            saveCommand = new Command("Save", Command.SCREEN, 1);
            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(exitCommand);
            keyField = new TextField("Device key", "", 13, TextField.NUMERIC);
            intervalField = new TextField("Send every (sec)", "5", 5, TextField.NUMERIC);
            bufferField = new TextField("Buffer size", "0", 5, TextField.NUMERIC);
            unitsGroup = new ChoiceGroup("Units", ChoiceGroup.EXCLUSIVE);
            unitsGroup.append("Imperial", null);
            unitsGroup.append("Metric", null);
            unitsGroup.append("Nautical", null);
            settingsForm.append(keyField);
            settingsForm.append(intervalField);
            settingsForm.append(bufferField);
            settingsForm.append(unitsGroup);
            
            // Load tracker settings
            settings = new TrackerSettings();
            try
            {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(TrackerSettings.readRecord("options")));
                byte version = input.readByte();
                settings.deviceKey = input.readLong();
                settings.keyRevision = input.readInt();
                settings.sendInterval = input.readInt();
                settings.bufferSize = input.readInt();
                if (version > 1)
                {
                    settings.units = input.readInt();
                }
            }
            catch (Exception ex)
            {
                // Settings not available
                settings.deviceKey = -1;
            }
            
            // Initialize UI
            settings.ready = true;
            settings.useSubdomain = true;
            if (settings.deviceKey > 0)
            {
                keyField.setConstraints(TextField.ANY);
                keyField.setString(PayloadEncoder.formatDeviceId(settings.deviceKey, settings.keyRevision));
            }
            intervalField.setString(Integer.toString(settings.sendInterval));
            bufferField.setString(Integer.toString(settings.bufferSize));
            unitsGroup.setSelectedIndex(settings.units, true);
            mainForm.setCommandListener(this);
            settingsForm.setCommandListener(this);
            showForm(mainForm);
                
            // Start the tracking thread
            tracker = new LocationTracker(settings);
            tracker.start();
            
            // Start the upload thread
            uploader = new UploadThread(settings, 'r');
            uploader.start();
            
            // Start the watchdog thread
            watchdog = new WatchdogThread(this);
            watchdog.start();
            
            // Mark app as started
            started = true;
        }
        else
        {
            // Reactivate the display
            display.setCurrent(currentForm);
        }
    }

    
    private void showForm(Form form)
    {
        currentForm = form;
        display.setCurrent(form);
    }
    
    
    public void commandAction(Command c, Displayable d)
    {
        if (d == mainForm)
        {
            // Process commands on the main form
            if (c == exitCommand)
            {
                notifyDestroyed();
            }
            else if (c == settingsCommand)
            {
                showForm(settingsForm);
            }
        }
        else if (d == settingsForm)
        {
            // Process commands on the settings form
            if (c == exitCommand)
            {
                if (settings.deviceKey < 0)
                {
                    notifyDestroyed();
                }
                else
                {
                    showForm(mainForm);
                }
            }
            else if (c == saveCommand)
            {
                // Attempt to save settings
                settings.saveSettings(keyField.getString(), intervalField.getString(), bufferField.getString(), unitsGroup.getSelectedIndex());
                if (settings.deviceKey != -1)
                {
                    showForm(mainForm);
                }
                else
                {
                    Alert alert = new Alert("GPS Tracker");
                    alert.setString("Invalid device key. To obtain a device key, visit tracker.example");
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, currentForm);
                }
            }
        }
    }

        
    public final void setStatus(String status)
    {
        mainForm.set(0, new StringItem(null, status));
    }
    

    public void pauseApp() 
    {
    }

    
    public void destroyApp(boolean unconditional) 
    {
    }
    
}
