package com.daldevan.winmultitouch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Robolectric's device shadow, with a socket of its own for each RFCOMM service that the app opens. */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    /** Each opened socket, with its service UUID: { UUID, BluetoothSocket }. */
    public static final BlockingQueue<Object[]> opened = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        opened.add(new Object[] { uuid, socket });
        return socket;
    }
}
