import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class TrackingTest
{
    @Test
    public void statusGoesFromLocatingToTheRouteFixes() throws Exception
    {
        Phone.startTracking("stubs/route.txt", Phone.KEY, "5", "10", 0);
        String status = Phone.waitForStatus("Locating", 5);
        assertTrue(status, status.indexOf("Time: 0 sec") > 0);

        // The route's first line: 45.501690,-73.567253,30,15.0,90,5,8
        status = Phone.waitForStatus("[ 45.50169 ]", 5);
        assertTrue(status, status.indexOf("[ -73.567253 ]\n33 mph @ 90\u00B0\nAltitude: 98 ft\n8 sats, +/- 16 ft") > 0);
        // Lines with no satellites show the accuracy
        Phone.waitForStatus("Accuracy: 26 ft", 15);
    }


    @Test
    public void longSendIntervalSwitchesTheGpsOffBetweenSends() throws Exception
    {
        GPSTracker tracker = Phone.startTracking("stubs/route.txt", Phone.KEY, "130", "10", 1);
        String status = Phone.waitForStatus("Sleeping ...", 10);
        assertTrue(status, status.indexOf("54 km/h @ 90\u00B0\nAltitude: 30 m") > 0);
        int fixes = tracker.settings.fixCount;
        Thread.sleep(3000);
        assertTrue(tracker.settings.fixCount == fixes && !tracker.settings.tracking);
    }


    @Test
    public void noRouteFileShowsUnableToAccessGps() throws Exception
    {
        Phone.startTracking("no-such-route.txt", Phone.KEY, "5", "10", 0);
        Phone.waitForStatus("Unable to access GPS", 5);
    }
}
