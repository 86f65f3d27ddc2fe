/*
 * Shows a file browser over device storage: the subfolders and recognised track files of one
 * folder, with the path in a horizontally scrolling header. onCreateView opens the folder saved in
 * preferences, or external storage, and reloadDir rebuilds and sorts the list each time the folder
 * changes. A click goes up, descends, or saves the folder and hands the chosen file to
 * MainActivity.readTrackFile. The current path lives only in the header text, read by
 * getCurrentPath and written by setCurrentPath. The whole view is hidden by Back, by losing focus,
 * after a file is chosen, and at start when the activity arrives with a non-MAIN action.
 */
package ua.milaren.wta;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentFileDialog extends Fragment {

    final static String TAG = "WTA";
    final String curDirKey = "lastOpenDir";
    /**
     * Row kinds stored under ATTRIBUTE_DIR as boxed Integers; the click handler tells folders from
     * files by comparing with DIR through equals.
     */
    final int FILE = 0;
    final int DIR = 1;
    final String ATTRIBUTE_DIR = "DIR";
    final String ATTRIBUTE_IMG = "imgID";
    final String ATTRIBUTE_FullNAME = "fullFileName";
    final String ATTRIBUTE_VisibleNAME = "visibleFileName";
    final String ATTRIBUTE_SIZE = "fileSize";
    final String ATTRIBUTE_DATE = "fileDate";
    /**
     * Static, so every instance of this fragment shares the last inflated view; the listeners and
     * lifecycle methods all act on it.
     */
    protected static View view;
    /**
     * Scratch map reused by reloadDir to build each row and by the click handler for the clicked
     * row; nothing relies on it between calls.
     */
    HashMap<String, Object> entry;
    TextView curPathTextView;
    HorizontalScrollView hsv;
    Runnable scroll = new Runnable(){
        public void run(){
            // Scrolls the header to its right end so the deepest folder stays visible; e.g. text
            // 900 px wide in a 400 px view scrolls to x = 501.
            hsv.smoothScrollTo(curPathTextView.getWidth() - hsv.getWidth() + 1, 0);
        }
    };
    public SimpleDateFormat fileDTformat = new SimpleDateFormat("yyy-MM-dd HH:mm", Locale.getDefault());
    MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On Android, element 2 of the current stack is the calling method, so the log shows which
        // lifecycle callback ran.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onCreate(savedInstanceState);
    }

    public String getCurrentPath(){
        return curPathTextView.getText().toString();
    }

    public void setCurrentPath(String newPath){
        curPathTextView.setText(newPath);
        // The scroll is posted to the header's message queue rather than run here, so it happens
        // later on the UI thread; the extra thread does nothing but the post.
        Thread t = new Thread(new Runnable() {
            public void run(){
                hsv.post(scroll);
            }
        });
        t.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        view = inflater.inflate(R.layout.file_dialog_fragment, null);

        listView = (ListView) view.findViewById(R.id.lvFiles);
        listView.setOnItemClickListener(onItemClickListener());

        hsv = (HorizontalScrollView) view.findViewById(R.id.hsv);
        curPathTextView = (TextView) view.findViewById(R.id.curPos);
        curPathTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Tapping the path header goes up one folder, the same as the ".." row.
                reloadDir("..");
            }
        });


        SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The folder saved on the last file choice wins; otherwise external storage is used, or
        // "/sdcard" when that path text is empty.
        String firstDir = Environment.getExternalStorageDirectory().toString();
        if (firstDir.equals("")) firstDir = "/sdcard";
        setCurrentPath(sPref.getString(curDirKey, firstDir));

        // reloadDir sets the same path again before listing it.
        reloadDir(getCurrentPath());

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Back is consumed to hide the browser rather than leave the activity; any other
                // key passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK )
                {
                    view.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        } );

        view.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    view.setVisibility(View.INVISIBLE);
                }
            }
        } );

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        Intent i = mainActivity.getIntent();
        // When the activity was opened with an action other than MAIN, a file is being opened
        // directly, so the list starts hidden; an explicit intent may carry no action.
        if ((i != null) && (i.getAction() != null) && (!i.getAction().equals(Intent.ACTION_MAIN))) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only VISIBLE and INVISIBLE are restored; a saved GONE, set after a file is chosen,
        // leaves the view as it is, as does a missing bundle or view.
        if (savedInstanceState != null && view!=null) {
            int visibility = savedInstanceState.getInt("FragmentVisibility", View.VISIBLE);

            if (visibility == View.VISIBLE)
                view.setVisibility(View.VISIBLE);
            else if (visibility == View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("FragmentVisibility", view.getVisibility());
    }

    ListView listView;
    /**
     * exp is the largest power of the unit not above bytes and picks the prefix letter; e.g.
     * 1,500,000 bytes with si gives exp 2, "M" and "1.5 MB", while 2048 without si gives exp 1,
     * "Ki" and "2.0 KiB". Below one unit the count is printed as is, e.g. "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private void reloadDir(String newPath) {
        // ".." is resolved against the current path; at the root getParentFile gives null, so the
        // path stays "/".
        if (newPath.equals("..")) {
            File newParent = new File(getCurrentPath()).getParentFile();
            if (newParent != null) newPath = newParent.toString();
            else newPath = "/";
        }
        setCurrentPath(newPath);

        ArrayList<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();

        // from and to pair up by position: icon, name, size and date; folder rows carry no size or
        // date.
        String[] from = new String[]{ATTRIBUTE_IMG, ATTRIBUTE_VisibleNAME,ATTRIBUTE_SIZE, ATTRIBUTE_DATE};
        int[] to = new int[]{R.id.img, R.id.fileName, R.id.fileSize, R.id.fileDateTime};

        // The ".." row is offered everywhere except the root.
        if (!getCurrentPath().equals("/")) {
            entry = new HashMap<String, Object>();
            entry.put(ATTRIBUTE_DIR, DIR);
            entry.put(ATTRIBUTE_IMG, R.drawable.f_folder_back);
            entry.put(ATTRIBUTE_FullNAME, "..");
            entry.put(ATTRIBUTE_VisibleNAME, "..");
            dirList.add(entry);
        }

        File dir = new File(getCurrentPath());
        // listFiles returns null when the path is not a directory or cannot be read; the list then
        // holds at most the ".." row.
        File[] dirs = dir.listFiles();
        if (dirs != null) {
            for (File f : dirs) {
                // Folders whose names start with "." are left out.
                if (f.isDirectory() && !(f.getName().startsWith("."))) {
                    entry = new HashMap<>();
                    entry.put(ATTRIBUTE_DIR, DIR);
                    entry.put(ATTRIBUTE_IMG, R.drawable.f_folder);
                    entry.put(ATTRIBUTE_FullNAME, f.getName());
                    entry.put(ATTRIBUTE_VisibleNAME, f.getName());
                    dirList.add(entry);
                }
            }
        }

        FilenameFilter knownTrackFormats = new FilenameFilter() {
            @Override
            public boolean accept(File f, String filename)
            {
                return MainActivity.checkFileExtention(filename);
            }
        };


        File[] files = dir.listFiles(knownTrackFormats);
        if (files != null) {
            for (File f : files) {
                entry = new HashMap<>();
                entry.put(ATTRIBUTE_DIR, FILE);
                entry.put(ATTRIBUTE_FullNAME, f.getName());
                entry.put(ATTRIBUTE_VisibleNAME, f.getName());
                // Sizes use 1000-based units.
                entry.put(ATTRIBUTE_SIZE, humanReadableByteCount(f.length(), true));
                entry.put(ATTRIBUTE_DATE, fileDTformat.format(new Date(f.lastModified())));
                dirList.add(entry);
            }
        }

        Collections.sort(dirList, new Comparator<Map<String, Object>>() {
            // A name counts as dated when it has at least six digits anywhere or is exactly four
            // digits, e.g. "track123456.gpx" or "1234".
            boolean containDate(String s){
                int c=0;
                for( int p=0; p<s.length(); p++){
                    if (s.substring(p, p+1).matches("[0-9]")) c++;
                }
                return (c >= 6) || s.matches("[0-9]{4}");
            }

            // Gathers all digits, in order, ahead of the other characters so dated names compare
            // by their digits first; e.g. "ab12c3" becomes "123abc".
            String moveDigitFirst(String s){
                String s1="";
                String s2="";
                for( int p=0; p<s.length(); p++){
                    String c = s.substring(p, p+1);
                    if (c.matches("[0-9]")) s1 += c; else s2+=c;
                }
                return (s1+s2);
            }

            int compareStrWithDates(String f1, String f2){
                return (moveDigitFirst(f1).compareToIgnoreCase(moveDigitFirst(f2)));
            }

            public int compare(Map<String, Object> f1, Map<String, Object> f2) {
                String f1Name = f1.get(ATTRIBUTE_FullNAME).toString();
                String f2Name = f2.get(ATTRIBUTE_FullNAME).toString();
                int r;
                // ".." always sorts first; dated names come next, newest first, then all others
                // alphabetically ignoring case.
                if (f1Name.equals("..")) r=-1;
                else if (f2Name.equals("..")) r=1;
                else if (containDate(f1Name) != containDate(f2Name)) r = containDate(f1Name) ? -1 : 1;
                else if (containDate(f1Name) && containDate(f2Name))
                    r = compareStrWithDates(f1Name, f2Name)* -1; //descending order for dates
                else r = f1Name.compareToIgnoreCase(f2Name);
                return r;
            }

        });

        // SimpleAdapter binds each row map into file_dialog_item through the from and to arrays.
        final SimpleAdapter adapter = new SimpleAdapter(view.getContext(), dirList, R.layout.file_dialog_item, from, to);
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener onItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {

                // The adapter's items are the row maps built in reloadDir.
                entry = (HashMap<String, Object>) a.getItemAtPosition(i);
                if (entry != null) {
                    String fileName = entry.get(ATTRIBUTE_FullNAME).toString();
                    if (fileName.equals("..")) {
                        reloadDir("..");
                    } else {
                        if (entry.get(ATTRIBUTE_DIR).equals(DIR)) {
                            // At the root no separator is added, so "/" and "sdcard" give
                            // "/sdcard" rather than "//sdcard".
                            reloadDir(getCurrentPath() + (getCurrentPath().equals("/") ? "" : "/") + fileName);
                        } else {
                            //choose file for open
                            SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            // Saving the folder before reading the file makes the next
                            // onCreateView open here.
                            ed.putString(curDirKey, getCurrentPath());
                            ed.apply();

                            // The browser is taken out of the layout before the track is read;
                            // readTrackFile gets the folder and name separately, with null as its
                            // first argument.
                            view.setVisibility(View.GONE);
                            mainActivity.readTrackFile(null, getCurrentPath(), fileName );
                        }
                    }
                }
            }
        };
    }
}
