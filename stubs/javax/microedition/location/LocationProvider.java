// Stand-in for the JSR 179 LocationProvider, which is the phone's GPS device. This one plays a route file,
// named by the system property location.route, one fix a line:
// latitude,longitude,altitude,speed,course,accuracy[,satellites]
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider
{
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final List<String[]> route = new ArrayList<String[]>();
    private int next = 0;
    private volatile Thread delivery;


    private LocationProvider(String path) throws Exception
    {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                if (line.trim().length() > 0)
                {
                    route.add(line.trim().split("\\s*,\\s*"));
                }
            }
        }
        finally
        {
            reader.close();
        }
    }


    public static LocationProvider getInstance(Criteria criteria) throws LocationException
    {
        String path = System.getProperty("location.route");
        try
        {
            return new LocationProvider(path);
        }
        catch (Exception ex)
        {
            throw new LocationException("No GPS: cannot read the route file " + path);
        }
    }


    // Delivers the next fix of the route every interval seconds; a null listener stops the delivery.
    public void setLocationListener(final LocationListener listener, final int interval, int timeout, int maxAge)
    {
        delivery = null;
        if (listener == null)
        {
            return;
        }
        Thread thread = new Thread()
        {
            public void run()
            {
                while (delivery == this && next < route.size())
                {
                    try
                    {
                        Thread.sleep(1000L * Math.max(interval, 1));
                    }
                    catch (InterruptedException ex)
                    {
                        return;
                    }
                    if (delivery == this)
                    {
                        listener.locationUpdated(LocationProvider.this, toLocation(route.get(next++)));
                    }
                }
            }
        };
        delivery = thread;
        thread.setDaemon(true);
        thread.start();
    }


    // There is no pending request to cancel on the route device.
    public void reset()
    {
    }


    private static Location toLocation(String[] f)
    {
        QualifiedCoordinates coordinates = new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                Float.parseFloat(f[2]), Float.parseFloat(f[5]), Float.NaN);
        String nmea = f.length > 6 ? "$GPGSV,1,1," + f[6] + ",,,,*" : null;
        return new Location(coordinates, Float.parseFloat(f[3]), Float.parseFloat(f[4]), System.currentTimeMillis(), nmea);
    }
}
