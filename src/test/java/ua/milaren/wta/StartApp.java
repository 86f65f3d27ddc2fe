/*
 * Runs MainActivity once under Robolectric as a launch would, either from the launcher or opening
 * the file named by the track system property, and prints what each part of the UI then holds:
 * page titles, report rows, the speed text, the file chooser if it is shown, and the map's markers
 * and polylines. The geocoder is started before the activity so address look-ups have a server,
 * and TestSupport.start waits for the load to finish before anything is printed.
 */
package ua.milaren.wta;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/**
 * The README's start: plays Android's part for one run. It starts MainActivity with a launcher
 * intent, or with ACTION_VIEW of the file named by -Dtrack, lets the load finish and prints what
 * the screen then shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startGeocoder();
        // An empty or absent property means a plain launcher start.
        String track = System.getProperty("track", "");
        Intent intent = track.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : TestSupport.view(new File(track).getAbsoluteFile());
        MainActivity app = TestSupport.start(intent).get();

        System.out.println("== Pages");
        for (int i = 0; i < app.pager.getAdapter().getCount(); i++)
            System.out.println("  " + app.pager.getAdapter().getPageTitle(i));
        System.out.println("== Report");
        ListAdapter report = app.fragmentMain.generalReportList.getAdapter();
        // The report list may have no adapter, so a null one ends the loop at once.
        for (int i = 0; report != null && i < report.getCount(); i++)
            System.out.println("  " + report.getItem(i).toString().trim().replace("\n", "\n  "));
        System.out.println("== Speed\n  " + app.fragmentSpeed.speedText.getText().toString().trim().replace("\n", "\n  "));
        if (FragmentFileDialog.view.isShown()) {
            System.out.println("== File chooser: " + ((TextView) FragmentFileDialog.view.findViewById(R.id.curPos)).getText());
            ListAdapter files = ((ListView) FragmentFileDialog.view.findViewById(R.id.lvFiles)).getAdapter();
            for (int i = 0; i < files.getCount(); i++) {
                Map<?, ?> f = (Map<?, ?>) files.getItem(i);
                // An entry with no fileSize prints its name alone.
                System.out.println("  " + f.get("visibleFileName") + (f.get("fileSize") == null ? "" : "  " + f.get("fileSize") + "  " + f.get("fileDate")));
            }
        }
        System.out.println("== Map");
        for (Marker m : FragmentMap.map.getMarkers())
            System.out.println("  marker " + m.getPosition() + " " + m.getTitle() + " / " + m.getSnippet()
                    + (m.isVisible() ? "" : " (hidden)"));
        for (PolylineOptions p : FragmentMap.map.getPolylines())
            System.out.println("  polyline of " + p.getPoints().size() + " points, colour #"
                    + Integer.toHexString(p.getColor()) + ", width " + p.getWidth());
    }
}
