// Stand-in for the NYX/Incar printer service interface (AIDL of com.incar.printerservice, not published):
// the calls the app makes on the bound service. No such service is installed on this host.
package net.nyx.printerservice.print;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
    int getPrinterModel(String[] out) throws RemoteException;

    String getServiceVersion() throws RemoteException;

    int getPrinterStatus() throws RemoteException;

    int printBitmap(Bitmap bitmap, int align, int renderMode) throws RemoteException;

    int printText(String text, PrintTextFormat format) throws RemoteException;

    int paperOut(int dots) throws RemoteException;

    int printEscposData(byte[] data) throws RemoteException;

    int printEndAutoOut() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IPrinterService {
        private static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";

        /** The service behind a binder: only a same-process one can be had here (there is no remote proxy). */
        public static IPrinterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPrinterService ? (IPrinterService) local : null;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
