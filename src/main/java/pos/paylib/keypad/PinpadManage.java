/*
 * Drives an on-screen PIN entry keypad for a payment service. Each public entry point first calls
 * initView, which inflates the keypad layout and starts a fresh worker HandlerThread, then posts a
 * request number to WorkHandler. The worker shows the keypad dialog on the main thread, registers
 * mIInputPinCallback with the pinpad service and starts a PIN-block or EMV PIN request. Tapping a
 * keypad button sends the buttons' screen rectangles to the service and relabels the digit keys.
 * Service key events reach mHandler to update the masked text, and confirm, cancel or timeout
 * report a status to the EMV kernel and dismiss the shared dialog.
 */
package pos.paylib.keypad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ciontek.hardware.aidl.pinpad.IInputPinCallback;
import com.pos.paylib.R;

import pos.paylib.Util;
import pos.paylib.data.keySystem;
import pos.paylib.posPayKernel;

public class PinpadManage {
    /**
     * Key codes matched in onKeyPress; cancel and timeout take the same path, closing the keypad
     * and reporting status 1 through onCanncel.
     */
    public static final byte KEYCODE_CANCEL = 0x0e;
    public static final byte KEYCODE_TIMEOUT = (byte) 0xfb;
    private static final String TAG = "PinpadCustomLayoutActivity";
    /**
     * Message codes for mHandler; INFO_UPDATE and SELECT_APP are accepted but change nothing
     * there.
     */
    private static final int MESSAGE_INFO_UPDATE = 3;
    private static final byte KEYCODE_CLEAR = (byte) 0xfe;
    private static final byte KEYCODE_CONFIRM = 0x0d;
    private static final byte KEYCODE_DIGIT = 0x00;
    private static final int MESSAGE_CLOSE_KEYPAD = 2;
    private static final int MESSAGE_PIN_INPUT_CLEAR = 4;
    private static final int MESSAGE_PIN_INPUT_DIGIT = 5;
    private static final int MESSAGE_SELECT_APP = 6;
    private static final int MESSAGE_SHOW_KEYPAD = 1;
    private static int disableTab = 0;
    private static int TransType;
    /**
     * Static, so it holds the dialog most recently shown by any instance, and the key callbacks
     * dismiss that one.
     */
    private static Dialog dAlertDialog = null;
    private TextView mTextPin;
    private View mPinContainer;
    private Context mContext;
    /**
     * Chooses the first argument of importPinInputStatus: 0 for online, 1 for offline; any other
     * value, including this initial -1, makes onCanncel, onError and onConfirm report nothing.
     */
    private int pinType = -1;
    /**
     * Set by initView, then overwritten in WorkHandler with the mode passed to the service calls
     * (0, or 10 for the pinpad test).
     */
    private int pinPadType;
    private View mKeyboard;
    private View rootLayout;
    private Button mKeyboard_1;
    private Button mKeyboard_2;
    private Button mKeyboard_3;
    private Button mKeyboard_4;
    private Button mKeyboard_5;
    private Button mKeyboard_6;
    private Button mKeyboard_7;
    private Button mKeyboard_8;
    private Button mKeyboard_9;
    private Button mKeyboard_0;

    private Button mKeyboard_cancel;
    private Button mKeyboard_clear;
    private Button mKeyboard_confirm;

