import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationTracker extends Thread implements LocationListener
{
    private TrackerSettings settings;
    private long lastFixTime = 0;
    private LocationProvider provider = null;
    
    
    public LocationTracker(TrackerSettings settings)
    {
        // Save settings
        this.settings = settings;
    }
    
    
    public final void run()
    {
        while (true)
        {
            try
            {
                // Wait for next tick
                Thread.sleep(200);
                if (settings.deviceKey < 0)
                {
                    continue;
                }
            }
            catch (InterruptedException ex)
            {
                break;
            }
            
            if (settings.trackingStartTime == 0)
            {
                // Tracking not started
                this.startTracking();
            }
            else if (settings.tracking && settings.providerUnavailable)
            {
                // GPS provider unavailable
                this.restartTracking();
            }
            else if (settings.sendInterval <= 120)
            {
                // GPS is turned on continuously for refresh rates of up to 2 minutes
                if (!settings.tracking)
                {
                    // Tracking not started
                    this.startTracking();
                }
                else
                {
                    // Save last fix
                    LocationFix lastFix = settings.lastFix;
                    
                    // Check last request time
                    long lastRequestTime = settings.lastRequestTime;
                    if (System.currentTimeMillis() - lastRequestTime > 30 * 1000 && (lastFix == null || System.currentTimeMillis() - lastFix.getTimestamp() > 20 * 1000))
                    {
                        // No fix received
                        this.restartTracking();
                    }
                }
            }
            else
            {
                // GPS is turned on only periodically for refresh rates above 2 minutes
                long timeSinceLastFix = System.currentTimeMillis() - lastFixTime;
                if (!settings.tracking)
                {
                    // Tracking not started
                    if (timeSinceLastFix >= (settings.sendInterval - 20) * 1000)
                    {
                        this.startTracking();
                    }
                }
                else if (settings.tracking)
                {
                    // Check for successful fix
                    LocationFix previousFix = settings.previousFix;
                    if (previousFix != null && System.currentTimeMillis() - previousFix.getTimestamp() < (settings.sendInterval - 40) * 1000)
                    {
                        // Successful fix
                        lastFixTime = previousFix.getTimestamp();
                        this.stopTracking();
                    }
                    else if (System.currentTimeMillis() - settings.trackingStartTime > 60 * 1000)
                    {
                        // Fix timeout
                        this.stopTracking();
                        lastFixTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }
    
    
    private void startTracking()
    {
        // Request a location fix
        settings.providerUnavailable = false;
        settings.lastRequestTime = System.currentTimeMillis();
        if (this.requestLocation())
        {
            // Update tracking state
            settings.trackingStartTime = System.currentTimeMillis();
            settings.tracking = true;
            settings.acquiring = true;
        }
    }
    
    
    private void stopTracking()
    {
        // Stop GPS
        this.releaseProvider();
        
        // Update tracking state
        settings.tracking = false;
        settings.acquiring = false;
    }
    
    
    private void restartTracking()
    {
        // Release current location provider
        settings.providerUnavailable = false;
        settings.lastRequestTime = System.currentTimeMillis();
        this.releaseProvider();
                
        // Request a new location fix
        this.requestLocation();
    }
    
    
    private boolean requestLocation()
    {
        // Create location provider
        Criteria locationCriteria = new Criteria();
        if (settings.lowPowerMode)
        {
            locationCriteria.setCostAllowed(false);
            locationCriteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_MEDIUM);
        }
        try
        {
            this.provider = LocationProvider.getInstance(locationCriteria);
            this.provider.setLocationListener(this, 1, 1, -1);
        }
        catch (Exception ex)
        {
            // Location fix attempt failed
            settings.gpsAvailable = false;
            return false;
        }
        return true;
    }
    
    
    private void releaseProvider()
    {
        // Release provider
        if (this.provider != null)
        {
            this.provider.reset();
            this.provider.setLocationListener(null, 0, 0, 0);
            this.provider = null;
        }
    }

    
    public final void locationUpdated(LocationProvider provider, Location location)
    {
        if (location != null && location.isValid() && (settings.lastFix == null || settings.lastFix.getTimestamp() != location.getTimestamp()))
        {
            // Set last fix
            settings.lastFix = new LocationFix(location);
            
            // Update tracking state
            settings.maxSpeed = Math.max(settings.maxSpeed, location.getSpeed());
            settings.acquiring = false;
            ++settings.fixCount;
        }
    }
    

    public final void providerStateChanged(LocationProvider provider, int newState)
    {
        // GPS availability state changed
        if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE)
        {
            // Temporarily unavailable
            settings.providerUnavailable = true;
        }
        else if (newState == LocationProvider.OUT_OF_SERVICE)
        {
            // Permanently unavailable
            settings.gpsAvailable = false;
        }
    }
    
}
