// Stand-in for the Sunmi printer service interface (AIDL, no registry serves the library): the calls the app
// makes on a connected service. Nothing implements it here, since no Sunmi service ever connects.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface SunmiPrinterService {
    void printerInit(InnerResultCallback callback) throws RemoteException;

    void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, InnerResultCallback callback)
            throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback)
            throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width, int textPosition,
            InnerResultCallback callback) throws RemoteException;

    void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    void cutPaper(InnerResultCallback callback) throws RemoteException;

    void openDrawer(InnerResultCallback callback) throws RemoteException;

    boolean getDrawerStatus() throws RemoteException;

    int updatePrinterState() throws RemoteException;

    String getPrinterModal() throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    String getPrinterVersion() throws RemoteException;

    int getPrinterPaper() throws RemoteException;
}
