/*
 * Drives a Bluetooth receipt printer through one RFCOMM socket kept in static fields.
 * InitBluetooth registers a receiver that follows adapter on and off changes and ACL connect and
 * disconnect events for the selected device. ConnectPrinterDevice opens the socket on a worker
 * thread and reports through connect_handler to the PrinterNotify given by SetPrinterNotify.
 * PrinterInit, PrintText and PrintPage send text and share the column counter print_pos.
 * PrintImage streams an image row by row as raster bytes, then feeds a line and sends a finish
 * notice. Get2dEncode and GetBarEncode render QR and Code 128 bitmaps whose set modules are white,
 * matching how GetBitmapByte turns pixels into printed dots.
 */
package carriage.operate.carriageDocument.carriageBillPrint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import notify.PrinterNotify;

/**
 * All state is static, so the process holds at most one printer connection and one listener.
 * InitBluetooth must run before any other method, because it sets the adapter and the context used
 * for toasts.
 */
public class BlueToothPrinterOperate {

    /**
     * Set by InitBluetooth and used for every toast, including the receiver's disconnect message.
     */
    private static Context context;
    private static BluetoothAdapter blue_tooth_adapter;

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord on every connection attempt.
     */
    private static final UUID printer_uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Replaced on each ConnectPrinterDevice call; the two streams below come from the socket
     * opened most recently.
     */
    private static BluetoothSocket printer_socket;
    private static InputStream printer_input_stream;
    private static OutputStream printer_output_stream;
    private static BluetoothDevice select_device;

    /**
     * Volatile because the connect thread and the receiver write it while the drain and print
     * threads read it. A successful connect or an ACL connect of select_device sets it true; a
     * failed connect or an ACL disconnect of select_device sets it false.
     */
    private static volatile boolean connect_status;

    /**
     * Columns already used on the current line, counted as gaps plus GBK bytes. PrintText adds to
     * it, and PrintPage and PrinterInit reset it to 0.
     */
    private static int print_pos;

    /**
     * Called without a null check, so it has to be set through SetPrinterNotify before the
     * receiver or connect_handler delivers anything.
     */
    private static PrinterNotify printer_notify;

