package com.galronor.tracking.heart_rate_monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galronor.tracking.R;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lists them. The tapped device's address is saved as hrm_address in
 * the PebbleBikePrefs preferences, where the tracker reads it at the start of a run.
 */
public class HeartRateMonitor extends AppCompatActivity {
    private BluetoothAdapter mBluetoothAdapter;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mDeviceNames;

    // Scan results may arrive on another thread, so the list is updated on the UI thread.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device is reported on each advertisement; it is listed once.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        String name = device.getName();
                        mDeviceNames.add((name != null ? name : "") + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heart_rate_monitor);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.hrm_devices);
        list.setAdapter(mDeviceNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences settings = getSharedPreferences("PebbleBikePrefs", MODE_PRIVATE);
                settings.edit().putString("hrm_address", mDevices.get(position).getAddress()).apply();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With Bluetooth off, the user is asked to turn it on; nothing is found until then.
        if (!mBluetoothAdapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
}
