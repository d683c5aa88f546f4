/**
 * Polls the tracker settings every 200 ms, rebuilds the status text and pushes it to the screen
 * only when it differs from the last text pushed.
 */
public final class WatchdogThread extends Thread {
  private GPSTracker tracker = null;
  private TrackerSettings state = null;

  public WatchdogThread(GPSTracker tracker) {
    this.tracker = tracker;
    this.state = tracker.settings;
  }

  public final void run() {
    int tick = 0; // loop counter
    String lastStatus = "";
    try {
      while (true) {
        // Build status string
        String status = "";

        // Loop counter
        ++tick;

        // The flag is cleared before resumeRequest is called, so a runtime change made during the
        // call triggers another resume.
        if (state.runtimeChanged) {
          state.runtimeChanged = false;
          tracker.resumeRequest();
        }

        // The top line
        if (state.deviceKey < 0) {
          // No device key yet: explain how to get one
          status = "Welcome! " +
                                  "InstaMapper is a free service that allows you to track your phone online in real time. To " +
                                  "create a free account and obtain a device key, please visit \n\n" +
                                  state.serverUrl + "\n\n" +
                                  (state.ready ?
                                          "Then proceed to Settings." :
                                          "Then press the Menu key and proceed to Settings."
                                          );
        } else if (state.lastFix == null) {
          if (state.gpsAvailable) {
            // A start time of 0 means no search has begun, so the screen stays blank.
            if (state.trackingStartTime == 0) {
              // No search started yet, don't show anything
              status = "";
            } else {
              // Search for a GPS fix
              String powerModeString = (state.tracking ?
                                      "Locating " + "...".substring(0, (tick / 5) % 4) :
                                      "Sleeping ..."
                                      ) ;

              long timeSinceStart = System.currentTimeMillis() - state.trackingStartTime;
              if (state.trackingStartTime == 0) timeSinceStart = 0;
              status = powerModeString + "\nTime: " + PayloadEncoder.formatDuration(timeSinceStart);
              // If it's been a while, print a message
              if (timeSinceStart > 60*1000 && state.trackingStartTime > 0) {
                // Added once the search has run over 60 s, which is 300 ticks at 200 ms each.
                status += ( "\n\nThis is taking longer than expected. Make sure you are " +
                                   "outside and have a clear view of the sky."
                                   );
              }
            }
          } else {
                // GPS could not be accessed
                status = "Unable to access GPS";
          }
        } else {
          // We should have a fix, but...
          LocationFix currentFix = state.lastFix;

          // Are we sleeping?
          String powerModeString;
          if (!state.tracking) {
            powerModeString = "Sleeping ...";
          } else if (state.acquiring) {
            // The tick advances every 200 ms, so the dot count changes once per second and cycles
            // 0 to 3; tick 12 gives 12/5=2, so "..".
            powerModeString = "Locating " + "...".substring(0, (tick / 5) % 4);
          } else {
            long timeSinceFix = System.currentTimeMillis() - currentFix.getTimestamp();
            // A fix under 5 s old counts as live; the dots follow fixCount, so they advance with
            // each new fix rather than with time.
            if (timeSinceFix < 5000) {
              powerModeString = "Tracking " + "...".substring(0, state.fixCount % 4);
            } else {
              // Fix is getting old: show its age
              powerModeString = (state.ready ? "Last pos: " : "Last position: ") +
                      PayloadEncoder.formatDuration(timeSinceFix) + " ago";
            }
          }

          status = powerModeString + "\n"; // line 2

          // Line 3: if we're in legacy mode, display the runtime
          if (state.legacyMode) {
            status += "Fixes: " + state.fixCount + "\n";
            status += "Runtime: " + state.readRuntime() + "\n";
          }
          // Line 4: upload status
          String uploadText = state.uploadMessage;
          long messageExpiry = state.uploadMessageExpiry;
          long timeOfLastUpload = state.lastSentTime;

          // Until it expires, the upload message replaces the sent time.
          if (uploadText != "" && messageExpiry >= System.currentTimeMillis()) {
            // Show the upload message until its time has passed
            status += uploadText;
          } else if (timeOfLastUpload == 0) {
            // We haven't sent anything yet
            status += "Data not yet sent";
          } else if (state.ready &&
              state.pendingTag != "" && (tick % 100) < 70) {
            // We have a message to show
            status += state.pendingTag;
          } else {
            // When ready, this alternates with pendingTag: ticks 0 to 69 of every 100 show the tag
            // and 70 to 99 show this, so 14 s of every 20 s.
            status += (state.ready ? "Sent: " : "Last sent: ") +
                    PayloadEncoder.formatDuration(System.currentTimeMillis() - timeOfLastUpload)
                    + " ago";
          }
          status += "\n";
          // Line 6+
          if (currentFix != null) {

            double lat = currentFix.getLatitude();
            double lng = currentFix.getLongitude();
            // Speed is in metres per second, and each conversion truncates; 10 m/s shows as 36
            // km/h, 19 kts or 22 mph.
            float speed = currentFix.getSpeed();
            float course = currentFix.getCourse();

            String latString = Double.toString(lat);
            // Cuts after at most six decimals without rounding, so 45.1234567 becomes 45.123456.
            latString = latString.substring(0, Math.min(latString.indexOf(".") + 7, latString.length()));

            // Line 6: Latitude, Longitude
            status += ("[ " +
                    // Latitude
                    latString +
                    " ]\n" +
                    "[ " +

                    // Longitude
                    Double.toString(lng).substring(0,
                            Math.min(Double.toString(lng).indexOf(".") + 7,
                                    Double.toString(lng).length()
                            )
                    )
                    +
                    " ]\n");

            // Line 7: Speed, course, altitude
            status += (
                    // Speed
                    (state.units == 1 ?
                      ((int)(speed * 3.6) + " km/h") :
                        (state.units == 2 ?
                          ((int)(speed * 1.944) + " kts") :
                          // else unit==0 or undefined, default to mph
                          ((int)(speed * 2.237) + " mph")
                          )
                        ) +
                    // course
                    " @ " + ((int)course + "\u00B0") + // degrees
                    "\n" +

                    // Altitude
                    "Altitude: "
                    + PayloadEncoder.formatDistance(Math.abs(currentFix.getAltitude()), state.units) + "\n"
                    );

            // Accuracy of fix
            int numSatellites = currentFix.getSatelliteCount();
            String accuracyStr = PayloadEncoder.formatDistance(currentFix.getHorizontalAccuracy(), state.units);
            // A count of -1 means it is unknown, so only the accuracy is shown.
            if (numSatellites > 0) {
              status += (numSatellites + " sats, +/- " + accuracyStr);
            } else {
              status += ("Accuracy: " + accuracyStr);
            }
          }

        }

        // Append the pending message when not shown above
        if (state.pendingTag != "" && !state.ready) {
          // When not ready, the tag is not rotated into line 4, so it is appended at the bottom on
          // every pass.
          status += "\n\n" + state.pendingTag;
        }

        // Update screen only when the text changed
        if (!status.equals(lastStatus)) {
          lastStatus = status;
          tracker.setStatus(status);
        }

        // Refresh interval
        sleep(200);

      }

    } catch (Exception e) {
      // Any exception, including an interrupt during sleep, leaves the loop for good.
      tracker.setStatus("Display error");
    }

  }
}
