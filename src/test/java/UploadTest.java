import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Each test has a key of its own: the MIDlets of the tests before it still upload through the same proxy setting.
public class UploadTest
{
    private Process server;
    private final List<String> printed = new ArrayList<String>();


    // Points the app at a new port, through the JVM's proxy setting
    private static int proxyPort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        return socket.getLocalPort();
    }


    // Starts the tracking server stand-in, and collects the lines it prints
    private void startServer(int port, String reply) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add("target/classes");
        command.add("TrackingServer");
        command.add(Integer.toString(port));
        for (String arg : reply.split(" "))
        {
            command.add(arg);
        }
        synchronized (printed)
        {
            printed.clear();
        }
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        output.readLine(); // listening
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (String line; (line = output.readLine()) != null; )
                    {
                        synchronized (printed)
                        {
                            printed.add(line);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Server stopped
                }
            }
        }.start();
    }


    @After
    public void stopServer() throws Exception
    {
        if (server != null)
        {
            server.destroy();
            server.waitFor();
        }
    }


    // The fixes that the server printed for a device id, waiting for at least the given count
    private List<String> fixes(long id, int count, int seconds) throws Exception
    {
        List<String> fixes = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + seconds * 1000L; fixes.size() < count && System.currentTimeMillis() < end; Thread.sleep(100))
        {
            fixes.clear();
            synchronized (printed)
            {
                for (String line : printed)
                {
                    if (line.startsWith("Fix key=" + id + " "))
                    {
                        fixes.add(line);
                    }
                }
            }
        }
        return fixes;
    }


    private static float field(String fix, String name)
    {
        String value = fix.substring(fix.indexOf(" " + name + "=") + name.length() + 2);
        return Float.parseFloat(value.split(" ")[0]);
    }


    private static GPSTracker startTracking(long id, String interval, String buffer) throws Exception
    {
        return Phone.startTracking("stubs/route.txt", PayloadEncoder.formatDeviceId(id, 0), interval, buffer, 0);
    }


    @Test
    public void serverDecodesTheRouteFixes() throws Exception
    {
        startServer(proxyPort(), "0 pb0");
        startTracking(12319, "5", "10");
        List<String> fixes = fixes(12319, 2, 20);
        assertTrue(printed.toString(), fixes.size() >= 2);
        // The route's first line: 45.501690,-73.567253,30,15.0,90,5,8
        String first = fixes.get(0);
        assertEquals(45.501690, field(first, "lat"), 1e-5);
        assertEquals(-73.567253, field(first, "lon"), 1e-5);
        assertEquals(30f, field(first, "alt"), 0);
        assertEquals(15f, field(first, "speed"), 0);
        assertEquals(8f, field(first, "satellites"), 0);
        assertTrue(field(fixes.get(1), "lon") > -73.5667f);
        String status = Phone.waitForStatus("Sent: ", 5);
        assertTrue(status, status.indexOf(" sec ago") > 0);
    }


    @Test
    public void tagFromTheServerShowsUntilAReplyWithoutIt() throws Exception
    {
        int port = proxyPort();
        startServer(port, "0 tgHello pb0");
        GPSTracker tracker = startTracking(12320, "5", "10");
        Phone.waitForStatus("Hello", 10);
        stopServer();
        startServer(port, "0 pb0");
        assertEquals(1, fixes(12320, 1, 40).size());
        Thread.sleep(300);
        assertEquals("", tracker.settings.pendingTag);
        assertTrue(Phone.status().indexOf("Hello") < 0);
    }


    @Test
    public void fixesStayBufferedWhileTheNetworkFails() throws Exception
    {
        int port = proxyPort();
        startTracking(12321, "5", "2");
        Phone.waitForStatus("Network error", 10);
        startServer(port, "0 pb0");
        // Sends wait 23 s after an error; the buffer keeps at most 2 fixes besides the newest
        assertEquals(3, fixes(12321, 3, 60).size());
    }


    @Test
    public void errorStatusShowsServiceError() throws Exception
    {
        ServerSocket failing = new ServerSocket(proxyPort());
        startTracking(12322, "5", "10");
        Socket request = failing.accept();
        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
        Phone.waitForStatus("Transmitting ...", 5);
        OutputStream out = request.getOutputStream();
        out.write("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
        request.close();
        failing.close();
        Phone.waitForStatus("Service error", 5);
    }


    @Test
    public void legacyModeShowsFixesAndTheRuntimeThatSendsAdd() throws Exception
    {
        startServer(proxyPort(), "0 pb0");
        GPSTracker tracker = startTracking(12323, "790", "10");
        fixes(12323, 2, 20);
        String status = Phone.waitForStatus("Sent: ", 5);
        int fixCount = Integer.parseInt(status.split("Fixes: ")[1].split("\n")[0]);
        int runtime = Integer.parseInt(status.split("\nRuntime: ")[1].split("\n")[0]);
        assertTrue(status, fixCount >= 2 && runtime >= 5 && runtime <= tracker.settings.readRuntime());
    }
}
