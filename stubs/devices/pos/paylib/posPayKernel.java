// Stand-in for the Ciontek PayLib kernel (pos.paylib, a vendor jar with no public coordinates). On a Ciontek
// terminal initPaySDK binds com.ciontek.hardware's HardwareService and fills the three service handles; that
// service is not on this host, so no connection is made and the handles stay null.
package pos.paylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.ciontek.hardware.aidl.pinpad.IInputPinCallback;

public class posPayKernel {
    private static final posPayKernel INSTANCE = new posPayKernel();

    /** The built-in printer (see me.jalvavia.util.printer.CiontekPrinter); 0 = OK, else an error code. */
    public PrinterOpt mPrintOpt;
    public PinpadOpt mPinpadOpt;
    public EmvOpt mEmvOpt;

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public interface PrinterOpt {
        int printerInit() throws RemoteException;

        int getPrinterStatus() throws RemoteException;

        int setGrayLevel(int level) throws RemoteException;

        int printText(String text, int fontSize, boolean bold) throws RemoteException;

        int printBitmap(Bitmap bitmap) throws RemoteException;

        int feedPaper(int dots) throws RemoteException;
    }

    public interface PinpadOpt {
        int SetCustomLayout(int[] keyLocations) throws RemoteException;

        int GetPinKey(byte[] numbers) throws RemoteException;

        void ServiceSetInputPinCallback(int timeoutSec, IInputPinCallback callback) throws RemoteException;

        int ServiceGetPinBlock(int keySystem, int pinPadType, int keyIndex, byte[] pan, byte[] pinLimit,
                byte[] outPinBlock, int mode, int maxLen, int timeoutSec) throws RemoteException;

        int ServiceGetDukptPinBlock(int keySystem, int pinPadType, int keyIndex, byte[] info, byte[] outPinBlock,
                byte[] outKsn, int mode, int maxLen, int timeoutSec) throws RemoteException;

        int ServicesCallContactEmvPinblock(int pinPadType, int minLen, int maxLen) throws RemoteException;
    }

    public interface EmvOpt {
        void importPinInputStatus(int pinType, int status) throws RemoteException;
    }

    public static posPayKernel getInstance() {
        return INSTANCE;
    }

    /** No Ciontek hardware service to bind here: the callback is never called. */
    public void initPaySDK(Context context, ConnectCallback callback) {
    }

    public void destroyPaySDK() {
        mPrintOpt = null;
        mPinpadOpt = null;
        mEmvOpt = null;
    }
}
