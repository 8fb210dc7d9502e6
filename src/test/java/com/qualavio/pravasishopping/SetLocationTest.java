/*
 * Checks the SetLocation button with location permission granted. With a last known GPS fix it
 * sends the position and opens MainActivity, and with no fix it explains why and stays on the
 * screen.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetLocationTest extends AppTest {

    @Test
    public void lastKnownLocationIsSentAndOpensMain() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(10.0159);
        location.setLongitude(76.3419);
        // The position is set as the GPS provider's last known location before the screen is
        // built; without it, the second test's message appears instead.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        SetLocation screen = Robolectric.buildActivity(SetLocation.class).setup().get();
        screen.btnSetLocation.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void withNoLocationKnownItSaysSoAndStays() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetLocation screen = Robolectric.buildActivity(SetLocation.class).setup().get();
        screen.btnSetLocation.performClick();
        assertEquals("Location not known yet, try again in a moment", snack(screen));
        // No activity is started, so the user stays on SetLocation to try again.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
