package ua.milaren.wta;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.util.TimeZone;

/** Base of the app's tests: a folder for track files, the stand-in geocoder and a fresh app state. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Before
    public void setUpApp() throws Exception {
        TestSupport.startGeocoder();
        TestSupport.resetApp();
    }
}
