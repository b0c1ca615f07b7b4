/*
 * Lets the user pick a port by going from a country spinner to a state list to a port list, or by
 * listing the ports near the last network location. One ListView serves both levels. showList
 * swaps its adapter and records in items and showingPorts what a tap means: a tap on a state
 * reloads the list with that state's ports, and a tap on a port returns it and closes. PortManager
 * supplies each list as two parallel arrays of string ids and names.
 */
package jp.gr.java_conf.hanitaro.tide.map;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

import jp.gr.java_conf.hanitaro.tide.PreferenceKey;
import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;

/**
 * Port picker: a country, then one of its states, then one of that state's ports; or, with
 * Nearby, the ports nearest the device's last known location. The chosen port goes back as int
 * extra "portId".
 */
public class SelectPortActivity extends AppCompatActivity {
    /**
     * Request code for the location permission dialog, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;

    private final PortManager portManager = PortManager.getInstance();
    private ListView portListView;
    /** The list's rows: [0] ids, [1] names. **/
    private String[][] items;
    /** Whether the list shows ports (else states). **/
    private boolean showingPorts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_port);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // countries[0] holds the ids as strings and countries[1] the names shown; the same
        // position indexes both.
        final String[][] countries = portManager.getKuniList();
        Spinner countrySpinner = findViewById(R.id.countrySpinner);
        countrySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, countries[1]));
        // Restores the last chosen country; the spinner reports its selection to the listener once
        // it is laid out, which is how the list first gets its states.
        countrySpinner.setSelection(pref.getInt(PreferenceKey.SELECT_COUNTRY_INDEX, 0));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored, not the id, so it points at the same country only while
                // getKuniList keeps its order.
                pref.edit().putInt(PreferenceKey.SELECT_COUNTRY_INDEX, position).apply();
                showList(portManager.getKenList(Integer.parseInt(countries[0][position])), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        portListView = findViewById(R.id.portListView);
        portListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items holds whatever showList set last, so this is a state's id or a port's id,
                // as showingPorts says.
                int itemId = Integer.parseInt(items[0][position]);
                if (showingPorts) {
                    Intent intent = new Intent();
                    intent.putExtra("portId", itemId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showList(portManager.getPortList(itemId), true);
                }
            }
        });

        Button nearbyButton = findViewById(R.id.nearbyButton);
        nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coarse location is enough for the network provider that showNearPorts reads.
                // Without it the system dialog asks first, and its answer arrives in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(SelectPortActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    showNearPorts();
                } else {
                    ActivityCompat.requestPermissions(SelectPortActivity.this,
                            new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal, or an empty result when the request is interrupted, does nothing; the user
        // can press Nearby again.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNearPorts();
        }
    }

    private void showNearPorts() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // With no known location the list is left as it was.
        if (location == null) {
            return;
        }
        String[][] near = portManager.getNearPortList(location.getLatitude(), location.getLongitude());
        // The list has a fixed size; the slots past the last port are null.
        int count = 0;
        // E.g. with ids {"12", "7", null, null} count ends at 2 and both arrays are cut to two
        // rows, so the adapter gets no null names.
        while (count < near[0].length && near[0][count] != null) {
            count++;
        }
        showList(new String[][] {Arrays.copyOf(near[0], count), Arrays.copyOf(near[1], count)}, true);
    }

    private void showList(String[][] items, boolean ports) {
        this.items = items;
        showingPorts = ports;
        // items[1] must be as long as items[0], since a tap position indexes both.
        portListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items[1]));
    }
}
