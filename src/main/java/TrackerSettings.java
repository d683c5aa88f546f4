import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds the tracker settings and runtime state.
 */
public final class TrackerSettings
{
    // Runtime state
    public volatile LocationFix lastFix = null; // last successful fix, as reported by gps (may not be sent to server)
    public volatile LocationFix previousFix = null; // last fix that was queued for upload
    public volatile long lastSentTime = 0; // millisecond tick count when data was last transmitted successfully
    public volatile String uploadMessage = ""; // message to be displayed
    public volatile String pendingTag = ""; // tag received from the server
    public volatile long uploadMessageExpiry = 0; // time until which the message is shown
    public volatile int fixCount = 0; // number of fixes obtained in the lifetime of the program
    public volatile long trackingStartTime = 0; // millisecond tick count when last tracking session was started
    public volatile long lastRequestTime = 0; // millisecond tick count when last location fix was requested (valid if tracking = true)
    public boolean tracking = false; // whether tracking is currently turned on
    public boolean gpsAvailable = true; // whether the GPS service is available
    public boolean providerUnavailable = false; // whether location provider is currently unavailable
    public boolean acquiring = false; // whether GPS is acquiring satellites
    public boolean ready = false; // whether program initialization is complete
    public boolean useSubdomain = false; // whether to add subdomain to the upload URL
    public boolean legacyMode = false; // set when a send interval of 790 is entered
    public boolean runtimeChanged = false; // whether runtime counter has changed as a result of time passage
    
    // Runtime settings
    public boolean lowPowerMode = false; // whether low power queries should be requested from the GPS
    
    // User settings
    public long deviceKey = -1; // device identifier
    public int keyRevision = -1; // device key revision
    public int sendInterval = 5; // interval between data uploads (seconds)
    public int bufferSize = 10; // length of the transmission buffer (# of fixes)
    public int units = 0; // units in which maximum speed is displayed: 0 (imperial), 1 (metric) or 2 (nautical)
    public volatile float maxSpeed = 0.0f; // max speed since the last update (m/s)
    public volatile String pathSuffix = ""; // suffix appended to the upload address
    public volatile String serverUrl = "http://tracker.example"; // server url

    // Internal variables
    private boolean dirty = false;
    private boolean locked = false;
    private boolean running = false;
    private int retryCount = 0;
    private long sessionStart = System.currentTimeMillis();
    private boolean stopped = false;
    
    
    public static byte[] readRecord(String recordName)
    {
        byte[] result = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);
            result = rs.getRecord(1);
        }
        catch (Exception ex)
        {
            // Failed to get record
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // Failed to close record store
                }
            }
        }
        return result;
    }
    
    
    public static boolean writeRecord(byte[] record, String recordName)
    {
        boolean result = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, record, 0, record.length);
            }
            else
            {
                rs.addRecord(record, 0, record.length);
            }
            result = true;
        }
        catch (Exception ex)
        {
            // Failed to set record
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // Failed to close record store
                }
            }
        }
        return result;
    }
    
    
    public final boolean saveSettings(String deviceKey, String sendInterval, String bufferSize, int units)
    {
        try
        {
            // Serialize new settings
            ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytesOutput);
            
            // Format: 1 digit checksum, 10 digits identifier, 1 digit revision, 1 digit checksum
            if (deviceKey.length() != 13)
            {
                throw new IllegalArgumentException();
            }
            String innerKey = deviceKey.substring(1, deviceKey.length() - 2);
            long id = Long.parseLong(innerKey);
            int checksum = (10 * Character.digit(deviceKey.charAt(0), 10)) + Character.digit(deviceKey.charAt(deviceKey.length() - 1), 10);
            if (id < 100 || id % 97 != checksum)
            {
                throw new IllegalArgumentException();
            }
            if (deviceKey.length() != 13)
            {
                throw new IllegalArgumentException();
            }
            this.keyRevision = Character.digit(deviceKey.charAt(deviceKey.length() - 2), 10);
            output.writeByte(2);
            output.writeLong(id);
            output.writeInt(this.keyRevision);
            this.sendInterval = Integer.parseInt(sendInterval);
            if (this.sendInterval < 5)
            {
                this.sendInterval = 5;
            }
            if (this.sendInterval == 790)
            {
                // Special interval value switches on legacy mode
                this.legacyMode = true;
                this.sendInterval = 5;
            }
            output.writeInt(this.sendInterval);
            this.bufferSize = Integer.parseInt(bufferSize);
            if (this.bufferSize < 0)
            {
                this.bufferSize = 0;
            }
            if (this.bufferSize > 100)
            {
                this.bufferSize = 100;
            }
            output.writeInt(this.bufferSize);
            this.units = units;
            output.writeInt(this.units);
            output.close();

            // Write settings to RMS
            if (TrackerSettings.writeRecord(bytesOutput.toByteArray(), "options"))
            {
                // Settings saved successfully
                this.deviceKey = id;
                return true;
            }
        }
        catch (Exception ex)
        {
            // Save failed or invalid key
        }
        return false;
    }
    
    
    public final int readRuntime()
    {
        // Read runtime
        int runtime = 0;
        try
        {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(TrackerSettings.readRecord("runtime")));
            runtime = d.readInt();
        }
        catch (Exception ex)
        {
            // No recorded runtime
        }
        return runtime;
    }
    
    
    public final void updateRuntime()
    {
        // Get elapsed time in seconds
        int elapsed = (int)((System.currentTimeMillis() - sessionStart) / 1000L);
        if (elapsed < 0)
        {
            // Time skew
            elapsed = 4 * 60 * 60;
        }
        
        // Make sure at least half hour has passed
        if (elapsed < 30 * 60)
        {
            return;
        }
        
        // Read runtime
        int runtime = this.readRuntime();
        
        // Check runtime limits
        if (runtime > 60 * 60 * 60)
        {
            // Upper limit
            return;
        }
        if (runtime > 2 * 60 * 60 && elapsed < 2 * 60 * 60)
        {
            // Reset limit (2 hours)
            return;
        }
        if (runtime > 8 * 60 * 60 && elapsed < 4 * 60 * 60)
        {
            // Reset limit (4 hours)
            return;
        }
        if (runtime > 24 * 60 * 60 && elapsed < 12 * 60 * 60)
        {
            // Reset limit (12 hours)
            return;
        }
        
        // Reset interval
        runtimeChanged = true;
        sessionStart = System.currentTimeMillis();
    }
    
}
