import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SettingsTest
{
    @Test
    public void firstStartShowsWelcomeAndExitEndsTheApp() throws Exception
    {
        GPSTracker tracker = Phone.start();
        assertEquals("GPS Tracker", Phone.screen().getTitle());
        String status = Phone.waitForStatus("Welcome!", 5);
        assertTrue(status, status.indexOf("http://tracker.example") > 0);
        Phone.press("Exit");
        assertNotSame(tracker, MIDletBridge.getCurrentMIDlet());
    }


    @Test
    public void settingsCheckTheKeyAndTheNextStartReadsThem() throws Exception
    {
        GPSTracker tracker = Phone.start();
        Form main = (Form) Phone.screen();

        // A wrong key: the alert shows over the settings
        Phone.press("Settings");
        Phone.save("0000001232204", "3", "150", 1);
        assertTrue(Phone.screen() instanceof Alert);
        assertTrue(((Alert) Phone.screen()).getString().startsWith("Invalid device key"));
        assertNull(TrackerSettings.readRecord("options"));

        // A valid key: stored, back to the main screen
        Phone.press("OK");
        assertEquals("Settings", Phone.screen().getTitle());
        Phone.save(Phone.KEY, "3", "150", 1);
        assertSame(main, Phone.screen());
        assertTrue(TrackerSettings.readRecord("options").length > 0);

        // Exit on the settings goes back to the main screen once a key is stored
        Phone.press("Settings");
        Phone.press("Exit");
        assertSame(main, Phone.screen());

        // The next start in the same emulator (the same record store) reads the record
        Phone.press("Exit");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GPSTracker next = Phone.midlet();
        assertNotSame(tracker, next);
        Phone.press("Settings");
        Form settings = (Form) Phone.screen();
        assertEquals(Phone.KEY, ((TextField) settings.get(0)).getString());
        assertEquals("5", ((TextField) settings.get(1)).getString());
        assertEquals("100", ((TextField) settings.get(2)).getString());
        assertEquals(1, ((ChoiceGroup) settings.get(3)).getSelectedIndex());
    }


    @Test
    public void settingsExitWithNoKeyEndsTheApp() throws Exception
    {
        GPSTracker tracker = Phone.start();
        Phone.press("Settings");
        Form settings = (Form) Phone.screen();
        assertEquals("", ((TextField) settings.get(0)).getString());
        assertEquals("5", ((TextField) settings.get(1)).getString());
        assertEquals("10", ((TextField) settings.get(2)).getString());
        assertEquals(0, ((ChoiceGroup) settings.get(3)).getSelectedIndex());
        Phone.press("Exit");
        assertNotSame(tracker, MIDletBridge.getCurrentMIDlet());
    }


    @Test
    public void saveSettingsRules() throws Exception
    {
        TrackerSettings settings = Phone.start().settings;
        // Keys: wrong length, wrong check digits, id under 100, not a number
        assertFalse(settings.saveSettings("000000123220", "5", "10", 0));
        assertFalse(settings.saveSettings("0000001232204", "5", "10", 0));
        assertFalse(settings.saveSettings("0000000000990", "5", "10", 0));
        assertFalse(settings.saveSettings("00000x1232203", "5", "10", 0));
        assertEquals(-1, settings.deviceKey);

        // The check digits that formatDeviceId writes are the ones saveSettings checks
        String key = PayloadEncoder.formatDeviceId(9876543210L, 7);
        assertTrue(settings.saveSettings(key, "4", "-1", 2));
        assertEquals(9876543210L, settings.deviceKey);
        assertEquals(7, settings.keyRevision);
        assertEquals(5, settings.sendInterval);
        assertEquals(0, settings.bufferSize);
        assertFalse(settings.legacyMode);

        assertTrue(settings.saveSettings(key, "790", "101", 2));
        assertTrue(settings.legacyMode);
        assertEquals(5, settings.sendInterval);
        assertEquals(100, settings.bufferSize);
    }
}
