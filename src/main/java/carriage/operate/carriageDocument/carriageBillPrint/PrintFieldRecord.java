/*
 * Stores print settings and auto-fill text in one fixed-size binary file on external storage,
 * addressed by byte offset. Offsets 0 to 18 hold one byte each, either a boolean print flag or a
 * small code. Offsets from 200 upward hold length-prefixed text slots. Every method opens the
 * file, seeks to the given offset, reads or writes, and closes it, so no handle is shared and each
 * change is written before the call returns. The constructor creates the file at its full size
 * when it is missing.
 */
package carriage.operate.carriageDocument.carriageBillPrint;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PrintFieldRecord {

    /**
     * Each constant is a byte offset in the record file, not an array index, and is passed
     * straight to seek.
     */
    public final static int ORDER_CODE = 0; // 订单号
    public final static int ADDRESSER_NAME = 1; // 发货人名称
    public final static int ADDRESSER_TELEPHONE_NUMBER = 2; // 发货人电话号码
    public final static int ADDRESSER_ADDRESS = 3; // 发货人地址
    public final static int ADDRESSEE_NAME = 4; // 收货人名称
    public final static int ADDRESSEE_TELEPHONE_NUMBER = 5; // 收货人电话号码
    public final static int ADDRESSEE_ADDRESS = 6; // 收货人地址
    public final static int GOODS_NAME = 7; // 货物名称
    public final static int GOODS_COUNT = 8; // 货物件数
    public final static int GOODS_OUTLAY = 9; // 货物运费
    public final static int GOODS_CARRAGE_OUTLAY = 10; // 提货运费
    public final static int CARRIAGE_SEND_DATE = 11; // 发货时间
    public final static int OUTLAY_MODE = 12; // 运费缴纳
    public final static int ORIGINAL_ADDRESS = 13; // 原始地址
    public final static int DESTINATION_ADDRESS = 14; // 目的地址
    public final static int CARRIAGE_BILL_COMMENTARY = 15; // 备注注释
    public final static int SCAN_CODE = 16;  // 扫码方式
    public final static int PRINT_LABEL_COUNT = 17; // 打印标签份数
    public final static int PRINT_LABEL = 18; // 打印运单标签


    //模板自动填写参数存储位置
    public final static int SAVE_LINE_ORIGINAL = 200;     //原始线路
    /**
     * Each auto-fill slot holds a 4-byte length plus text up to the next offset. For example, 220
     * to 240 leaves 16 bytes of text. Longer text is cut to its slot.
     */
    public final static int SAVE_LINE_DESTINATION = 220;    //目的线路
    public final static int SAVE_ADDRESSER_NAME = 240;   //发货人名称
    public final static int SAVE_ADDRESSER_PHONE = 280;  //发货人电话号码
    public final static int SAVE_ADDRESSER_ADDRESS = 300;   //发货人地址
    public final static int SAVE_ADDRESSEE_NAME = 400; //收货人名称
    public final static int SAVE_ADDRESSEE_PHONE = 440; //收货人电话号码
    public final static int SAVE_ADDRESSEE_ADDRESS = 540;   // 收货人地址

    private File print_field_record; // 打印字段记录

    public PrintFieldRecord(Context in_context) {
        // Every instance uses this same file, so settings saved through one instance are seen by
        // another.
        print_field_record = Environment.getExternalStorageDirectory();
        print_field_record = new File(print_field_record + "/56Q/CarriageBill/PrintFieldRecord.dat");
        if (!print_field_record.exists()) {
            try {
                // Parent folders are made first, since createNewFile does not create them.
                print_field_record.getParentFile().mkdirs();
                print_field_record.createNewFile();
                RandomAccessFile field_record = new RandomAccessFile(
                        print_field_record, "rw");

                // Zero-fills 2048 bytes so any offset below that can be read without reaching end
                // of file. An unset flag reads as false and an unset code reads as 0.
                field_record.write(new byte[2048]);
                field_record.seek(0);
                // Seventeen ones cover offsets 0 to 16. Offsets 0 to 15 start as true flags and
                // SCAN_CODE at offset 16 starts at 1, while PRINT_LABEL_COUNT at offset 17 keeps
                // 0.
                field_record.write(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
                field_record.close();

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    }

    public void SavePrintField(int save_position, boolean print_field) {
        try {
            RandomAccessFile field_record = new RandomAccessFile(
                    print_field_record, "rw");
            field_record.seek(save_position);
            // writeBoolean stores one byte, 1 or 0. readBoolean treats any nonzero byte as true.
            field_record.writeBoolean(print_field);
            field_record.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public boolean ReadPrintField(int load_position) {
        // Returns false if the file cannot be opened or read.
        boolean print_field = false;
        try {
            RandomAccessFile field_record = new RandomAccessFile(
                    print_field_record, "rw");
            field_record.seek(load_position);
            print_field = field_record.readBoolean();
            field_record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return print_field;
    }

    public void SavePrintCode(int save_position, byte print_code) {
        try {
            RandomAccessFile field_record = new RandomAccessFile(print_field_record, "rw");
            field_record.seek(save_position);
            field_record.writeByte(print_code);
            field_record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte ReadPrintCode(int load_position) {
        // Returns 0 on any read failure.
        byte print_code = 0;
        try {
            RandomAccessFile field_record = new RandomAccessFile(print_field_record, "rw");
            field_record.seek(load_position);
            print_code = field_record.readByte();
            field_record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return print_code;
    }

    /**
     * Same layout as the Bluetooth record: 4-byte length, then default-charset bytes, cut to the
     * room before the next slot.
     */
    public void SaveAutoWriteData(int save_position, String save_write_data) { // 保存自动填写数据
        try {
            byte[] save_write_data_byte = save_write_data.getBytes();
            // The loop goes through the offsets in descending order, so the last one above
            // save_position wins and slot_end becomes the nearest following slot. Example:
            // save_position 300 gives 400, leaving 400 - 300 - 4 = 96 bytes of text. Offset 540
            // has no later slot and gets 2048 - 540 - 4 = 1504.
            int slot_end = 2048;
            for (int next_position : new int[] {SAVE_ADDRESSEE_ADDRESS, SAVE_ADDRESSEE_PHONE, SAVE_ADDRESSEE_NAME,
                    SAVE_ADDRESSER_ADDRESS, SAVE_ADDRESSER_PHONE, SAVE_ADDRESSER_NAME, SAVE_LINE_DESTINATION})
                if (next_position > save_position)
                    slot_end = next_position;
            int save_write_data_len = Math.min(save_write_data_byte.length, slot_end - save_position - 4);
            RandomAccessFile field_record = new RandomAccessFile(print_field_record, "rw");
            field_record.seek(save_position);
            field_record.writeInt(save_write_data_len);
            field_record.write(save_write_data_byte, 0, save_write_data_len);
            field_record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String ReadAutoWriteData(int load_position) { // 读取自动填写数据
        String load_write_data = new String();
        try {
            RandomAccessFile field_record = new RandomAccessFile(print_field_record, "rw");
            field_record.seek(load_position);
            int load_write_data_len = field_record.readInt();
            // A length that is negative or runs past the end of the file goes to the catch. The
            // method then returns the empty string set above instead of allocating a bad array.
            if (load_write_data_len < 0 || load_write_data_len > field_record.length() - field_record.getFilePointer())
                throw new IOException("slot length out of range");
            byte[] load_write_data_byte = new byte[load_write_data_len];
            field_record.read(load_write_data_byte);
            load_write_data = new String(load_write_data_byte);
            field_record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return load_write_data;
    }
}
