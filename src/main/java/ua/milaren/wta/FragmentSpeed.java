/*
 * Shows the speed page: inflates its layout, fills the report text from the activity's prepared
 * speed text and exposes the speed distribution plot through public fields.
 */
package ua.milaren.wta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentSpeed extends Fragment {
    static final String TAG = "WTA";
    public View view;
    public TextView speedText;
    public PlotSpeedDistr plotSpeedDistr;
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		view=inflater.inflate(R.layout.page_speed, null);
		speedText=(TextView)view.findViewById(R.id.speedReport);
        // The host must be a MainActivity; the text is set once here.
        speedText.setText(((MainActivity)getActivity()).reportSpeedText);
        plotSpeedDistr=(PlotSpeedDistr)view.findViewById(R.id.plot);
        return view;
	}
}
