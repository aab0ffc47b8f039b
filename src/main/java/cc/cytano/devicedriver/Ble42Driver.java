/*
 * Drives a card reader over Bluetooth Low Energy. It scans for a device whose name starts with a
 * configured prefix, connects GATT, asks for a larger MTU, discovers services and enables
 * notifications on one characteristic, and then exchanges frames through it. The constructor
 * stores this instance as CytaNoDriver's static m_lotusCallBack, and
 * callBackReadWriteProcessInterface is the entry for both directions: writes are gathered piece by
 * piece into a frame and handed to a thread that splits it into MTU-sized chunks, while reads poll
 * a volatile flag that the notification callback sets. Scan and GATT callbacks post messages to
 * m_Handler for the connect and notification steps. The expected order is initDevice, then
 * connectDevice (permission, GPS, scan), and later disconnectDevice.
 */
package cc.cytano.devicedriver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;
import cc.cytano.lotuscarddriver.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Ble42Driver extends CytaNoDriver implements ILotusCallBack {


    /**
     * Skips unnamed devices and names without the prefix, and lets the app veto a device through
     * onCheckBleDevice. Only the first accepted device while m_Device is null stops the scan, is
     * stored and triggers a connect; later matches are only logged.
     */
    private BluetoothAdapter.LeScanCallback m_LeScanCallback
            = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device.getName() == null)
            {
                return;
            }
            // Prefix match, e.g. the default "LotusSmart Reader" accepts a device named
            // "LotusSmart Reader 01".
            if (true == device.getName().startsWith(m_strBlueDeviceName))
            {
                // 由回调决定是否过滤该设备
                if(m_bleCallBack != null)
                {
                    if(false == m_bleCallBack.onCheckBleDevice(device))
                    {
                      // 界面要过滤
                        return;
                    }
                }

                AddLog(device.getName()+ "," + device.getAddress() + ",RSSI:" + String.valueOf(rssi));
                // m_Device stays set until a disconnect event or disconnectReader clears it, so
                // one scan picks at most one device.
                if (m_Device == null) {
                    m_nScanCount++;
                    m_BluetoothAdapter.stopLeScan(m_LeScanCallback);

                    m_Device = device;
                    if (null != m_bleCallBack) {
                        m_bleCallBack.onFindBleDevice(device);
                    }

                    // The connect runs from m_Handler, not inside the scan callback.
                    sendConnectMsg();
                }
                // 找到有适合设备就 停止扫描
            }

        }
    };
    /**
     * Last started send thread; the next complete frame joins it first, so chunks of two frames
     * never interleave.
     */
    private ThreadUnpackSend mUnpackThread;

    private enum GattConnectState {
                STATE_INITIAL,
                STATE_DISCONNECTED,
                STATE_CONNECTING,
                STATE_CONNECTED,
                STATE_CHARACTERISTIC_CONNECTED,
                STATE_CHARACTERISTIC_NOT_FOUND
    }


    private final static String LOG_TAG = "LOTUS_CARD_DRIVER";

    private final static int REQUEST_CODE_OPEN_GPS = 1;
    private final static int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Incremented once per read/write call that passes the guards and reported through
     * onBleCommandIndex; resetApduIndex sets it back to 0.
     */
    private int m_nCommandInex = 0;


    private GattConnectState m_ConnectionState;
    private BluetoothManager m_BluetoothManager;
    private BluetoothAdapter m_BluetoothAdapter;
    private BluetoothGatt m_BluetoothGatt = null;

    private BluetoothDevice m_Device;
    private BluetoothGattCharacteristic m_TestCharacter;


    /**
     * Carries both outgoing writes and incoming notifications; found by this UUID in
     * onServicesDiscovered.
     */
    private final static UUID TEST_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor written by enableNotification to switch notifications on or off on the device
     * side.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Message codes; m_Handler handles only MSG_BLE_CONNECT and MSG_BLE_ENABLE_NOTIFY.
     */
    private final static int MSG_ADD_LOG = 1;
    private final static int MSG_CONNECTION_STATE_UPDATE = 2;
    private final static int MSG_BLE_CONNECT = 3;
    private final static int MSG_BLE_ENABLE_NOTIFY = 4;


    /**
     * Set from disconnectDevice's bIsDelBD; when true, a disconnect event also turns the adapter
     * off after closing the GATT client.
     */
    private boolean m_bBluedeviceDisable = false;


    private int MAX_LOG_BUFFER = 2000;
    private Context m_Context = null;
    /**
     * Becomes true on a connected event and false on a disconnected one; reads, writes and the
     * sendData loops stop early when it is false.
     */
    private boolean m_isConnectDevice = false;
    /**
     * Last notification value, and a flag that marks it as not yet consumed by the read path; the
     * flag is static, so it is shared by every instance.
     */
    private byte []m_arrBluedata = null;
    private static volatile boolean m_bHaveBlueData = false;

    /**
     * Handshake with onCharacteristicWrite: sendData clears isWriteCharacteristicOk and waits for
     * the callback to set it, and writeCharacteristicError decides whether that chunk is written
     * again.
     */
    private volatile boolean isWriteCharacteristicOk = true;
    private volatile boolean writeCharacteristicError = false;
    // 期望的最大MTU字节数
    private static int MTU_SIZE_EXPECT = 300;
    /**
     * Bytes per write; starts at 20, the payload of the default 23-byte ATT MTU, and onMtuChanged
     * sets it to mtu - 3. It is static, so every instance shares it.
     */
    private static int MTU_PAYLOAD_SIZE_LIMIT = 20;
    /**
     * Assembly state for an outgoing frame: frame length is the first byte + 1, at most 256, which
     * is why m_arrSendData has 256 bytes.
     */
    private int m_nSendDataIndex = 0;
    private int m_nSendDataLength = 0;
    private byte[] m_arrSendData = new byte[256];

    private boolean isUnpackSending = false;

    /**
     * App callback; may be null, and every use checks for that.
     */
    IBleCallBack m_bleCallBack = null;
    private String m_strBlueDeviceName;
    private int m_nScanCount = 0;


    /**
     * Stores this instance in the static CytaNoDriver.m_lotusCallBack, so the driver created last
     * is the one held there, and sets the default name prefix.
     */
    public  Ble42Driver()
    {
        CytaNoDriver.m_lotusCallBack = this;
        m_strBlueDeviceName = "LotusSmart Reader";
    }


    /**
     * Takes effect on the next scan result, since onLeScan reads the field each time.
     */
    public void setBlueDeviceName(String strBlueDeviceName)
    {
        m_strBlueDeviceName = strBlueDeviceName;
    }


    /**
     * Writes one frame in chunks of at most MTU_PAYLOAD_SIZE_LIMIT bytes, in order, each through
     * sendData, which blocks until that chunk is written or the link drops. For example, 45 bytes
     * with a limit of 20 go out as 20, 20 and 5 bytes. Nothing is sent while the characteristic
     * has not been discovered.
     */
    public class ThreadUnpackSend extends Thread {
        byte[] sendData;
        ThreadUnpackSend(byte [] srcData)
        {
            sendData = srcData;
        }
        @Override
        public void run() {
            isUnpackSending = true;
            byte [] sendBuffer;
           if(m_TestCharacter != null)
            {

                int offset = 0;
                int length = sendData.length;
                int copySize = 0;
                int nIndex = 0;
                do
                {
                    // Last (or only) chunk: the bytes left fit in one write.
                    if (length <= MTU_PAYLOAD_SIZE_LIMIT)
                    {
                        sendBuffer = new byte[length];

                        // What to copy.
                        copySize = length;
                        // Source offset is chunk index times the limit, and the destination offset
                        // is always 0, e.g. the third chunk of limit 20 starts at byte 40.
                        System.arraycopy(sendData, nIndex * MTU_PAYLOAD_SIZE_LIMIT, sendBuffer, offset, copySize);
                        sendData(sendBuffer);
                        length = 0;

                    }
                    else
                    {
                        sendBuffer = new byte[MTU_PAYLOAD_SIZE_LIMIT];
                        // What to copy.
                        copySize = MTU_PAYLOAD_SIZE_LIMIT ;
                        System.arraycopy(sendData, nIndex * MTU_PAYLOAD_SIZE_LIMIT, sendBuffer, offset, copySize);
                        length -= copySize;
                        sendData(sendBuffer);
                    }
                    nIndex++;
                }
                while( length != 0);
                isUnpackSending = false;
            }
        }
    }


    /**
     * Runs the GATT connect and the notification setup on the Handler's own thread, after the scan
     * and GATT callbacks post the matching message.
     */
    final Handler m_Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_BLE_CONNECT:
                    AddLog("ConnectDevice");
                    connectBleDevice(m_Device);
                    break;
                case MSG_BLE_ENABLE_NOTIFY:
                {
                  if(m_TestCharacter !=null)
                  {
                      enableNotification(m_BluetoothGatt, m_TestCharacter, true);
                      AddLog("enableNotification");
                  }
                }
                break;

                default:
                    break;
            }
        }
    };


    /**
     * Shows a toast and returns false when the system reports no BLE feature.
     */
    private boolean EnsureBleExist(Context context)
    {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "本机不支持BLE", Toast.LENGTH_LONG ).show();
            return false;
        }
        return true;
    }


    private void sendConnectMsg()
    {
        Message message = new Message();
        message.what = MSG_BLE_CONNECT;
        m_Handler.sendMessage(message);
    }


    private void sendEnabelNotifyMsg()
    {
        Message message = new Message();
        message.what = MSG_BLE_ENABLE_NOTIFY;
        m_Handler.sendMessage(message);
    }


    /**
     * If the stored device already has a GATT connection, nothing is started; otherwise a new
     * connectGatt with autoConnect false replaces m_BluetoothGatt. It returns true for any
     * non-null device, and the real outcome arrives later in m_GattCallback.
     */
    private boolean connectBleDevice(final BluetoothDevice device)
    {
        final boolean result;

        if (device == null)
        {
            AddLog("ConnectDevice Param is null");
            return false;
        }

        if (m_Device != null
                && BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device, BluetoothProfile.GATT))
        {
            result = true;
        }
        else
        {

            // The connectGatt overload with a transport argument exists from API 23.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // 6.0以上的系统使用TRANSPORT_LE连接
                m_BluetoothGatt = device.connectGatt(m_Context, false, m_GattCallback,BluetoothDevice.TRANSPORT_LE);
            }
            else
            {
                m_BluetoothGatt= device.connectGatt(m_Context, false, m_GattCallback);
            }

            result = true;
        }
        return result;
    }


    /**
     * Drives the setup chain: connected, then MTU request (API 21+) or direct service discovery,
     * then onMtuChanged, then discovery, then onServicesDiscovered posting the notify step. Write
     * results and notifications also arrive here.
     */
    private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onConnectionStateChange(BluetoothGatt gatt, int oldState, int newState) {
            AddLog("onConnectionStateChange  old status is " + oldState + " the new staus is " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AddLog( "STATE_CONNECTED");
                // onConnectedBleDevice fires only when the driver was not already marked
                // connected.
                if(false == m_isConnectDevice) {
                    if (m_bleCallBack != null) {
                        m_bleCallBack.onConnectedBleDevice(m_Device);
                    }

                }


                AddLog( "SetConnectionState");
                setConnectionState(GattConnectState.STATE_CONNECTED);
                AddLog("读卡器连接成功");

                // requestMtu exists from API 21; on older systems the payload limit stays at 20.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AddLog( "Attempting to start service discovery:");
                    m_BluetoothGatt.discoverServices();
                }
                else
                {
                    AddLog( "ttempting to request mtu size, expect mtu size is:" );
                    m_BluetoothGatt.requestMtu(MTU_SIZE_EXPECT);
                }
                m_isConnectDevice = true;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // After close the GATT client cannot be reused, which is why connectBleDevice
                // always calls connectGatt again.
                setConnectionState(GattConnectState.STATE_DISCONNECTED);
                if(m_BluetoothGatt != null) {
                    m_BluetoothGatt.close();
                    m_isConnectDevice = false;
                    if(true == m_bBluedeviceDisable) {
                        m_BluetoothAdapter.disable();
                    }
                }
                if(m_bleCallBack != null)
                {
                    m_bleCallBack.onDisconnetcedBleDevice(m_Device);
                }
                // m_Device is cleared, so the next scan picks a device again.
                m_Device = null;
            }
        }


        // The status is not checked; the limit becomes mtu minus the 3-byte ATT header, e.g. a
        // granted 247 gives 244-byte chunks. Discovery starts only after this, so chunk size is
        // settled before any write.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            super.onMtuChanged(gatt, mtu, status);
            if(m_bleCallBack != null)
            {
                m_bleCallBack.onSetMtuSuccess(m_Device, mtu);
            }
            MTU_PAYLOAD_SIZE_LIMIT = mtu - 3;
            AddLog("MtuChanged:"+mtu);
            m_BluetoothGatt.discoverServices();
        }
        // Walks every characteristic of every service; each one with the wanted UUID becomes
        // m_TestCharacter and posts an enable-notify message. Nothing happens when the status is
        // not success.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            AddLog("onServicesDiscovered the new staus is " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                        }
                        if (characteristic.getUuid().equals(TEST_CHARACTERISTIC_UUID))
                        {
                            m_TestCharacter = characteristic;
                            sendEnabelNotifyMsg();
                        }
                    }
                }

                if (GattConnectState.STATE_CHARACTERISTIC_CONNECTED != m_ConnectionState) {
                    setConnectionState(GattConnectState.STATE_CHARACTERISTIC_NOT_FOUND);
                }

            }
        }


        // A failed status sets the error flag so sendData writes the same chunk again; either way
        // isWriteCharacteristicOk releases sendData's wait loop.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
        {
            if( TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            {
                if(status == BluetoothGatt.GATT_SUCCESS )
                {
                    writeCharacteristicError = false;
                }
                else
                {
                    writeCharacteristicError = true;
                }
                isWriteCharacteristicOk = true;
            }
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // Keeps the notification value, passes it to the app, then sets the flag the read path
        // polls. A second notification before the read path takes the first one replaces it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
        {
            if (TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            {
                m_arrBluedata = characteristic.getValue();

                if (null != m_bleCallBack) {
                    m_bleCallBack.onDataArrived(m_arrBluedata);
                }

                m_bHaveBlueData = true;
            }
        }

    };


    /**
     * Enable notification of specified characteristic on data change
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        // Enables delivery locally, then writes the descriptor so the device starts sending. The
        // success callback reports that writeDescriptor was accepted, not the device's answer,
        // since onDescriptorWrite does nothing.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (gatt.writeDescriptor(clientConfig)) {
            if(null != m_bleCallBack)
            {
                if(true == enable) {
                    m_bleCallBack.onEnableNotifySuccess(m_Device);
                }
                else
                {
                    m_bleCallBack.onDisableNotifySuccess(m_Device);
                }
            }
        }
    }


    private void setConnectionState(GattConnectState connectState) {

    }


    /**
     * 启动ble扫描
     * @param v 未使用
     */
    private void connectReader(View v)
    {
        AddLog("扫描读卡器");
        m_nScanCount = 0;
        m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
        boolean bScanSuccess  = m_BluetoothAdapter.startLeScan(m_LeScanCallback);
        if (false == bScanSuccess) {
            AddLog("启动扫描失败");
            return;
        }
        AddLog("启动扫描成功");
    }


    /**
     * For a connected device it turns notifications off, disconnects, waits 500 ms and refreshes
     * the GATT cache; closing then happens in the disconnected event. Afterward m_Device and
     * m_TestCharacter are null, so read and write calls return false until a new device is found.
     */
    private void disconnectReader()
    {
        // A scan still running is stopped, so it picks no device after the disconnect.
        if (m_BluetoothAdapter != null) {
            m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
        }
        if (m_Device != null)
        {
            if (BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device, BluetoothProfile.GATT))
            {
                if (m_BluetoothGatt != null) {

                    if (m_TestCharacter != null) {
                        enableNotification(m_BluetoothGatt, m_TestCharacter, false);
                    }

                    m_BluetoothGatt.disconnect();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    refreshDeviceCache(m_BluetoothGatt);
                }
            }
            else if (m_BluetoothGatt != null)
            {
                // A connection still pending is cancelled and its client closed.
                m_BluetoothGatt.disconnect();
                m_BluetoothGatt.close();
            }
            m_Device = null;
        }
        m_TestCharacter = null;
    }


    /**
     * 发送数据
     * @param sendBuffer 要发送的数据
     */
    private void sendData(byte[] sendBuffer)
    {
        writeCharacteristicError = true;

        long nBeginTime;
        while(true == writeCharacteristicError)
        {
            if(false == m_isConnectDevice)
            {
                break;
            }
            nBeginTime = System.currentTimeMillis();
            isWriteCharacteristicOk = false;
            m_TestCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            m_TestCharacter.setValue(sendBuffer);
            // A write the stack refuses (another operation pending) gets no callback, so the
            // same chunk is written again.
            if (!m_BluetoothGatt.writeCharacteristic(m_TestCharacter)) {
                continue;
            }


            // 等待写入完成
            while (false == isWriteCharacteristicOk) {

                if(false == m_isConnectDevice)
                {
                    break;
                }
                // Elapsed whole seconds since this attempt; the integer division makes the test
                // true from 11000 ms on.
                if (((System.currentTimeMillis() - nBeginTime)/ 1000) > 10) {

                    if (m_BluetoothAdapter.isEnabled())
                        m_BluetoothAdapter.disable();
                }
            }

        }
    }


    // 通过反射调用隐藏的refresh方法清除GATT缓存
    private synchronized void refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = BluetoothGatt.class.getMethod("refresh", new Class[0]);
            if (refreshMethod != null && gatt != null) {
                boolean success = ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
                Log.d(LOG_TAG , "refreshDeviceCache, is success:  " + success);
            }
        }
        catch (Exception e) {

            Log.d(LOG_TAG, "exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 回调接口的预留函数，暂时不用
     * @return false
     */
    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object objCommand, byte[] bufIn) {
        return false;
    }


        /**
         * 写入和读取合并的回调函数，业务层也不用关注，直接下层调用即可
         * @param dwWaitingTime
         * @param bIsReader
         * @param bufIn
         */
    @Override
    public  boolean callBackReadWriteProcessInterface(long dwWaitingTime, boolean bIsReader, byte[] bufIn) {


        byte[] buf = new byte[1024];
        int nCount, nExHeadLen;
        if(m_TestCharacter == null) return false;

        if(false == m_isConnectDevice) return false;

        m_nCommandInex++;

        if (null != m_bleCallBack)
        {
            m_bleCallBack.onBleCommandIndex(m_nCommandInex);
        }

        if (true == bIsReader)
        {
            // A read abandons any half-collected write frame.
            m_nSendDataIndex = 0;
            m_nSendDataLength = 0;
            int nTryCount = 0;
            // Waits for a notification with up to 400 sleeps of at least 1 ms each; with no data
            // by then the read fails.
            while (false == m_bHaveBlueData)
            {
                nTryCount++;
                try { Thread.sleep(1);
                } catch (InterruptedException e) {e.printStackTrace();}
                if(nTryCount > 400)
                {
                    return false;
                }
            }


            int nRealLen = 0;
            int nReadLen = 0;
            nCount = 0;
            do
            {
                byte[] arrBluedata = m_arrBluedata;
                if(arrBluedata != null && arrBluedata.length > 0)
                {
                    // Packet length is the first byte + 1, modulo 256: a first byte of 0x13 gives
                    // 20, and 0xFF gives 0, which is not counted.
                    nCount = (arrBluedata[0] + 1) & 0xff;
                }


                if(nCount > 0) {
                    nReadLen += nCount;
                    // With a leading zero the real length comes from the second byte, e.g. 00 05 …
                    // gives 1 - 1 + 6 = 6; the array must then hold at least 7 bytes, and the
                    // shift drops the zero byte so buf[0] becomes 05.
                    if(0 == arrBluedata[0])
                    {
                        // A leading zero byte is dropped; the length byte after it gives the
                        // packet's size.
                        nReadLen--;
                        if(arrBluedata.length > 1)
                        {
                            nReadLen += (arrBluedata[1] + 1) & 0xff;
                        }
                        if(nReadLen < 0 || nReadLen > arrBluedata.length - 1)
                        {
                            m_bHaveBlueData= false;
                            return false;
                        }
                        System.arraycopy(arrBluedata, 1, arrBluedata, 0, nReadLen);
                    }
                    buf = arrBluedata;
                }

                // Accepts when the counted length matches the header of buf. On success,
                // bufIn[1..] gets the packet and bufIn[0] gets 64 for packets of 64 bytes or less,
                // or length + 1 above that, e.g. 20 bytes give 64 and 100 give 101.
                if(nReadLen == ((buf[0] + 1) & 0xff))
                {
                    // 收到一个正确包
                    m_bHaveBlueData= false;
                    nRealLen = nReadLen;
                    // bufIn must have room for the size byte plus the packet.
                    if(nRealLen > buf.length || nRealLen > bufIn.length - 1)
                    {
                        return false;
                    }
                    System.arraycopy(buf, 0, bufIn, 1, nRealLen);
                    if(nReadLen > 64)
                    {
                        bufIn[0] = (byte)(nReadLen + 1);
                    }
                    else
                    {
                        bufIn[0] = 64;
                    }
                    return true;
                }

                nTryCount++;
                try { Thread.sleep(1);
                } catch (InterruptedException e) {e.printStackTrace();}
            }
            while (nTryCount<=1000);

            return false;
        }
        else// 写数据
        {
            // Index 0 means a new frame. The first piece supplies the header and up to 64 bytes;
            // later pieces skip their own first byte and add up to 63. For a header 0x95 (150
            // bytes), the pieces add 64, 63 and 23.
            if(m_nSendDataIndex == 0)
            {
                nExHeadLen = (bufIn[0] & 0xff) + 1;
                m_nSendDataLength = nExHeadLen;
                if((nExHeadLen - m_nSendDataIndex) > 64)
                {
                    nExHeadLen = 64;
                }
                else
                {
                    nExHeadLen = (nExHeadLen - m_nSendDataIndex);
                }
                System.arraycopy(bufIn, 0, m_arrSendData, 0, nExHeadLen);

                m_nSendDataIndex += nExHeadLen;
            }
            else
            {
                if((m_nSendDataLength - m_nSendDataIndex) > 63)
                {
                    nExHeadLen = 63;
                }
                else
                {
                    nExHeadLen = (m_nSendDataLength -m_nSendDataIndex);
                }

                System.arraycopy(bufIn, 1, m_arrSendData, m_nSendDataIndex, nExHeadLen);
                m_nSendDataIndex += nExHeadLen;
            }

            // The frame is complete only when the index reaches the length from the header;
            // partial pieces just return true and wait for the next call.
            if(m_nSendDataLength == m_nSendDataIndex )
            {
                if(m_nSendDataLength > 0) {
                    byte[] sendData = new byte[m_nSendDataLength];
                    System.arraycopy(m_arrSendData, 0, sendData, 0, m_nSendDataLength);

                    // Frames go out one at a time: a send thread still retrying finishes first.
                    if (mUnpackThread != null) {
                        try { mUnpackThread.join();
                        } catch (InterruptedException e) {e.printStackTrace();}
                    }
                    // Clearing the flag before sending means a notification received earlier is
                    // not taken as the reply to this frame.
                    m_bHaveBlueData= false;
                    ThreadUnpackSend thread = new ThreadUnpackSend(sendData);
                    mUnpackThread = thread;
                    // Returns as soon as the thread starts; the chunks are written in the
                    // background.
                    mUnpackThread.start();
                    m_nSendDataIndex = 0;
                    m_nSendDataLength =0;

                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Forwards the lower layer's debug text to the app; returns false only when there is no app
     * callback.
     */
    @Override
    public boolean callBackDebugProcessInterface(long dwLogLevel, String pstrDisplayMessage)
    {

        if(m_bleCallBack == null) return false;
        m_bleCallBack.onDebugInfo(dwLogLevel, pstrDisplayMessage);

        return true;
    }

    /**
     * IDTcp处理的函数
     * @param byData
     * @return
     */
    @Override
    public int onIdTcpSendDataCallBackInterface(byte[] byData) {
        return 0;
    }

    /**
     * IDTcp处理的函数
     * @param byData
     * @return
     */
    @Override
    public int onIdTcpRecvDataCallBackInterface(byte[] byData) {
        return 0;
    }

    /**
     * IDTcp处理的函数
     */
    @Override
    public void onIdTcpCloseCallBackInterface() {

    }


    /**
     * IDTcp处理的函数
     * @param ipAddress
     * @return
     */
    @Override
    public boolean onIdTcpConnectCallBackInterface(String ipAddress, long dwPort) {
        return false;
    }


    /**
     * 获取USB设备列表，本驱动不支持
     *
     * @return
     */
    @Override
    public List<UsbDeviceStruct> getUsbDeviceList() {
        return null;
    }

    /**
     * 获取串口设备的信息，Serial Port设备的方式
     *
     * @return
     */
    @Override
    public ArrayList<CharSequence> getSerialPortDeviceList() {
        return null;
    }




    @Override
    public void freeActivity() {
    }

    @Override
    public boolean unInitDevice(Object object) {
        return false;
    }

    /**
     * enable() only starts turning the adapter on and returns at once; if it is not on by the
     * second check, no scan starts and the caller must call again.
     */
    @Override
    public void connectDevice(Activity context) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if(false == defaultAdapter.isEnabled())
        {
            defaultAdapter.enable();
        }

        if(false == defaultAdapter.isEnabled())
        {
            return;
        }

        //蓝牙扫描需要动态定位权限
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> needRequestPermissonList = new ArrayList<>();
        for (int i = 0, size = permissions.length; i < size; i++) {
            String permission = permissions[i];
            // Permissions that are already granted go straight on to the GPS check and scan.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                // Check failure.
                needRequestPermissonList.add(permission);

            } else {

                // Run check next permission.
                onPermissionGranted(permissions[i], context);
            }
        }
        if (needRequestPermissonList.isEmpty() == false) {
            ActivityCompat.requestPermissions(context, needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]), REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void disconnectDevice(Activity context,boolean bIsDelBD) {
        // Must be set before disconnectReader, because the disconnected event reads it to decide
        // whether to turn the adapter off.
        m_bBluedeviceDisable = bIsDelBD;
        disconnectReader();

    }


    @Override
    public boolean initDevice(Object objContext, int nPort, IUsbCallBack iCallBack) {
        return false;
    }

    /**
     * Stores the callback and context and gets the adapter. A null adapter only shows a dialog and
     * setup carries on; false is returned only when BLE is missing. It must run before
     * connectDevice, which relies on m_BluetoothAdapter and m_Context.
     */
    @Override
    public boolean initDevice(Object objContext, IBleCallBack iCallBack) {
        Context context;
        context = (Context)objContext;
        requestPhoneInfo(context);

        m_bleCallBack = iCallBack;
        m_Context = context;

        m_BluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_BluetoothAdapter = m_BluetoothManager.getAdapter();
        if(m_BluetoothAdapter == null)
        {
            new android.app.AlertDialog.Builder(context).setMessage("设备不支持蓝牙").create().show();
        }
        boolean result= EnsureBleExist(context);
        if(result ==false)
        {
            return false;
        }


        AddLog("initDevice ok");
        return true;
    }

    @Override
    public boolean initDevice(Object objContext, INfcCallBack iCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object objContext, IRs232CallBack iCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object objContext, ITcpIpCallBack iCallBack) {

        return false;
    }

    @Override
    public void resetApduIndex()
    {
        // Restarts the counter reported through onBleCommandIndex.
        m_nCommandInex = 0;
    }


    /**
     * 已获得权限：定位权限需检查GPS是否开启，开启后开始扫描
     */
    private void onPermissionGranted(String permission,Activity context) {
        final AppCompatActivity appActivty = (AppCompatActivity) context;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen(context)) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            appActivty.startActivityForResult(
                                                    intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    connectReader(null);
                }
                return;
        }
    }

    /**
     * 判断gps是否可用
     *
     * @param context 上下文
     * @return true 表示开启
     */
    private boolean checkGPSIsOpen(Activity context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }



}