    /**
     * Checks the action with three separate ifs. Disconnect and connect events are acted on only
     * when they concern select_device, so other paired devices are ignored.
     */
    private static BroadcastReceiver bluetooth_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's current state rather than the intent extra; intermediate
                // turning states produce no callback.
                if (blue_tooth_adapter.getState() == BluetoothAdapter.STATE_ON) {
                    //蓝牙被开启
                    printer_notify.BlueToothEnabled(true);
                } else if (blue_tooth_adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    //蓝牙被关闭
                    printer_notify.BlueToothEnabled(false);
                }
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // 当其它蓝牙设备断开/连接被切断时
                BluetoothDevice disconnected_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // BluetoothDevice.equals compares device addresses, so a fresh instance for the
                // same printer still matches.
                if(select_device != null && select_device.equals(disconnected_device)){

                    Toast.makeText(context, "打印机已经断开连接", Toast.LENGTH_LONG).show();
                    // Only this flag is cleared. The socket and streams stay in place until the
                    // next ConnectPrinterDevice replaces them.
                    connect_status = false;
                    printer_notify.AbnormalConnect(select_device);
                }
            }

            // 当其它蓝牙设备已经连接时
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice connected_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(select_device != null && select_device.equals(connected_device) ){

                    // Starts a new drain thread on each ACL connect of the selected device; it
                    // runs until connect_status turns false.
                    new Thread(read_printer_ret).start();
                    connect_status = true;
                }
            }
        }
    };

    /**
     * Reads and discards any bytes the printer sends. It polls available() with no pause and stops
     * once connect_status is false at the end of an iteration.
     */
    private static Runnable read_printer_ret = new Runnable() {
        @Override
        public void run() {
            do{
                if(printer_input_stream != null) {
                    try {
                        int read_len = printer_input_stream.available();

                        if (read_len > 0) {
                            byte[] read_byte_type = new byte[read_len];

                            printer_input_stream.read(read_byte_type);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }while(connect_status);
        }
    };

    /**
     * Each call registers the receiver again with the given context and resets the connect flag
     * and the column counter.
     */
    public static void InitBluetooth(Context in_context){
        context = in_context;

        connect_status = false;
        print_pos = 0;

        blue_tooth_adapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent_filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intent_filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent_filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetooth_receiver,intent_filter);
    }

    public static void SetPrinterNotify(PrinterNotify in_printer_notify){ printer_notify = in_printer_notify;}

    public static void RemovePrinterNotify(){ printer_notify = null; }

    /**
     * Ends the current line with byte 0x0A, then waits 10 ms per used column before resetting
     * print_pos; 22 columns give a 220 ms pause. On an IOException or when not connected, it posts
     * the toast to connect_handler instead of showing it directly.
     */
    public static void PrintPage(){
        if (connect_status) {
            try {
                printer_output_stream.write(0x0A);

                Thread.sleep(10 * print_pos);

                print_pos = 0;
            } catch (IOException e) {
                e.printStackTrace();

                connect_handler.post(no_printer_toast);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            connect_handler.post(no_printer_toast);
        }
    }

    // PrintPage also runs on the image printing thread, so its toast is shown from the main looper.
    private static Runnable no_printer_toast = new Runnable() {
        public void run() {
            Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sends the bytes 0x1B 0x40 and resets print_pos to 0. Unlike PrintPage it shows its toast
     * directly, so it must run on a thread with a looper.
     */
    public static void PrinterInit(){
        if (connect_status) {
            try {
                byte[] init_printer = {0x1B, 0x40};

                printer_output_stream.write(init_printer);

                print_pos = 0;
            } catch (IOException e) {
                e.printStackTrace();

                Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves to column blank_no on the current line and prints the text there. The gap is blank_no
     * minus print_pos, clamped at 0, and goes in the last byte of a four-byte command. Example:
     * print_pos 10, blank_no 20 and 2 GBK bytes of text give gap 10 and print_pos 22; a later call
     * with blank_no 5 gets gap 0 and prints right after.
     */
    public static void PrintText(String print_text,byte blank_no){
        if (connect_status) {
            try {
                int abs_pos_x = blank_no - print_pos ;
                byte[] abs_pos = {0x1B, 0x66, 0x00, 0x00};

                if(abs_pos_x < 0){
                    abs_pos_x = 0;
                }

                abs_pos[3] = (byte)abs_pos_x;

                // Counted before the writes, so print_pos has already advanced when a write then
                // fails.
                print_pos += (abs_pos_x + print_text.getBytes("GBK").length);

                printer_output_stream.write(abs_pos);
                // Encodes to GBK again; the byte count above and the bytes written come from the
                // same encoding.
                printer_output_stream.write(print_text.getBytes("GBK"));
            } catch (IOException e) {
                e.printStackTrace();

                Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Made with the no-argument constructor, so it runs on the looper of the thread that first
     * loads this class. arg1 picks the case: 0 is a connect failure with the exception message in
     * obj, 1 is connected, 2 is image print finished.
     */
    private static Handler connect_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 接收message信息
            if (msg.arg1 == 0) {
                String err_ret_text;

                String err = (String) msg.obj;

                // Known exception messages are matched exactly and mapped to user texts; any other
                // message gets the generic text.
                if (err.equals("Service discovery failed")) {
                    err_ret_text = "搜索服务失败，无法连接。请重新启动打印机或手机。";
                } else if (err.equals("Unable to start Service Discovery")) {
                    err_ret_text = "无法启动设备搜索，连接失败。请重新启动打印机或手机。";
                } else if (err.equals("[JSR82] connect: Connection is not created (failed or aborted).")) {
                    err_ret_text = "无法创建连接。请重新启动打印机。";
                } else {
                    err_ret_text = "未知错误。请重新启动打印机或手机。";
                }

                printer_notify.PrinterConnectNotify(false,err_ret_text,select_device);
            } else if (msg.arg1 == 1) {
                printer_notify.PrinterConnectNotify(true,null,select_device);
            }else if(msg.arg1 == 2){
                printer_notify.PrintFinishNotify();
            }
        }
    };

    /**
     * When the adapter is off it does nothing and shows nothing; when the adapter is on but no
     * printer is connected it shows a toast. Rows are sent from a new thread.
     */
    public static void PrintImage(Bitmap in_print_drawable) {
        if (blue_tooth_adapter.isEnabled()) {
            if (connect_status) {
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            int height = in_print_drawable.getHeight();

                            // Sends one raster row per write, each after a 30 ms pause, so a
                            // 200-row image takes at least 6 s before the feed.
                            for(int hi = 0; hi < height; hi++) {
                                byte[] bmp_byte = GetBitmapByte(in_print_drawable, hi);
                                Thread.sleep(30);
                                printer_output_stream.write(bmp_byte);
                            }

                            // PrintPage runs on this worker thread, which is why its toast goes
                            // through connect_handler. A print_pos left by earlier PrintText calls
                            // lengthens its wait.
                            PrintPage();

                            // arg1 2 makes connect_handler call PrintFinishNotify on the handler's
                            // thread. It is not sent when a write fails or the sleep is
                            // interrupted.
                            Message print_finish_msg = new Message();

                            print_finish_msg.arg1 = 2;

                            connect_handler.sendMessage(print_finish_msg);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Builds one row: header bytes 0x1F 0x10, a width byte equal to width / 8 and
                    // a zero byte, then one byte per 8 pixels with the leftmost pixel in the top
                    // bit. A 384-pixel row gives width byte 48 and 48 data bytes.
                    private byte[] GetBitmapByte(Bitmap in_print_drawable, int bmp_row) {
                        ByteArrayOutputStream print_byte_stream = new ByteArrayOutputStream();

                        int width = in_print_drawable.getWidth();
                        int width_real = width / 8;

                        try {
                            byte[] p_init = {0x1F, 0x10};
                            byte xl = (byte)width_real ;
                            byte xh = 0;

                            print_byte_stream.write(p_init);
                            print_byte_stream.write(xl);
                            print_byte_stream.write(xh);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        for (int wi = 0; wi < width; wi += 8) {
                            byte print_byte = 0;

                            for (int index = 0; index < 8; index++) {
                                int pixel = in_print_drawable.getPixel(index + wi, bmp_row);

                                int redValue = (pixel & 0x00FF0000) >> 16;
                                int greenValue = (pixel & 0x0000FF00) >> 8;
                                int blueValue = pixel & 0x000000FF;

                                // ANDing the three channels leaves a non-zero value only when some
                                // bit is set in all of them. White (255,255,255) prints a dot,
                                // while black or pure red does not; alpha is ignored.
                                byte bmp_byte = (byte) (redValue & greenValue & blueValue);

                                if (bmp_byte != 0) {
                                    // Index 0 sets 0x80 and index 7 sets 0x01. Each bit is added
                                    // at most once, so the sum never carries into the next bit.
                                    print_byte += (1 << (7 - index));
                                }
                            }

                            print_byte_stream.write(print_byte);
                        }

                        return print_byte_stream.toByteArray();
                    }
                }.start();
            }else{
                Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean IsPrinterConnect(){ return connect_status;}

    public static BluetoothDevice GetConnectDevice(){ return select_device;}

    /**
     * Turns the adapter on or off. The outcome arrives later through the receiver as
     * BlueToothEnabled.
     */
    public static void BlueToothActivity(boolean blue_tooth_enabled){

        if(blue_tooth_enabled){
            blue_tooth_adapter.enable();
        }else{
            blue_tooth_adapter.disable();
        }
    }

    public static boolean IsBlueToothActivity(){ return blue_tooth_adapter.isEnabled();}

    /**
     * Stores the device at once, before the attempt ends, so GetConnectDevice and the receiver
     * already refer to it. The blocking connect runs on a new thread, and the outcome goes to
     * connect_handler.
     */
    public static void ConnectPrinterDevice(BluetoothDevice in_select_device) {
        select_device = in_select_device;

        new Thread() {
            public void run() {
                super.run();
                Message connect_msg = new Message();

                try {
                    // A socket left by an earlier attempt is closed before the new one is made.
                    if (printer_socket != null)
                        printer_socket.close();
                    printer_socket = select_device.createRfcommSocketToServiceRecord(printer_uuid);

                    printer_socket.connect();

                    // Set before the streams are fetched; if fetching them throws, the catch
                    // overwrites it with 0.
                    connect_msg.arg1 = 1;

                    printer_input_stream = printer_socket.getInputStream();
                    printer_output_stream = printer_socket.getOutputStream();

                    connect_status = true;

                } catch (IOException e) {
                    e.printStackTrace();

                    connect_msg.arg1 = 0;
                    connect_msg.obj = e.getMessage();
                    connect_status = false;
                }

                // Sent in both the success case and the IOException case, with arg1 telling them
                // apart.
                connect_handler.sendMessage(connect_msg);
            }
        }.start();
    }

    public static int GetPrintPosition(){ return print_pos;}

    /**
     * Copies the adapter's paired set into a new list in the set's iteration order.
     */
    public static List<BluetoothDevice> GetBondedBlueToothDevice(){
        Set<BluetoothDevice> device_list = blue_tooth_adapter.getBondedDevices();

        List<BluetoothDevice> blue_tooth_device_list = new ArrayList<BluetoothDevice>();

        for (final Iterator<BluetoothDevice> it = device_list.iterator(); it.hasNext(); ) {
            final BluetoothDevice bluetooth_device = it.next();

            blue_tooth_device_list.add(bluetooth_device);
        }

        return blue_tooth_device_list;
    }

    /**
     * Only closes the socket. connect_status is left unchanged here; the receiver clears it when
     * the ACL disconnect for the selected device arrives.
     */
    public static void DisconnectPrinter(){
        if (connect_status) {
            try {
                printer_socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Encodes the text as a QR code at the given size. Set modules are painted white and the rest
     * black, so GetBitmapByte prints the modules as dots. On WriterException the unpainted bitmap
     * is returned.
     */
    public static Bitmap Get2dEncode(String code_type,int qr_width,int qr_height) {
        QRCodeWriter writer = new QRCodeWriter();
        Bitmap  qr_code_bmp = Bitmap.createBitmap(qr_width,qr_height, Bitmap.Config.ARGB_8888);

        try {
            BitMatrix qr_code_matrix = writer.encode(code_type, BarcodeFormat.QR_CODE, qr_width, qr_height);

            for (int y = 0; y < qr_height; y++) {
                for (int x = 0; x < qr_width; x++) {
                    if (qr_code_matrix.get(x, y)) {
                        qr_code_bmp.setPixel(x, y, Color.WHITE);
                    } else {
                        qr_code_bmp.setPixel(x, y, Color.BLACK);
                    }
                }
            }

            return qr_code_bmp;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return qr_code_bmp;
    }

    /**
     * Works like Get2dEncode, but encodes Code 128 through MultiFormatWriter. Set bars become
     * white pixels, which print as dots.
     */
    public static Bitmap GetBarEncode(String code_type,int width_encode,int height_encode){
        Bitmap  bar_encode_bmp = Bitmap.createBitmap(width_encode,height_encode, Bitmap.Config.ARGB_8888);
        MultiFormatWriter bar_writer = new MultiFormatWriter();

        try {
            BitMatrix     bar_code_matrix = bar_writer.encode(code_type, BarcodeFormat.CODE_128, width_encode, height_encode);

            for (int y = 0; y < height_encode; y++) {
                for (int x = 0; x < width_encode; x++) {
                    if (bar_code_matrix.get(x, y)) {
                        bar_encode_bmp.setPixel(x, y,Color.WHITE );
                    } else {
                        bar_encode_bmp.setPixel(x, y,Color.BLACK );
                    }
                }
            }

            return bar_encode_bmp;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bar_encode_bmp;
    }
}
