// Part of the stand-in for the card-reader SDK (NFC and USB readers, SAM decoding); CytaNoDriver describes it.
package cc.cytano.devicedriver;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import cc.cytano.CytaNoDriver;
import cc.cytano.ILotusCallBack;

/**
 * Stand-in for the card-reader SDK's NFC driver: the phone's own NFC as the reader. While the
 * phone's NFC is on, connectDevice puts the screen in reader mode for type-B cards; a tag found
 * there, and the card laid on the stand-in's reader (CytaNoDriver.placeCard), reach the screen
 * through INfcCallBack.onFindCard. It reads the card as CytaNoDriver does.
 */
public class NfcDriverEx extends CytaNoDriver implements ILotusCallBack, NfcAdapter.ReaderCallback {
    private INfcCallBack nfcCallBack = null;
    private Activity readerActivity = null;

    @Override
    public boolean initDevice(Object context, INfcCallBack callBack) {
        nfcCallBack = callBack;
        return true;
    }

    /**
     * Without NFC, or with it off, no card is found.
     */
    @Override
    public void connectDevice(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (null == adapter || !adapter.isEnabled()) {
            return;
        }
        adapter.enableReaderMode(activity, this,
                NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        readerActivity = activity;
        listenForCard(true);
    }

    @Override
    public boolean unInitDevice(Object context) {
        listenForCard(false);
        if (null != readerActivity) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(readerActivity);
            if (null != adapter) {
                adapter.disableReaderMode(readerActivity);
            }
            readerActivity = null;
        }
        nfcCallBack = null;
        return true;
    }

    @Override
    protected void onCardPlaced(byte[] pupi) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, CARD_APPLICATION_DATA);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, CARD_PROTOCOL_INFO);
        onTagDiscovered(Tag.createMockTag(pupi, new int[] {TagTechnology.NFC_B},
                new Bundle[] {extras}, 0));
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        NfcB nfcB = NfcB.get(tag);
        if (null == nfcB || null == nfcCallBack) {
            return;
        }
        AddLog("onTagDiscovered " + toHex(tag.getId()));
        nfcCallBack.onFindCard(nfcB, toHex(tag.getId()), toHex(nfcB.getApplicationData()));
    }

    @Override
    public boolean callBackDebugProcessInterface(long level, String message) {
        return null == nfcCallBack || nfcCallBack.onDebugInfo(level, message);
    }

    /**
     * The stand-in reads the card without exchanging commands with it, and talks to no server, so
     * none of the callbacks below is called.
     */
    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object device, byte[] data) {
        return false;
    }

    @Override
    public boolean callBackReadWriteProcessInterface(long handle, boolean isRead, byte[] data) {
        return false;
    }

    @Override
    public void onIdTcpCloseCallBackInterface() {
    }

    @Override
    public boolean onIdTcpConnectCallBackInterface(String host, long port) {
        return false;
    }

    @Override
    public int onIdTcpRecvDataCallBackInterface(byte[] buffer) {
        return -1;
    }

    @Override
    public int onIdTcpSendDataCallBackInterface(byte[] buffer) {
        return -1;
    }
}
