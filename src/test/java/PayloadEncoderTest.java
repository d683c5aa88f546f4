import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PayloadEncoderTest
{
    @Test
    public void durationsAndLengthsShowTheirUnits()
    {
        assertEquals("59 sec", PayloadEncoder.formatDuration(59999));
        assertEquals("1 min", PayloadEncoder.formatDuration(60000));
        assertEquals("59 min", PayloadEncoder.formatDuration(3599999));
        assertEquals("23 hr", PayloadEncoder.formatDuration(24 * 3600000L - 1));
        assertEquals("1 days", PayloadEncoder.formatDuration(24 * 3600000L));
        assertEquals("120 m", PayloadEncoder.formatDistance(120.5f, 1));
        assertEquals("393 ft", PayloadEncoder.formatDistance(120f, 0));
        assertEquals("393 ft", PayloadEncoder.formatDistance(120f, 2));
    }
}
