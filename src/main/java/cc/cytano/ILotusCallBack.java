/*
 * Callback contract with seven methods: a debug hook taking a level and message, a device hook,
 * and a read/write hook keyed by a handle. It also has TCP connect, send, receive and close hooks,
 * where send and receive return ints.
 */
package cc.cytano;

public interface ILotusCallBack {
    boolean callBackDebugProcessInterface(long level, String message);

    boolean callBackExtendIdDeviceProcessInterface(Object device, byte[] data);

    boolean callBackReadWriteProcessInterface(long handle, boolean isRead, byte[] data);

    void onIdTcpCloseCallBackInterface();

    boolean onIdTcpConnectCallBackInterface(String host, long port);

    int onIdTcpRecvDataCallBackInterface(byte[] buffer);

    int onIdTcpSendDataCallBackInterface(byte[] buffer);
}