    /**
     * Worker thread and its handler are replaced on every initView call, so a request message can
     * only be sent after initView has run.
     */
    private WorkHandler mWorkHandler;
    private HandlerThread mWorkThread;
    private boolean initFlag = false;
    private String cardNo;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs
     * PinpadManage; since its cases edit views, that thread has to be the UI thread. Service
     * callbacks post here instead of touching views directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INFO_UPDATE:
                    break;
                case MESSAGE_CLOSE_KEYPAD:
                    mTextPin.setText("");
                    mPinContainer.setVisibility(View.INVISIBLE);
                    break;
                case MESSAGE_PIN_INPUT_CLEAR:
                    String str = mTextPin.getText().toString();
                    int slength = str.length();
                    // Removes one mask character, e.g. "***" becomes "**"; one or zero characters
                    // leave an empty field.
                    if (slength <= 1) {
                        mTextPin.setText("");
                    } else {
                        str = str.substring(0, slength - 1);
                        mTextPin.setText(str);
                    }
                    break;
                case MESSAGE_PIN_INPUT_DIGIT:
                    // Every digit arrives as key code 0x00, so the field gains one asterisk per
                    // press without knowing which digit was entered.
                    mTextPin.setText(mTextPin.getText().toString() + "*");
                    break;
                case MESSAGE_SHOW_KEYPAD:
                    mPinContainer.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_SELECT_APP:
                    break;
            }
        }
    };
    /**
     * Invoked by the pinpad service rather than on the UI thread, which is why all view changes go
     * through mHandler.
     */
    private IInputPinCallback mIInputPinCallback = new IInputPinCallback.Stub() {
        @Override
        public void onInputResult(int retval, byte[] pinBlock)
                throws RemoteException {
            Log.e(TAG, "onInputResult result " + retval + " PinBlock length " +
                    ((pinBlock == null) ? 0 : pinBlock.length));
            // Hides and empties the keypad but leaves the dialog open; the dialog is dismissed
            // only on the cancel, timeout and confirm key paths.
            mHandler.sendEmptyMessage(MESSAGE_CLOSE_KEYPAD);
        }

        @Override
        public void onKeyPress(byte keyCode) throws RemoteException {
            Log.e(TAG, "onKeyPress");
            switch (keyCode) {
                case KEYCODE_CANCEL:
                    Log.d(TAG, "Cancel");
                    mHandler.sendEmptyMessage(MESSAGE_CLOSE_KEYPAD);
                    // The same status 1 is reported for a user cancel and for a timeout.
                    onCanncel();
                    dAlertDialog.dismiss();
                    break;
                case KEYCODE_TIMEOUT:
                    Log.d(TAG, "timeout");
                    mHandler.sendEmptyMessage(MESSAGE_CLOSE_KEYPAD);
                    onCanncel();
                    dAlertDialog.dismiss();
                    break;
                case KEYCODE_CONFIRM:
                    Log.d(TAG, "Confirm");
                    mHandler.sendEmptyMessage(MESSAGE_CLOSE_KEYPAD);
                    // Reports status 0 to the EMV kernel before the dialog is dismissed.
                    onConfirm();
                    dAlertDialog.dismiss();
                    break;
                case KEYCODE_CLEAR:
                    Log.d(TAG, "Clear");
                    mHandler.sendEmptyMessage(MESSAGE_PIN_INPUT_CLEAR);
                    break;
                case KEYCODE_DIGIT:
                    // keypress for digit
                    Log.d(TAG, "digit");
                    mHandler.sendEmptyMessage(MESSAGE_PIN_INPUT_DIGIT);
                    break;
            }
        }
    };

    /**
     * 构造函数
     */
    public PinpadManage(Context context) {
        mContext = context;
        initFlag = false;
    }

    /**
     * Test entry: the caller's pinType decides which status channel the callbacks use, and request
     * 4 runs the pinpad test. Returns 0 at once, before any PIN is entered; the outcome arrives
     * through the callbacks.
     */
    public int PciTestPinpad(final int pinType, int pinMk, final String cardNo) {
        initView(pinType, pinMk, cardNo);
        mWorkHandler.sendEmptyMessage(4);
        return 0;

    }

    /**
     * Offline entry: pinType is fixed at 1 so statuses go to the offline channel, then request 3
     * is posted. Returns 0 immediately.
     */
    public int PciOfflinePinVerify(final int lockTime, final int scrtKeyId, final String cardNo, int algoId, int keyIndex, int padType) {
        initView(1, scrtKeyId, cardNo);
        mWorkHandler.sendEmptyMessage(3);
        return 0;

    }

    /**
     * Online entry: pinType 0 and request 2, the DUKPT path. cardNo is built from pinLimit with
     * Util.Bcd2String; the method returns 0 before any PIN block exists.
     */
    public int PciGetOnlinePin(final int lockTime, final int pinAlgoId, final int pinKeyId, final int keyId1, final int keyId2, final int keyId3, final int keyId4, final int check, byte[] pinLimit,
                               byte[] OnlinePinBlock) {
        initView(0, pinAlgoId, Util.Bcd2String(pinLimit));
        mWorkHandler.sendEmptyMessage(2);
        return 0;

    }

    /**
     * Has to run before any WorkHandler message: it inflates a new root view, so every button
     * field points at a fresh layout that is not yet on screen, and it swaps the worker thread.
     */
    private void initView(int pinType, int pinMk, String cardNo) {
        this.pinPadType = pinType;
        this.pinType = pinType;
        this.cardNo = cardNo;
        Log.d(TAG, "1---------setup pinpad layout");
        rootLayout = LayoutInflater.from(mContext).inflate(R.layout.activity_pinpad_default_layout, null);
        mTextPin = rootLayout.findViewById(R.id.textPin);
        mPinContainer = rootLayout.findViewById(R.id.keypad);
        mKeyboard_1 = rootLayout.findViewById(R.id.keyboard_1);
        mKeyboard_2 = rootLayout.findViewById(R.id.keyboard_2);
        mKeyboard_3 = rootLayout.findViewById(R.id.keyboard_3);
        mKeyboard_4 = rootLayout.findViewById(R.id.keyboard_4);
        mKeyboard_5 = rootLayout.findViewById(R.id.keyboard_5);
        mKeyboard_6 = rootLayout.findViewById(R.id.keyboard_6);
        mKeyboard_7 = rootLayout.findViewById(R.id.keyboard_7);
        mKeyboard_8 = rootLayout.findViewById(R.id.keyboard_8);
        mKeyboard_9 = rootLayout.findViewById(R.id.keyboard_9);
        mKeyboard_0 = rootLayout.findViewById(R.id.keyboard_0);

        mKeyboard_cancel = rootLayout.findViewById(R.id.keyboard_cancel);
        mKeyboard_clear = rootLayout.findViewById(R.id.keyboard_clear);
        mKeyboard_confirm = rootLayout.findViewById(R.id.keyboard_confirm);

        if (mWorkThread != null) {
            // quitSafely lets messages already due finish on the old thread and then stops it, so
            // the old and new workers never share a queue.
            mWorkThread.quitSafely();
        }
        mWorkThread = new HandlerThread("sdk_pinblock_thread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());
    }

    /**
     * Reads each button's absolute screen rectangle. The values only mean something once the
     * dialog has been laid out, which holds here because it is called from a click. Example: a
     * button at (40, 900) with width 200 and height 120 gives left 40, top 900, right 240, bottom
     * 1020.
     */
    private PinpadLayoutEntity getPinpadLayoutEntity() {

        PinpadLayoutEntity val = new PinpadLayoutEntity();
        // Reused for every button; getLocationOnScreen overwrites both entries each time.
        int[] mLocation = new int[]{0, 0};

        mKeyboard_1.getLocationOnScreen(mLocation);
        Rect r1 = new Rect();
        r1.left = mLocation[0];
        r1.top = mLocation[1];
        r1.right = r1.left + mKeyboard_1.getWidth();
        r1.bottom = r1.top + mKeyboard_1.getHeight();
        val.setKey1(r1);

        mKeyboard_2.getLocationOnScreen(mLocation);
        Rect r2 = new Rect();
        r2.left = mLocation[0];
        r2.top = mLocation[1];
        r2.right = r2.left + mKeyboard_2.getWidth();
        r2.bottom = r2.top + mKeyboard_2.getHeight();
        val.setKey2(r2);

        mKeyboard_3.getLocationOnScreen(mLocation);
        Rect r3 = new Rect();
        r3.left = mLocation[0];
        r3.top = mLocation[1];
        r3.right = r3.left + mKeyboard_3.getWidth();
        r3.bottom = r3.top + mKeyboard_3.getHeight();
        val.setKey3(r3);

        mKeyboard_4.getLocationOnScreen(mLocation);
        Rect r4 = new Rect();
        r4.left = mLocation[0];
        r4.top = mLocation[1];
        r4.right = r4.left + mKeyboard_4.getWidth();
        r4.bottom = r4.top + mKeyboard_4.getHeight();
        val.setKey4(r4);

        mKeyboard_5.getLocationOnScreen(mLocation);
        Rect r5 = new Rect();
        r5.left = mLocation[0];
        r5.top = mLocation[1];
        r5.right = r5.left + mKeyboard_5.getWidth();
        r5.bottom = r5.top + mKeyboard_5.getHeight();
        val.setKey5(r5);

        mKeyboard_6.getLocationOnScreen(mLocation);
        Rect r6 = new Rect();
        r6.left = mLocation[0];
        r6.top = mLocation[1];
        r6.right = r6.left + mKeyboard_6.getWidth();
        r6.bottom = r6.top + mKeyboard_6.getHeight();
        val.setKey6(r6);

        mKeyboard_7.getLocationOnScreen(mLocation);
        Rect r7 = new Rect();
        r7.left = mLocation[0];
        r7.top = mLocation[1];
        r7.right = r7.left + mKeyboard_7.getWidth();
        r7.bottom = r7.top + mKeyboard_7.getHeight();
        val.setKey7(r7);

        mKeyboard_8.getLocationOnScreen(mLocation);
        Rect r8 = new Rect();
        r8.left = mLocation[0];
        r8.top = mLocation[1];
        r8.right = r8.left + mKeyboard_8.getWidth();
        r8.bottom = r8.top + mKeyboard_8.getHeight();
        val.setKey8(r8);

        mKeyboard_9.getLocationOnScreen(mLocation);
        Rect r9 = new Rect();
        r9.left = mLocation[0];
        r9.top = mLocation[1];
        r9.right = r9.left + mKeyboard_9.getWidth();
        r9.bottom = r9.top + mKeyboard_9.getHeight();
        val.setKey9(r9);

        mKeyboard_0.getLocationOnScreen(mLocation);
        Rect r10 = new Rect();
        r10.left = mLocation[0];
        r10.top = mLocation[1];
        r10.right = r10.left + mKeyboard_0.getWidth();
        r10.bottom = r10.top + mKeyboard_0.getHeight();
        val.setKey10(r10);


        mKeyboard_cancel.getLocationOnScreen(mLocation);
        Rect cancel = new Rect();
        cancel.left = mLocation[0];
        cancel.top = mLocation[1];
        cancel.right = cancel.left + mKeyboard_cancel.getWidth();
        cancel.bottom = cancel.top + mKeyboard_cancel.getHeight();
        val.setKeyCancel(cancel);
        StringBuilder sb = new StringBuilder();
        sb.append("mKeyboard_cancel ->")
                .append("left: ").append(cancel.left).append("; ")
                .append("right: ").append(cancel.right).append("; ")
                .append("top: ").append(cancel.top).append(";")
                .append("bottom: ").append(cancel.bottom)
        ;

        Log.d("Pinpad", sb.toString());

        mKeyboard_clear.getLocationOnScreen(mLocation);
        Rect clear = new Rect();
        clear.left = mLocation[0];
        clear.top = mLocation[1];
        clear.right = clear.left + mKeyboard_clear.getWidth();
        clear.bottom = clear.top + mKeyboard_clear.getHeight();

        val.setKeyClear(clear);

        mKeyboard_confirm.getLocationOnScreen(mLocation);
        Rect confirm = new Rect();
        confirm.left = mLocation[0];
        confirm.top = mLocation[1];
        confirm.right = confirm.left + mKeyboard_confirm.getWidth();
        confirm.bottom = confirm.top + mKeyboard_confirm.getHeight();

        val.setKeyConfirm(confirm);

        return val;
    }

    /**
     * Packs the rectangles into 15 slots of four ints (left, top, right, bottom), slot k at
     * indices 4k to 4k+3, sends them with SetCustomLayout, then asks GetPinKey for the digit
     * arrangement. Returns null for a null entity, a non-zero result from either call or a
     * RemoteException; otherwise the ten bytes from GetPinKey.
     */
    private byte[] setPinpadLayout(PinpadLayoutEntity val) {
        Log.d("Pinpad", "setPinpadLayout ");
        int ret = 0;
        int[] KeyLocationBuffer = new int[60];

        try {
            if (val == null) {
                Log.d("Pinpad", "-------------val is null------------");
                return null;
            }

            // Slot order is 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, empty, 0, empty, confirm;
            // e.g. cancel is slot 3 at indices 12 to 15 and confirm is slot 14 at 56 to 59.
            KeyLocationBuffer[0] = val.getKey1().left;
            KeyLocationBuffer[1] = val.getKey1().top;
            KeyLocationBuffer[2] = val.getKey1().right;
            KeyLocationBuffer[3] = val.getKey1().bottom;

            KeyLocationBuffer[4] = val.getKey2().left;
            KeyLocationBuffer[5] = val.getKey2().top;
            KeyLocationBuffer[6] = val.getKey2().right;
            KeyLocationBuffer[7] = val.getKey2().bottom;

            KeyLocationBuffer[8] = val.getKey3().left;
            KeyLocationBuffer[9] = val.getKey3().top;
            KeyLocationBuffer[10] = val.getKey3().right;
            KeyLocationBuffer[11] = val.getKey3().bottom;

            KeyLocationBuffer[12] = val.getKeyCancel().left;
            KeyLocationBuffer[13] = val.getKeyCancel().top;
            KeyLocationBuffer[14] = val.getKeyCancel().right;
            KeyLocationBuffer[15] = val.getKeyCancel().bottom;

            KeyLocationBuffer[16] = val.getKey4().left;
            KeyLocationBuffer[17] = val.getKey4().top;
            KeyLocationBuffer[18] = val.getKey4().right;
            KeyLocationBuffer[19] = val.getKey4().bottom;

            KeyLocationBuffer[20] = val.getKey5().left;
            KeyLocationBuffer[21] = val.getKey5().top;
            KeyLocationBuffer[22] = val.getKey5().right;
            KeyLocationBuffer[23] = val.getKey5().bottom;

            KeyLocationBuffer[24] = val.getKey6().left;
            KeyLocationBuffer[25] = val.getKey6().top;
            KeyLocationBuffer[26] = val.getKey6().right;
            KeyLocationBuffer[27] = val.getKey6().bottom;


            KeyLocationBuffer[28] = val.getKeyClear().left;
            KeyLocationBuffer[29] = val.getKeyClear().top;
            KeyLocationBuffer[30] = val.getKeyClear().right;
            KeyLocationBuffer[31] = val.getKeyClear().bottom;

            KeyLocationBuffer[32] = val.getKey7().left;
            KeyLocationBuffer[33] = val.getKey7().top;
            KeyLocationBuffer[34] = val.getKey7().right;
            KeyLocationBuffer[35] = val.getKey7().bottom;

            KeyLocationBuffer[36] = val.getKey8().left;
            KeyLocationBuffer[37] = val.getKey8().top;
            KeyLocationBuffer[38] = val.getKey8().right;
            KeyLocationBuffer[39] = val.getKey8().bottom;

            KeyLocationBuffer[40] = val.getKey9().left;
            KeyLocationBuffer[41] = val.getKey9().top;
            KeyLocationBuffer[42] = val.getKey9().right;
            KeyLocationBuffer[43] = val.getKey9().bottom;

            // Slot 11 has no button and is marked by -1 in all four ints.
            KeyLocationBuffer[44] = -1;
            KeyLocationBuffer[45] = -1;
            KeyLocationBuffer[46] = -1;
            KeyLocationBuffer[47] = -1;

            KeyLocationBuffer[48] = val.getKey10().left;
            KeyLocationBuffer[49] = val.getKey10().top;
            KeyLocationBuffer[50] = val.getKey10().right;
            KeyLocationBuffer[51] = val.getKey10().bottom;

            // Slot 13 is likewise an empty position filled with -1.
            KeyLocationBuffer[52] = -1;
            KeyLocationBuffer[53] = -1;
            KeyLocationBuffer[54] = -1;
            KeyLocationBuffer[55] = -1;

            KeyLocationBuffer[56] = val.getKeyConfirm().left;
            KeyLocationBuffer[57] = val.getKeyConfirm().top;
            KeyLocationBuffer[58] = val.getKeyConfirm().right;
            KeyLocationBuffer[59] = val.getKeyConfirm().bottom;

            String str = " ";
            for (int i = 0; i < KeyLocationBuffer.length; i++) {
                str += " " + KeyLocationBuffer[i];
            }

            ret = posPayKernel.getInstance().mPinpadOpt.SetCustomLayout(KeyLocationBuffer);
            Log.d("Pinpad", "SetCustomLayout: " + ret);
            // The layout has to be accepted before GetPinKey is asked for the digits.
            if (ret != 0) {
                return null;
            }


            byte[] numbers = new byte[10];
            ret = posPayKernel.getInstance().mPinpadOpt.GetPinKey(numbers);
            if (ret != 0) {
                return null;
            }

            return numbers;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called from the worker thread; all view work is posted to the main looper with a 50 ms
     * delay, so the service request that follows in WorkHandler starts before the dialog appears.
     */
    private void DisplayPinpadLayout(boolean isOnlinePin, int pinCounter) {
        Log.e(TAG, "onCardHolderInputPin(); isPinOnline: " + isOnlinePin + ", numberAttemptsRemaining: " + pinCounter);
        //submit the work to the UI to force this UI layout operation to be run in the UI thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Pin container is showed");
                // Stored in the static field that the key callbacks dismiss.
                dAlertDialog = new AlertDialog.Builder(mContext, R.style.fullStyle).setView(rootLayout).show();
                // A touch outside the window cannot close the keypad; it closes through the
                // service key events.
                dAlertDialog.setCanceledOnTouchOutside(false);
                // Both the decor view and the window attributes are set to MATCH_PARENT so the
                // keypad fills the screen.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                param.setMargins(0, 0, 0, 0);
                dAlertDialog.getWindow().getDecorView().setLayoutParams(param);
                // 设置窗口属性
                WindowManager.LayoutParams layoutParams = dAlertDialog.getWindow().getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                dAlertDialog.getWindow().setAttributes(layoutParams);
                mHandler.sendEmptyMessage(MESSAGE_SHOW_KEYPAD);
                // One listener serves all thirteen buttons: any tap rereads every rectangle,
                // resends the layout and relabels the digit keys with the service's arrangement.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PinpadLayoutEntity val = getPinpadLayoutEntity();
                        byte[] numbers = setPinpadLayout(val);
                        if (numbers != null) {
                            Log.d(TAG, "numbers : " + numbers.length);
                            // numbers[i] becomes the label of digit key i, so key 0 takes
                            // numbers[0].
                            mKeyboard_1.setText(String.valueOf(numbers[1]));
                            mKeyboard_2.setText(String.valueOf(numbers[2]));
                            mKeyboard_3.setText(String.valueOf(numbers[3]));
                            mKeyboard_4.setText(String.valueOf(numbers[4]));
                            mKeyboard_5.setText(String.valueOf(numbers[5]));
                            mKeyboard_6.setText(String.valueOf(numbers[6]));
                            mKeyboard_7.setText(String.valueOf(numbers[7]));
                            mKeyboard_8.setText(String.valueOf(numbers[8]));
                            mKeyboard_9.setText(String.valueOf(numbers[9]));
                            mKeyboard_0.setText(String.valueOf(numbers[0]));
                        } else {
                            // When the layout or digit request fails the keypad is hidden and
                            // emptied, while the dialog stays open.
                            mHandler.sendEmptyMessage(MESSAGE_CLOSE_KEYPAD);
                            Log.e(TAG, "failure creating custom layout");
                        }
                    }
                };
                mKeyboard_1.setOnClickListener(listener);
                mKeyboard_2.setOnClickListener(listener);
                mKeyboard_3.setOnClickListener(listener);
                mKeyboard_4.setOnClickListener(listener);
                mKeyboard_5.setOnClickListener(listener);
                mKeyboard_6.setOnClickListener(listener);
                mKeyboard_7.setOnClickListener(listener);
                mKeyboard_8.setOnClickListener(listener);
                mKeyboard_9.setOnClickListener(listener);
                mKeyboard_0.setOnClickListener(listener);

                mKeyboard_cancel.setOnClickListener(listener);
                mKeyboard_clear.setOnClickListener(listener);
                mKeyboard_confirm.setOnClickListener(listener);
            }
        };
        mainHandler.postDelayed(myRunnable, 50); // 重绘ui
    }

    /**
     * Status 1 means cancel; the first argument is 0 for online and 1 for offline PIN. A
     * RemoteException is only printed.
     */
    private void onCanncel() {
        if (pinType == 0) {
            try {
                Log.d(TAG, "onCancel online pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(0, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (1 == pinType) {
            try {
                Log.d(TAG, "onCancel offline pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(1, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same channels as onCanncel with status 3; WorkHandler calls it when an EMV PIN request
     * returns a negative result.
     */
    private void onError() {
        if (pinType == 0) {
            try {
                Log.d(TAG, "onError online pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(0, 3);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (1 == pinType) {
            try {
                Log.d(TAG, "onError offline pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(1, 3);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status 0 means confirm, sent on the channel that pinType selects.
     */
    private void onConfirm() {
        if (pinType == 0) {
            try {
                Log.d(TAG, "onConfirm online pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (1 == pinType) {
            try {
                Log.d(TAG, "onConfirm offline pin");
                posPayKernel.getInstance().mEmvOpt.importPinInputStatus(1, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void disableFunctionLaunch(boolean disable) {
    }

    /**
     * Runs on mWorkThread, so the blocking service calls do not hold up the UI thread. Each
     * request case shows the keypad, registers mIInputPinCallback and only then starts the
     * request, so key events from that request reach the callback.
     */
    private class WorkHandler extends Handler {
        /**
         * 测试在线PIN
         */
        public static final int MSG_TEST_ONLINEPIN_MKSKTDESPINBLOCK = 1;
        /**
         * 测试在线PIN
         */
        public static final int MSG_TEST_ONLINEPIN_DUKPTTDESPINBLOCK = 2;
        /**
         * 离线PIN
         */
        public static final int MSG_TEST_OFFLINEPIN = 3;
        public static final int MSG_TEST_PINPAD = 4;

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            final int msgNo = msg.what;
            int res;

            Log.e(TAG, "vpos*****************WorkHandler EmvGetPinBlock--what= " + msgNo);

            switch (msgNo) {
                // PIN block request under the MS_DES key system.
                case MSG_TEST_ONLINEPIN_MKSKTDESPINBLOCK:
                    Log.e("TAG", "vpos*****************WorkHandler EmvGetPinBlock--1");
                    Log.e(TAG, "cardNo present:" + (cardNo != null));
                    // A null cardNo is replaced by a fixed number so the PAN bytes can always be
                    // built.
                    if (cardNo == null) {
                        cardNo = "2200240699301061";
                    }

                    byte pan[] = Util.string2ByteArray(cardNo);
                    // One-byte PIN limit buffer holding 1, passed with the PAN to
                    // ServiceGetPinBlock.
                    byte pinLimit[] = new byte[1];
                    pinLimit[0] = 1;


                    // Eight-byte output buffer handed to the service for the PIN block.
                    byte OnlinePinBlock[] = new byte[8];

                    Log.e(TAG, "EmvGetPinBlock --00 pan length=" + pan.length);
                    // Mode 0 is what the service receives as the pin pad type for this request.
                    pinPadType = 0;

                    try {
                        DisplayPinpadLayout(false, 3);
                        posPayKernel.getInstance().mPinpadOpt.ServiceSetInputPinCallback(60, mIInputPinCallback);
                        res = posPayKernel.getInstance().mPinpadOpt.ServiceGetPinBlock(keySystem.MS_DES.getkeySystem(), pinPadType, 0, pan, pinLimit, OnlinePinBlock, 0, 12, 60);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    disableFunctionLaunch(false);
                    Log.e(TAG, "EmvGetPinBlock --01");
                    break;
                // DUKPT request: like the case above, but the service also gets a ten-byte KSN
                // buffer next to the eight-byte block.
                case MSG_TEST_ONLINEPIN_DUKPTTDESPINBLOCK:
                    Log.e(TAG, "vpos*****************WorkHandler EmvGetDukptPinblock--1");
                    byte[] dukptOnlinePinBlock = new byte[8];
                    byte[] ksn = new byte[10];
                    Log.d(TAG, "EmvGet--00");
                    if (cardNo == null) {
                        cardNo = "2200240699301061";
                    }
                    byte[] pr_InPutInfo = (Util.string2ByteArray(cardNo));
                    pinPadType = 0;

                    disableFunctionLaunch(false);
                    Log.d(TAG, "EmvGetDukptPinblock --01");
                    try {
                        DisplayPinpadLayout(false, 3);
                        posPayKernel.getInstance().mPinpadOpt.ServiceSetInputPinCallback(60, mIInputPinCallback);
                        res = posPayKernel.getInstance().mPinpadOpt.ServiceGetDukptPinBlock(keySystem.DUKPT.getkeySystem(), pinPadType, 0x02, pr_InPutInfo, dukptOnlinePinBlock, ksn, 0, 12, 60);
                        Log.d(TAG, "ServiceGetDukptPinBlock: " + res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                // EMV PIN request for the offline path; a negative result reports status 3 through
                // onError, while other results leave reporting to the key callbacks.
                case MSG_TEST_OFFLINEPIN:
                    pinPadType = 0;
                    try {
                        DisplayPinpadLayout(true, 3);
                        posPayKernel.getInstance().mPinpadOpt.ServiceSetInputPinCallback(60, mIInputPinCallback);
                        res = posPayKernel.getInstance().mPinpadOpt.ServicesCallContactEmvPinblock(pinPadType, 0, 12);
                        if (res < 0) {
                            onError();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TEST_PINPAD:
                    // Same EMV PIN call as the offline case, with mode 10 instead of 0.
                    pinPadType = 10;
                    try {
                        DisplayPinpadLayout(true, 3);
                        posPayKernel.getInstance().mPinpadOpt.ServiceSetInputPinCallback(60, mIInputPinCallback);
                        res = posPayKernel.getInstance().mPinpadOpt.ServicesCallContactEmvPinblock(pinPadType, 0, 12);
                        if (res < 0) {
                            onError();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    disableFunctionLaunch(false);
                    break;
            }
        }
    }


}
