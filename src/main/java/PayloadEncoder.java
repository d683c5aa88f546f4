import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public class PayloadEncoder
{
    private Random random;
    private char[] alphabet;
    private char marker;


    public PayloadEncoder()
    {
    }


    public static String formatDeviceId(long deviceKey, int keyRevision)
    {
        String id = Long.toString(deviceKey);
        long mod = deviceKey % 97;
        
        while (id.length() < 10)
        {
            id = "0" + id;
        }
        
        return Long.toString(mod / 10) + id + Integer.toString(keyRevision) + Long.toString(mod % 10);
    }


    public static String formatDistance(float meters, int units)
    {
        String distance = "";
        
        if (units == 1)
        {   
            distance = ((int)meters) + " m";
        }
        else
        {
            distance = ((int)(3.28 * meters)) + " ft";
        }
        
        return distance;
    }


    public static String formatDuration(long milliseconds)
    {
        long duration = milliseconds / 1000; // seconds
        if (duration < 60)
        {
            return duration + " sec";
        }
        duration /= 60; // minutes
        if (duration < 60)
        {
            return duration + " min";
        }
        duration /= 60; // hours
        if (duration < 24)
        {
            return duration + " hr";
        }
        duration /= 24; // days
        return duration + " days";
    }
    

    public static String[] splitString(String data, String delimiter)
    {
        Vector tmp = new Vector();
        int pos = 0;
        
        while ((pos = data.indexOf(delimiter)) >= 0)
        {
            tmp.addElement(data.substring(0, pos));
            data = data.substring(pos + delimiter.length());
        }
        tmp.addElement(data);
        
        String[] result = new String[tmp.size()];
        for (int i = 0; i < tmp.size(); i++)
        {
            result[i] = (String)tmp.elementAt(i);
        }
        
        return result;
    }
    
    
    public PayloadEncoder(char marker)
    {
        // Create a random number generator
        this.random = new Random();
        
        // Create a new alphabet
        this.alphabet = new char[64];
        for (int i = 0; i < 26; i++)
        {
            this.alphabet[i] = (char)(65 + i);
            this.alphabet[i + 26] = (char)(97 + i);
        }
        for (int i = 0; i < 10; i++)
        {
            this.alphabet[i + 52] = (char)(48 + i);
        }
        this.alphabet[62] = '_';
        this.alphabet[63] = '+';
        
        // Shuffle the alphabet
        for (int i = 0; i < 100; i++)
        {
            int p1 = ((17393 * i) % 1877) % 64;
            int p2 = ((7853 * i) % 8941) % 64;
            char tmp = this.alphabet[p1];
            this.alphabet[p1] = this.alphabet[p2];
            this.alphabet[p2] = tmp;
        }
        
        // Save marker
        this.marker = marker;
    }
    
    
    public String encodeFix(long deviceKey, LocationFix fix, float maxSpeed) throws IOException
    {
        // Serialize the data
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytesOutput);
        output.writeByte((int)(deviceKey >> 24));
        output.writeByte(((int)(deviceKey >> 16)) & 0xff);
        output.writeByte(((int)(deviceKey >> 8)) & 0xff);
        output.writeByte(((int)deviceKey) & 0xff);
        output.writeInt((int)(fix.getTimestamp() / 1000L));
        output.writeFloat((float)(fix.getLatitude()));
        output.writeFloat((float)(fix.getLongitude()));
        output.writeFloat(fix.getAltitude());
        output.writeShort((short)(fix.getSpeed() * 10.0f));
        output.writeShort((short)fix.getCourse());
        output.writeShort((short)fix.getHorizontalAccuracy());
        output.writeByte(fix.getSatelliteCount());
        Calendar cal = Calendar.getInstance();
        output.writeByte(TimeZone.getDefault().getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + 61000) / (60 * 60 * 1000));
        output.writeShort((short)(maxSpeed * 10.0f));
        output.close();
        return this.encodeBytes(bytesOutput.toByteArray());
    }
    
    
    public String encodeBytes(byte[] bytes)
    {
        // Compute checksum
        int n = bytes.length;
        int sum = 0;
        for (int i = 0; i < n; i++)
        {
            sum += 0xff & bytes[i];
        }
        sum = sum % 4093;
        
        // Convert to printable string
        char[] msg = new char[2 * n + 3];
        for (int i = 0; i < n; i++)
        {
            char code = (char)(0xff & bytes[i]);
            msg[2 * i] = this.alphabet[((code / 16) << 2) + random.nextInt(4)];
            msg[2 * i + 1] = this.alphabet[((code % 16) << 2) + random.nextInt(4)];
        }
        for (int i = 0; i < 2 * n; i++)
        {
            int p1 = ((17393 * i) % 8941) % (2 * n);
            int p2 = ((7853 * i) % 1877) % (2 * n);
            char tmp = msg[p1];
            msg[p1] = msg[p2];
            msg[p2] = tmp;
        }
        msg[2 * n] = this.alphabet[sum / 64];
        msg[2 * n + 1] = this.alphabet[sum % 64];
        msg[2 * n + 2] = marker;
        
        // Return result
        return new String(msg);
    }
    
}
