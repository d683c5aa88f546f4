// Stand-in for the tracking server (the real one is not available here). JDK only.
// Usage: java TrackingServer PORT DELAY [COMMAND ...]
// Listens on 127.0.0.1:PORT; the app reaches it through the JVM's proxy setting, so each request line holds the
// whole upload URL: http://TIME.REVISION.HOST BUFFER SUFFIX. It decodes each 63-character fix of the buffer, prints it,
// and answers "DELAY" or "DELAY:COMMAND,COMMAND...", or 400 when a fix fails its checksum.
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackingServer
{
    private static char[] alphabet = new char[64];


    public static void main(String[] args) throws Exception
    {
        // The alphabet of PayloadEncoder, shuffled the same way
        for (int i = 0; i < 26; i++)
        {
            alphabet[i] = (char)(65 + i);
            alphabet[i + 26] = (char)(97 + i);
        }
        for (int i = 0; i < 10; i++)
        {
            alphabet[i + 52] = (char)(48 + i);
        }
        alphabet[62] = '_';
        alphabet[63] = '+';
        for (int i = 0; i < 100; i++)
        {
            int p1 = ((17393 * i) % 1877) % 64;
            int p2 = ((7853 * i) % 8941) % 64;
            char tmp = alphabet[p1];
            alphabet[p1] = alphabet[p2];
            alphabet[p2] = tmp;
        }

        String reply = args[1];
        for (int i = 2; i < args.length; i++)
        {
            reply += (i == 2 ? ":" : ",") + args[i];
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Tracking server listening on 127.0.0.1:" + args[0]);
        while (true)
        {
            Socket socket = server.accept();
            try
            {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
                String status = "200 OK";
                String body = reply;
                try
                {
                    // GET http://TIME.REVISION.BUFFER/ HTTP/1.1
                    String url = request.split(" ")[1].substring("http://".length());
                    String buffer = url.split("/")[0].split("\\.", 3)[2];
                    if (buffer.length() == 0 || buffer.length() % 63 != 0)
                    {
                        throw new IllegalArgumentException("buffer length " + buffer.length());
                    }
                    for (int i = 0; i < buffer.length(); i += 63)
                    {
                        System.out.println(decodeFix(buffer.substring(i, i + 63)));
                    }
                }
                catch (Exception ex)
                {
                    System.out.println("Rejected " + request + ": " + ex.getMessage());
                    status = "400 Bad Request";
                    body = "";
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
                out.flush();
            }
            finally
            {
                socket.close();
            }
        }
    }


    // Reverses PayloadEncoder.encodeBytes and reads the fields that PayloadEncoder.encodeFix writes.
    static String decodeFix(String fix) throws Exception
    {
        int n = (fix.length() - 3) / 2;
        char[] msg = fix.toCharArray();
        for (int i = 2 * n - 1; i >= 0; i--)
        {
            int p1 = ((17393 * i) % 8941) % (2 * n);
            int p2 = ((7853 * i) % 1877) % (2 * n);
            char tmp = msg[p1];
            msg[p1] = msg[p2];
            msg[p2] = tmp;
        }
        byte[] bytes = new byte[n];
        int sum = 0;
        for (int i = 0; i < n; i++)
        {
            bytes[i] = (byte)(((index(msg[2 * i]) >> 2) << 4) | (index(msg[2 * i + 1]) >> 2));
            sum += 0xff & bytes[i];
        }
        if (sum % 4093 != index(msg[2 * n]) * 64 + index(msg[2 * n + 1]) || msg[2 * n + 2] != 'r')
        {
            throw new IllegalArgumentException("checksum failed for " + fix);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        long key = in.readInt() & 0xffffffffL;
        int time = in.readInt();
        float lat = in.readFloat(), lng = in.readFloat(), alt = in.readFloat();
        float speed = in.readShort() / 10.0f;
        int course = in.readShort(), accuracy = in.readShort(), satellites = in.readByte();
        in.readByte(); // time zone offset (hours)
        float maxSpeed = in.readShort() / 10.0f;
        return "Fix key=" + key + " time=" + time + " lat=" + lat + " lon=" + lng + " alt=" + alt + " speed=" + speed
                + " course=" + course + " accuracy=" + accuracy + " satellites=" + satellites + " maxspeed=" + maxSpeed;
    }


    private static int index(char c)
    {
        for (int i = 0; i < 64; i++)
        {
            if (alphabet[i] == c)
            {
                return i;
            }
        }
        throw new IllegalArgumentException("not in the alphabet: " + c);
    }
}
