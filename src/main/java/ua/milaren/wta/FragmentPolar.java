package ua.milaren.wta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Polar page: the direction profile of the track.
 */
public class FragmentPolar extends Fragment {
    /**
     * Static, so outputTrackData and share_images reach the plot without a fragment reference.
     */
    static PlotPolar plotPolar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        plotPolar = (PlotPolar) inflater.inflate(R.layout.page_polar, null);
        return plotPolar;
    }
}
