/*
 * Drives one USB reader picked by fixed vendor and product IDs, moving 64-byte bulk packets
 * between it and the shared CytaNoDriver core. initDevice picks the nDeviceIndex-th matching
 * reader, registers a hot-plug receiver and opens the reader. The core then calls
 * callBackReadWriteProcessInterface for each transfer, and that method reopens the connection if
 * it has been closed. The receiver, initDevice, disconnectDevice and unInitDevice all work on the
 * one m_lstUsbDevice list, and transfers use only its entry at index 0. A write may replace its
 * first byte and save the old value in m_bytDataLength, which changes later writes until a read
 * clears it.
 */
package cc.cytano.devicedriver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Driver for one USB reader matched by m_nVID/m_nPID. The constructor makes it the shared
 * CytaNoDriver callback, so the most recently constructed instance receives every read/write
 * callback.
 */
public class UsbDriver extends CytaNoDriver implements ILotusCallBack {
    /**
     * Hot-plug listener registered by registerUsbReceiver; it changes the driver's own device
     * list, so attach and detach keep that list in step with the hardware.
     */
    private class USBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until initDevice has supplied a callback, because every
            // branch reports through it.
            if (m_UsbCallBack == null)
                return;

            UsbDevice objDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // 获得VID PID 判断是不是目标设备
            if (m_nVID != objDevice.getVendorId()
                    || m_nPID != objDevice.getProductId())
                return;
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                    // ACTION_USB_DEVICE_ATTACHED(USB hot plug-in)
                    m_UsbCallBack.onUsbAttached(objDevice);
                    // An attached reader is opened and added only when the list is empty, so a
                    // second matching reader is reported through onUsbAttached but never used. If
                    // opening fails, for example because USB permission has not yet been granted,
                    // the reader is not added and nothing retries it until the next attach or
                    // initDevice.
                    if (m_lstUsbDevice.size() == 0) {
                        UsbDeviceStruct objUsbDevice = new UsbDeviceStruct();
                        objUsbDevice.objDevice = objDevice;
                        if (!openUsbDevice(m_Context, objUsbDevice))
                            AddLog("ACTION_USB_DEVICE_ATTACHED " + objDevice.getDeviceName() + " openUsbDevice false");
                        else m_lstUsbDevice.add(objUsbDevice);
                    }
                    AddLog("ACTION_USB_DEVICE_ATTACHED" + objDevice.getDeviceName());
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:

                    // ACTION_USB_DEVICE_DETACHED(USB hot pull out)
                    m_UsbCallBack.onUsbDetached(objDevice);
                    AddLog("ACTION_USB_DEVICE_DETACHED" + objDevice.getDeviceName());
                    // Entries are matched by device name. The break right after remove is
                    // required, because going on with a for-each loop after removing from an
                    // ArrayList would throw ConcurrentModificationException.
                    for (UsbDeviceStruct objUsbDevice : m_lstUsbDevice) {
                        if (objUsbDevice.objDevice.getDeviceName().equals(
                                objDevice.getDeviceName())) {
                            closeUsbDevice(m_Context, objUsbDevice);
                            m_lstUsbDevice.remove(objUsbDevice);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    public UsbDriver() {
        super();
        CytaNoDriver.m_lotusCallBack = this;
    }

    // 获取USB设备集合
    @Override
    public List<UsbDeviceStruct> getUsbDeviceList() {
        return m_lstUsbDevice;
    }

    @Override
    public ArrayList<CharSequence> getSerialPortDeviceList() { return null; }

    @Override
    public void connectDevice(Activity activity) {

    }

    /**
     * Closes connections and stops hot-plug updates but keeps the entries in m_lstUsbDevice, so a
     * later transfer finds objConnection null and reopens the reader through openUsbDevice.
     */
    @Override
    public void disconnectDevice(Activity activity, boolean isClearAll) {
        // 取消并释放注册的BroadcastReceiver
        if (m_Context != null) {
            unregisterUsbReceiver(m_Context);
        }

        // 关闭USB设备连接并释放内存
        for (UsbDeviceStruct objUsbDevice : m_lstUsbDevice) {
            if (objUsbDevice.objDevice != null) {
                closeUsbDevice(m_Context, objUsbDevice);
            }
        }
    }

    @Override
    public void freeActivity() {

    }

    @Override
    public void resetApduIndex() {
        m_nCommandInex = 0;
    }

    /**
     * Opens the first interface with exclusive access and stores the connection and both
     * endpoints; returns false at the first step that fails. Permission is requested
     * asynchronously, so for a reader not yet approved, hasPermission is still false just after
     * the request; nothing is opened and false is returned. A later call made after the user
     * grants access succeeds.
     */
    private boolean openUsbDevice(Context objContect,
                                  UsbDeviceStruct objUsbDevice) {
        if (objUsbDevice == null)
            return false;
        if (objUsbDevice.objDevice == null)
            return false;

        // 获得USBManager对象
        UsbManager objUsbManager = (UsbManager) objContect
                .getSystemService(Context.USB_SERVICE);
        if (objUsbManager == null)
            return false;

        // 获得接口对象
        if (objUsbDevice.objDevice.getInterfaceCount() == 0)
            return false;
        UsbInterface objUsbInterface = null;
        try {
            objUsbInterface = objUsbDevice.objDevice.getInterface(0);
        } catch (Exception objExcept) {
            AddLog(objExcept.getMessage());
            return false;
        }
        if (objUsbInterface == null)
            return false;

        // 申请USB权限
        PendingIntent objUsbPermissionIntent;
        // From Android 12 (API 31) a PendingIntent must state its mutability, hence FLAG_MUTABLE
        // there; older versions use FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            objUsbPermissionIntent = PendingIntent.getBroadcast(objContect, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        } else {
            objUsbPermissionIntent = PendingIntent.getBroadcast(objContect, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
        }
        if (!objUsbManager.hasPermission(objUsbDevice.objDevice)) {
            objUsbManager.requestPermission(objUsbDevice.objDevice, objUsbPermissionIntent);
        }

        // 打开USB设备
        UsbDeviceConnection objUsbDeviceConnection = null;
        if (objUsbManager.hasPermission(objUsbDevice.objDevice))
            objUsbDeviceConnection = objUsbManager
                    .openDevice(objUsbDevice.objDevice);
        if (objUsbDeviceConnection == null)
            return false;

        // 声明独占访问权限
        if (objUsbDeviceConnection.claimInterface(objUsbInterface, true)) {
            objUsbDevice.objConnection = objUsbDeviceConnection;
        } else {
            objUsbDeviceConnection.close();
            return false;
        }
        if (objUsbDevice.objConnection == null)
            return false;

        // find the endpoint of the input/output stream
        if (objUsbInterface.getEndpoint(1) != null) {
            objUsbDevice.objOutEndpoint = objUsbInterface.getEndpoint(1);
        }
        if (objUsbInterface.getEndpoint(0) != null) {
            objUsbDevice.objInEndpoint = objUsbInterface.getEndpoint(0);
        }
        return true;
    }

    /**
     * objDevice is left set, so the same entry can be reopened later; callers decide whether to
     * drop it from the list.
     */
    private void closeUsbDevice(Context objContect,
                                UsbDeviceStruct objUsbDevice) {
        if (objUsbDevice.objConnection != null) {
            objUsbDevice.objConnection.close(); // 关闭这个设备
            objUsbDevice.objConnection = null; // 释放结构体中的connect对象
            objUsbDevice.objOutEndpoint = null;
            objUsbDevice.objInEndpoint = null;
        }
    }

    private void registerUsbReceiver(Context objContext) {
        if (objContext == null)
            return;
        // A receiver left from an earlier initDevice stays the one registered.
        if (m_UsbReceiver != null)
            return;
        IntentFilter objUsbFilter = new IntentFilter();
        objUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        objUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_UsbReceiver = new USBReceiver();
        objContext.registerReceiver(m_UsbReceiver, objUsbFilter);
    }

    /**
     * Clearing m_UsbReceiver lets the next initDevice register a fresh receiver.
     */
    public void unregisterUsbReceiver(Context objContext) {
        if (objContext == null)
            return;
        if (m_UsbReceiver != null)
            objContext.unregisterReceiver(m_UsbReceiver);
        m_UsbReceiver = null;
    }

    /**
     * Rebuilds m_lstUsbDevice on each call, holding at most the chosen reader, then opens it.
     * nDeviceIndex counts only matching readers, in the map's iteration order: with two matching
     * readers and one other device, index 1 picks the second matching reader met, and index 2
     * finds none and returns false. Exceptions from the cast or the USB calls are logged and
     * returned as false.
     */
    @Override
    public boolean initDevice(Object objContect, int nDeviceIndex, IUsbCallBack objCallBack) {
        try {
            this.m_Context = (Context) objContect;
            this.m_UsbCallBack = objCallBack;
            // The list holds only the chosen reader, at position 0.
            this.m_nUsbDeviceIndex = 0;
            this.m_lstUsbDevice = new ArrayList<UsbDeviceStruct>();

            if (objContect == null) {
                AddLog("Param objContect is null!");
                return false;
            }

            // The receiver is registered before the lookup, so it stays registered when no reader
            // is found; a later attach broadcast can then open the reader into the empty list.
            registerUsbReceiver((Context) objContect);
            UsbManager objUsbManager = (UsbManager) ((Context) objContect).getSystemService(Context.USB_SERVICE);
            if (objUsbManager == null) {
                AddLog("m_UsbManager is null!");
                return false;
            }

            HashMap<String, UsbDevice> lstDevices = objUsbManager.getDeviceList();
            if (!lstDevices.isEmpty()) {
                int nIndex = 0;
                for (UsbDevice objDevice : lstDevices.values()) {
                    if (m_nVID == objDevice.getVendorId() && m_nPID == objDevice.getProductId()) {
                        if (nIndex == nDeviceIndex) {
                            UsbDeviceStruct objUsbDevice = new UsbDeviceStruct();
                            objUsbDevice.objDevice = objDevice;
                            m_lstUsbDevice.add(objUsbDevice);
                            AddLog("find device " + objDevice.getDeviceName());
                            break;
                        }
                        nIndex++;
                    }
                }
            }

            if (m_lstUsbDevice.size() == 0)
                return false;
            if (m_lstUsbDevice.size() <= this.m_nUsbDeviceIndex)
                return false;
            if (m_lstUsbDevice.size() == 0)
                return false;
            return openUsbDevice((Context) objContect, m_lstUsbDevice.get(this.m_nUsbDeviceIndex));
        } catch (Exception objEx) {
            AddLog(objEx.getMessage());
            return false;
        }
    }

    /**
     * Closes and removes each entry that has a device, then drops the list; until initDevice runs
     * again, transfers return false at the null-list check.
     */
    @Override
    public boolean unInitDevice(Object objContect) {
        if (objContect == null)
            return false;

        unregisterUsbReceiver((Context) objContect);
        if (m_lstUsbDevice == null)
            return true;
        Iterator<UsbDeviceStruct> objIterator = m_lstUsbDevice.iterator();
        while (objIterator.hasNext()) {
            UsbDeviceStruct objUsbDevice = objIterator.next();
            if (objUsbDevice.objDevice != null) {
                closeUsbDevice((Context) objContect, objUsbDevice);
                objIterator.remove();
            }
        }
        m_lstUsbDevice = null;
        return true;
    }

    /**
     * Moves one 64-byte packet for the core on the entry at m_nUsbDeviceIndex, opening the reader
     * first if its connection is closed. abytData needs at least 65 bytes, because a read shifts
     * the packet one place right to put its length in front. Returns true only when exactly 64
     * bytes moved.
     */
    @Override
    public boolean callBackReadWriteProcessInterface(long nTICount, boolean isRead, byte[] abytData) {
        int nResult = -1;
        int nLength = abytData.length;

        if (this.m_lstUsbDevice == null)
            return false;
        if (m_UsbCallBack == null)
            return false;
        if (this.m_lstUsbDevice.size() <= this.m_nUsbDeviceIndex)
            return false;

        // Send Process
        UsbDeviceStruct objUsbDevice = this.m_lstUsbDevice
                .get(this.m_nUsbDeviceIndex);
        if (objUsbDevice == null)
            return false;

        if (objUsbDevice.objConnection == null) {
            if (!openUsbDevice(m_Context, objUsbDevice))
                return false;
        }
        if (objUsbDevice.objConnection == null)
            return false;
        if (objUsbDevice.objOutEndpoint == null)
            return false;
        if (objUsbDevice.objInEndpoint == null)
            return false;
        if (nLength < 65)
            return false;

        if (true == isRead) {
            // Each read clears the value saved by earlier writes, so the write-side XOR applies
            // only until the next read.
            m_bytDataLength = 0x00;

            abytData[0] = (byte) 0x00;
            int nReadTimeOut = 0;
            // Each pass waits up to 2000 ms for one packet. A packet whose first byte is 0 is
            // dropped and read again; the counter is raised before the test, so the 2001st such
            // packet ends the loop with a timeout error.
            for (;;) {
                // Read Data
                nResult = objUsbDevice.objConnection.bulkTransfer(
                        objUsbDevice.objInEndpoint, abytData, 64,
                        2000);

                // A failed or empty transfer is reported, then falls through to the length checks
                // below, which return false because nResult is not 64.
                if (nResult <= 0) {
                    AddLog("m_InEndpoint bulkTransfer FALSE! nResult:"
                            + nResult);
                    m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer FALSE! nResult:"
                            + nResult);
                } else if (abytData[0] != (byte) 0x00) {
                    // 去掉USB报文的标志 添加明文发送的数据的长度信息
                    System.arraycopy(abytData, 0, abytData, 1, nResult);
                    // The overlapping arraycopy above moves the nResult bytes to index 1; for a
                    // full packet abytData[1..64] holds the data and abytData[0] becomes (byte)
                    // 64.
                    abytData[0] = (byte) nResult;
                } else {
                    // 首字节为0时重新读取, 超过次数后报告超时
                    if (++nReadTimeOut <= 2000)
                        continue;
                    m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer Time Out!");
                    return false;
                }
                if (nResult < 64) {
                    AddLog("m_InEndpoint bulkTransfer Read:" + nResult);
                }
                // A short packet with a nonzero first byte has already been shifted and prefixed,
                // but it is still refused here.
                if (nResult != 64)
                    return false;
                break;
            }
        } else {
            //异常状态Byte处理
            if (abytData[0] > 64 && abytData[0] != (byte) 0xFF) {
                m_bytDataLength = abytData[0];
                abytData[0] = (byte) 0xFF;
            }

            if (abytData[0] < 0 && abytData[0] != (byte) 0xFF) {
                m_bytDataLength = abytData[0];
                abytData[0] = (byte) 0xFF;
            }

            // On a later write whose first byte is 1..63, the byte at that index is XORed with
            // 0xFF and then with the saved value. Example: saved 0x50, abytData[0] = 3,
            // abytData[3] = 0x10 gives 0x10 ^ 0xFF = 0xEF, then 0xEF ^ 0x50 = 0xBF. The write that
            // saved the value skips this, since its first byte is now 0xFF.
            if ((abytData[0] > 0) && (abytData[0] < 64)
                    && m_bytDataLength != (byte) 0x00) {
                abytData[abytData[0]] = (byte) (abytData[abytData[0]] ^ 0xFF);
                abytData[abytData[0]] = (byte) (abytData[abytData[0]] ^ m_bytDataLength);
            }

            // Send data
            nResult = objUsbDevice.objConnection.bulkTransfer(
                    objUsbDevice.objOutEndpoint, abytData, 64,
                    3000);
            // Only the first 64 bytes are sent, with a 3000 ms timeout; any other count is
            // reported as a write failure.
            if (nResult != 64) {
                AddLog("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                m_UsbCallBack.onUsbError("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * false tells the core that no callback is set to receive the debug text.
     */
    @Override
    public boolean callBackDebugProcessInterface(long nTICount, String strInfo) {
        if (m_UsbCallBack == null)
            return false;
        m_UsbCallBack.onDebugInfo(nTICount, strInfo);
        return true;
    }

    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object objSender, byte[] abytData) {
        AddLog("USB DRIVER callBackExtendIdDeviceProcessInterface");
        return false;
    }

    // 重载接口
    @Override
    public boolean initDevice(Object objContect, IBleCallBack objCallBack) {
        // Transports other than USB are not served here: this and the following initDevice
        // overloads and the TCP callbacks return false, 0 or nothing.
        return false;
    }

    @Override
    public boolean initDevice(Object objContext, IRs232CallBack objCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object objContext, INfcCallBack objCallBack) { return false; }

    @Override
    public boolean onIdTcpConnectCallBackInterface(String ipAddress, long port) {
        return false;
    }
    @Override
    public int onIdTcpSendDataCallBackInterface(byte[] data) {
        return 0;
    }
    @Override
    public int onIdTcpRecvDataCallBackInterface(byte[] data) {
        return 0;
    }
    @Override
    public void onIdTcpCloseCallBackInterface() {
    }
    @Override
    public boolean initDevice(Object objContext, ITcpIpCallBack objCallBack) {
        return false;
    }

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Matching in initDevice and in the attach and detach broadcasts compares against these two
     * fixed IDs.
     */
    private final int m_nVID = 1306;
    private final int m_nPID = 20763;
    /**
     * null means no receiver is registered; registerUsbReceiver and unregisterUsbReceiver both
     * rely on this.
     */
    private USBReceiver m_UsbReceiver;
    private int m_nUsbDeviceIndex = 0;
    /**
     * Out-of-range first byte saved by a write and used to change later writes; 0 means nothing is
     * pending.
     */
    private byte m_bytDataLength = 0x00;
    private int m_nCommandInex = 0x00;
    private Context m_Context = null;
    private IUsbCallBack m_UsbCallBack = null;
    /**
     * Shared with the hot-plug receiver; null before initDevice and after unInitDevice, and
     * otherwise holding at most one entry.
     */
    List<UsbDeviceStruct> m_lstUsbDevice = null;
    private String m_strDeviceNode;
}
