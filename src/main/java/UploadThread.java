import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UploadThread extends Thread
{
    private TrackerSettings settings;
    private String host;
    private String buffer = "";
    private int serverDelay = 0;
    private long lastSendTime = System.currentTimeMillis();
    private long lastErrorTime = 0;
    private PayloadEncoder encoder;
    
    
    public UploadThread(TrackerSettings settings, char msgChecksum)
    {
        // Initialize service URL
        char[] tmp = {};
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = (char)(tmp[i] ^ 0x63);
        }
        this.host = new String(tmp);

        // Save dependencies
        this.settings = settings;
        
        // Create payload encoder
        this.encoder = new PayloadEncoder('r');
    }
    
    
    public final void run()
    {
        while (true)
        {
            try
            {
                // Wait for next tick
                Thread.sleep(200);
    
                // Get transmission delta
                long txTime = this.lastSendTime + ((this.settings.sendInterval + 50) * 1000);
                
                // Collect fixes
                boolean transmissionNeeded = this.collectFix();
                
                // Check error delay
                boolean postponed = System.currentTimeMillis() - this.lastErrorTime < Math.min(2 * 60 * 1000, 20 * 1000 + this.buffer.length() * 50);

                // Check if transmission is needed
                if (!postponed && (transmissionNeeded || this.buffer != "" && System.currentTimeMillis() >= txTime))
                {
                    // Send data
                    this.transmit();
                }
            }
            catch (Exception ex)
            {
                // An exception occurred in the upload thread
            }
        }
    }
    
    
    private boolean collectFix()
    {
        // Get last fix
        LocationFix currentFix = this.settings.lastFix;
        if (currentFix == null)
        {
            // No new fixes
            return false;
        }
        
        // Get max speed
        float maxSpeed = this.settings.maxSpeed;
        
        // Determine whether to collect this fix
        LocationFix lastFix = this.settings.previousFix;
        boolean record = true;
        if (currentFix == null)
        {
            // Current fix not available
            record = false;
        }
        else if (lastFix == null)
        {
            // First fix always gets collected
        }
        else
        {
            // Compute time from last fix
            long timeDiff = (currentFix.getTimestamp() - lastFix.getTimestamp()) / 1000;
    
            // Compute distance from last fix
            float distance = currentFix.distanceTo(lastFix);
            
            // Compute limits
            int maxDistance = 50;
            int maxPeriod = Math.max(this.serverDelay, Math.max(60, this.settings.sendInterval));
            int minPeriod = Math.max(this.serverDelay, Math.max(5, this.settings.sendInterval));

            if (timeDiff < maxPeriod && (timeDiff < minPeriod || distance <= maxDistance))
            {
                // Too soon, or not moved far enough
                record = false;
            }
        }
        
        // Check if fix needs to be collected
        if (record)
        {
            // Collect the fix
            this.settings.previousFix = currentFix;
            this.settings.maxSpeed = 0.0f;
            String msg;
            try
            {
                msg = this.encoder.encodeFix(this.settings.deviceKey, currentFix, maxSpeed);
            }
            catch (Exception ex)
            {
                // Failed to encode the fix (shouldn't happen)
                return false;
            }
            
            // Check buffer size (each encoded fix is 63 characters)
            if (this.buffer.length() > this.settings.bufferSize * 63)
            {
                // Remove old fixes from the buffer
                this.buffer = this.buffer.substring(Math.max(0, this.buffer.length() - this.settings.bufferSize * 63), this.buffer.length());
            }
            
            // Add new fix to the buffer
            this.buffer = this.buffer + msg;
            return true;
        }
        return false;
    }
    
    
    private boolean transmit()
    {
        // Show status
        this.setMessage("Transmitting ...", 60 * 1000);
        long now = System.currentTimeMillis();
        if (now - this.lastSendTime < 2 * 60 * 60 * 1000)
        {
            // Update runtime counter
            int runtime = this.settings.readRuntime() + (int)((now - this.lastSendTime) / 1000L);
            try
            {
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytesOutput);
                output.writeInt(runtime);
                output.close();
                TrackerSettings.writeRecord(bytesOutput.toByteArray(), "runtime");
                
            }
            catch (Exception ex)
            {
                // Failed to write the runtime
            }
        }
        this.settings.updateRuntime();
        
        // Transmit
        this.lastSendTime = System.currentTimeMillis();
        HttpConnection connection = null;
        try
        {
            // Get host
            String subDomain = this.settings.keyRevision + 1 + "";
            if (this.settings.useSubdomain)
            {
                subDomain = System.currentTimeMillis() / 1000000L + "." + subDomain;
            }
            String addr = "http://" + subDomain + "." + this.host + this.buffer + this.settings.pathSuffix;
            
            // Make the request
            connection = (HttpConnection)Connector.open(addr, Connector.READ_WRITE, true);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200)
            {
                // Read response
                InputStream input = connection.openInputStream();
                byte[] data = new byte[100];
                int dataLen = input.read(data, 0, 100);
                input.close();
                connection.close();
                connection = null;
                this.applyResponse(new String(data, 0, dataLen));
    
                // Clear the buffer
                this.buffer = "";
                this.settings.uploadMessage = "";
                this.settings.lastSentTime = System.currentTimeMillis();
                return true;
            }
            else
            {
                connection.close();
                connection = null;
                if (responseCode == 409)
                {
                    this.setMessage("Data not sent. Upgrade required.", 1000 * 10000);
                    Thread.sleep(1000 * 10000);
                }
                else
                {
                    // Server error
                    this.setMessage("Service error", 10 * 1000);
                    this.lastErrorTime = System.currentTimeMillis();
                }
            }
        }
        catch (Exception ex)
        {
            // Failed to transmit the data
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (Exception ex2)
                {
                    // Failed to close connection
                }
            }
            this.setMessage("Network error", 10 * 1000);
            this.lastErrorTime = System.currentTimeMillis();
        }
        return false;
    }

    
    private void applyResponse(String response)
    {
        // Format: <serverDelay>[:<command>,<command>,...]
        String[] parts = PayloadEncoder.splitString(response, ":");
        this.serverDelay = Integer.parseInt(parts[0]);
        
        // Clear the tag
        this.settings.pendingTag = "";
        
        // Execute any received commands
        int postBuffer = -1;
        int interval = 0;
        if (parts.length == 2)
        {
            // Process all commands
            String[] commands = PayloadEncoder.splitString(parts[1], ",");
            for (int i = 0; i < commands.length; i++)
            {
                String cmd = commands[i];
                if (cmd.length() >= 3)
                {
                    String cmdType = cmd.substring(0, 2);
                    String cmdData = cmd.substring(2);
                    if (cmdType.equals("tg"))
                    {
                        this.settings.pendingTag = cmdData;
                    }
                    else if (cmdType.equals("pb"))
                    {
                        postBuffer = Integer.parseInt(cmdData);
                    }
                    else if (cmdType.equals("iv"))
                    {
                        interval = Integer.parseInt(cmdData);
                    }
                }
            }
        }
        
        // Raise the server delay based on the time since the last successful upload
        if (postBuffer < 0)
        {
            postBuffer = 1000000;
        }
        if (postBuffer > 5)
        {
            long duration = (System.currentTimeMillis() - this.settings.lastSentTime) / 1000;
            duration = duration / Math.max(interval, 1);
            this.serverDelay = Math.max(this.serverDelay, (int)Math.min(duration / 2, 30));
        }
    }
    
    
    private void setMessage(String message, long msgDelay)
    {
        // Show message
        this.settings.uploadMessage = message;
        this.settings.uploadMessageExpiry = System.currentTimeMillis() + msgDelay;
    }
    
}
