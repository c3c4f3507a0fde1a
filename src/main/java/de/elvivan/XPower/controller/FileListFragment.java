/*
 * Lists the CSV files in the SRM/XPower folder under the shared Documents directory and lets the
 * user share a tapped file through a system chooser. onCreate builds the file list once into the
 * adapter, sorted by name in descending order, and onCreateView binds that adapter to the list
 * view. A tap wraps the file in a FileProvider content URI and starts a send intent. Back presses
 * are ignored while data is being recorded; otherwise they navigate to the start screen or the
 * main container, depending on the isRoot flag from newInstance.
 */
package de.elvivan.XPower.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.elvivan.XPower.FileListAdapter;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.io.File;

public class FileListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;

    private ArrayAdapter<File> mAdapter;

    private AbsListView mListView;

    private TextView textView;
    private ProgressBar scanProgressBar;
    static final String name = "FileList";
    /**
     * Set only through newInstance and not stored in the fragment arguments, so an instance built
     * with the no-argument constructor sees false.
     */
    private boolean isRoot;

    private MainModel mainModel;

    public static FileListFragment newInstance(boolean isRoot) {
        FileListFragment fragment = new FileListFragment();
        fragment.isRoot = isRoot;
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        // While recording, no navigation happens at all, so the user stays on this list.
        if (!mainModel.isRecordingData) {

            if (isRoot)
                Global.moveToFragment(name, "Start", new StartFragment(), false);
            else
                Global.moveToFragment(name, "Main", new PedalMainContainer(), true);
        }
        // Returns true in both branches, whether or not navigation took place.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainModel = MainModel.getInstance();

        Log.d("DEVICELIST", "DeviceList populated\n");

        mAdapter = new FileListAdapter(getActivity());
        Log.d("DEVICELIST", "Adapter created\n");

        // listFiles returns null when the folder does not exist or cannot be read, and it lists
        // only direct children, so files in subfolders are never shown.
        File[] csvFiles = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SRM/XPower").listFiles();
        if (csvFiles != null) {
            for (File file : csvFiles) {
                // Directories are skipped, and the extension test ignores case, so "ride.CSV" is
                // listed as well as "ride.csv".
                if (file.isFile() && getExtension(file.getName()).equalsIgnoreCase("csv")) {
                    mAdapter.add(file);
                }
            }
        }

        // Newest file names first
        mAdapter.sort((o1, o2) -> o2.getName().compareTo(o1.getName()));
    }

    /**
     * Takes the text after the last dot: "ride.v2.csv" gives "csv". A name with no dot gives -1
     * and returns "".
     */
    private String getExtension(String name) {
        String result = "";
        int sepPos = name.lastIndexOf(".");
        // A dot at index 0, as in ".csv", counts as no extension, so such names are not listed.
        if (sepPos > 0) {
            result = name.substring(sepPos + 1);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_deviceitem_list, container, false);

        // Set the adapter
        TextView listViewTitleTextView = rootView.findViewById(R.id.listViewTitleTextview);
        // The shared list layout gets this screen's title, and its progress bar is hidden because
        // nothing is loading here.
        listViewTitleTextView.setText(R.string.fileListTitle);
        mListView = rootView.findViewById(android.R.id.list);
        // The adapter is already filled because onCreate runs before onCreateView.
        mListView.setAdapter(mAdapter);
        scanProgressBar = rootView.findViewById(R.id.progressBar2);
        scanProgressBar.setVisibility(View.GONE);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mAdapter.getItem(position);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The file may have been deleted after the list was built; in that case the tap does
        // nothing.
        if (file.exists()) {
            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
            // names a configured provider whose paths include the file.
            Uri uri = FileProvider.getUriForFile(mainModel.mainActivity, "de.elvivan.fileprovider.XPower", file);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Torque Data: " + file.getName());
            intent.putExtra(Intent.EXTRA_TEXT, "Torque Data: " + file.getName());
            // The chooser uses the file name as its title and lets the user pick the receiving
            // app.
            startActivity(Intent.createChooser(intent, file.getName()));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }
}
