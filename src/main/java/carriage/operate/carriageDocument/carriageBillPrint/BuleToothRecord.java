/*
 * Keeps a Bluetooth printer's name, connection password and address in memory and in a small file
 * in the app's private files directory. The constructor loads any saved values.
 * SaveBuleToothRectord replaces both the fields and the file contents. The three Load methods
 * return the fields only and never touch the file. Each value is stored as a 4-byte length
 * followed by the string's default-charset bytes, written and read in one fixed order: name,
 * password, address.
 */
package carriage.operate.carriageDocument.carriageBillPrint;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/***********************************************************
 * 记录蓝牙打印机名称，连接密码和mac地址
 **********************************************************/
public class BuleToothRecord {
    
    private File bule_tooth_record; // 蓝牙打印机记录文件
    private String printer_name; // 打印机名称

    private String printer_connect_password; // 打印机连接密码
    private String bule_tooth_printer_address; // 蓝牙打印机mac地址

    /**
     * A missing file is created empty, which leaves all three fields null. An existing file that
     * is still empty makes readInt fail, so each field reads back as null as well.
     */
    BuleToothRecord(Context in_context) {
        bule_tooth_record = new File(in_context.getFilesDir() + "/bule_tooth.dat");
        if (!bule_tooth_record.exists()) { // 判断记录文件是否存在
            try {
                bule_tooth_record.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ReadBuleToothData();
        }
    }

    public void SaveBuleToothRectord(String in_printer_name, String in_printer_connect_password,
            String in_bule_tooth_printer_address) {
        printer_name = in_printer_name;
        printer_connect_password = in_printer_connect_password;
        bule_tooth_printer_address = in_bule_tooth_printer_address;
        // A null address is stored as an empty string; WriteData does the same for a null name or
        // password.
        if (bule_tooth_printer_address == null) { // 避免空指针异常
            bule_tooth_printer_address = new String();
        }
        try {
            // Mode "rw" does not truncate, so bytes left from an older, longer record stay after
            // the new end. They do no harm because reading stops after the third field.
            RandomAccessFile bule_tooth_file = new RandomAccessFile(bule_tooth_record, "rw");
            WriteData(printer_name, bule_tooth_file);
            WriteData(printer_connect_password, bule_tooth_file);
            WriteData(bule_tooth_printer_address, bule_tooth_file);
            bule_tooth_file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void WriteData(String write_string, RandomAccessFile bule_tooth_file) { // 写入数据
        try {
            if (write_string == null)
                write_string = new String();
            // Example: "ab" is written as the int 2 followed by two bytes, six bytes in all.
            byte[] write_byte = write_string.getBytes();
            int write_len = write_byte.length;
            bule_tooth_file.writeInt(write_len);
            bule_tooth_file.write(write_byte);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void ReadBuleToothData() { // 读取数据
        try {
            RandomAccessFile bule_tooth_file = new RandomAccessFile(bule_tooth_record, "r");
            printer_name = ReadData(bule_tooth_file);
            printer_connect_password = ReadData(bule_tooth_file);
            bule_tooth_printer_address = ReadData(bule_tooth_file);
            bule_tooth_file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the length or the bytes cannot be read, so callers of the Load methods
     * must accept null.
     */
    private String ReadData(RandomAccessFile user_file) {
        String str_data = null;
        try {
            int num_lenght = user_file.readInt();
            byte[] re_byte = new byte[num_lenght];
            user_file.read(re_byte);
            str_data = new String(re_byte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str_data;
    }

    public String LoadPrinterConnectPassword() {
        return printer_connect_password;
    }

    public String LoadPrinterName() {
        return printer_name;
    }

    public String LoadBuleToothAddress() {
        return bule_tooth_printer_address;
    }
}
