package ua.milaren.wta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Base of the app's tests: a folder for track files, the stand-in geocoder and a fresh app state. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUpApp() throws Exception {
        TestSupport.startGeocoder();
        TestSupport.resetApp();
    }
}
