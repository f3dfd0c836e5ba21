/*
 * Lets the user choose which waybill fields to print, how the scan code is printed and how many
 * labels to print, and saves each choice at once through PrintFieldRecord. onCreate builds the
 * field title array, binds fifteen check boxes and two sets of radio buttons, and attaches one
 * shared change listener. It then restores the saved choices with SetDefaultPrintItem. The
 * listener maps the changed control back to its array index and writes that index to the record
 * file, so the file, not this screen, holds the settings. Leaving by the return button or the back
 * key finishes with a slide animation.
 */
package carriage.operate.carriageDocument.carriageBillPrint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.jaldabex.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*****************************************************************
 * 自定义打印运输单界面
 ****************************************************************/
public class CarriageBillPrintUserDefinedView extends Activity {

    /**
     * Static and filled in onCreate. Its length, 15, sets how many check boxes are created, bound
     * and listened to, so it must be assigned before those arrays are sized.
     */
    public static String[] CARRIAGE_BILL_PRINT_FIELD; // 打印项字段

    private ImageButton return_carriage_main_btn; // 返回主页按钮

    private CheckBox[] select_print_check; // 项选中复选框
    private RadioButton[] scan_code_select_button; // 扫描码选中单选框
    private RadioButton[] print_label_button; // 打印标签选中单选框

    private AlertDialog define_msg_dialog; // 信息提示框

    private Context context; // 程序上下文
    private PrintFieldRecord print_field_record; // 打印字段记录

    private String revise_mould_name; // 要修改的模板名字
    private boolean revise_status; // 修改状态

    private List<Map<String, Object>> print_mould_field_list; // 模板合成的文本内容

    private View.OnClickListener click_listener = new View.OnClickListener() { // 事件监听

        @Override
        public void onClick(View click_view) {
            if (return_carriage_main_btn == click_view) {
                CloseBillPrintUserDefined();
            }
        }
    };

    //复选框事件监听
    private CompoundButton.OnCheckedChangeListener select_print_check_change_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            int field_index; // 字段下标
            // A check box at index i stores its state as the flag byte at file offset i. For
            // example, toggling index 3 on writes true at offset 3.
            for (field_index = 0; field_index < CARRIAGE_BILL_PRINT_FIELD.length; field_index++) {
                if (select_print_check[field_index] == buttonView) {
                    print_field_record.SavePrintField(field_index, isChecked);
                }
            }
            // When a radio button is unchecked, isChecked is false and it is skipped, so only the
            // newly selected index is stored as the code byte.
            for (int i = 0; i < scan_code_select_button.length; i++) { // 扫码单选框
                if (scan_code_select_button[i] == buttonView && isChecked) { // 只处理选中的按钮
                    print_field_record.SavePrintCode(PrintFieldRecord.SCAN_CODE, (byte) i);
                }
            }
            // The label index, 0 to 3, is stored at offset PRINT_LABEL_COUNT. The ids bound in
            // onCreate pair these indexes with one to four labels.
            for (int i = 0; i < print_label_button.length; i++) {   // 打印标签单选框
                if (print_label_button[i] == buttonView && isChecked) { // 同上，只处理选中的按钮
                    print_field_record.SavePrintCode(PrintFieldRecord.PRINT_LABEL_COUNT, (byte) i);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for the record file and the string lookups. The dialog
        // is built on this activity instead.
        context = getApplicationContext();

        // 实例化信息提示框
        define_msg_dialog = new AlertDialog.Builder(this)
                .setNegativeButton("确定", null).setTitle("定义运输单").create();
        // Must exist before SetDefaultPrintItem runs and before any listener fires, since both
        // read or write through it.
        print_field_record = new PrintFieldRecord(context);

        print_mould_field_list = new ArrayList<Map<String, Object>>();

        CARRIAGE_BILL_PRINT_FIELD = new String[]{
                context.getString(R.string.carriage_number_title),
                context.getString(R.string.send_goods_date_title),
                context.getString(R.string.carriage_from_address_title),
                context.getString(R.string.carriage_to_address_title),
                context.getString(R.string.goods_name),
                context.getString(R.string.goods_count),
                context.getString(R.string.goods_carrage_outlay),
                context.getString(R.string.goods_outlay),
                context.getString(R.string.addresser_name),
                context.getString(R.string.addresser_phone),
                context.getString(R.string.addresser_address),
                context.getString(R.string.addressee_name),
                context.getString(R.string.addressee_phone),
                context.getString(R.string.addressee_address),
                context.getString(R.string.commentary_title),};

        // Sized from the title array, but the indexes below follow the layout ids. Each index is
        // also the file offset the listener writes to.
        select_print_check = new CheckBox[CARRIAGE_BILL_PRINT_FIELD.length];

        scan_code_select_button = new RadioButton[3];
        print_label_button = new RadioButton[4];

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.carriage_bill_print_user_defined_layout);

        return_carriage_main_btn = (ImageButton) findViewById(R.id.return_carriage_main_btn_id);
        return_carriage_main_btn.setOnClickListener(click_listener);

        select_print_check[0] = (CheckBox) findViewById(R.id.print_carriage_number_check_id);
        select_print_check[1] = (CheckBox) findViewById(R.id.print_addresser_name_check_id);
        select_print_check[2] = (CheckBox) findViewById(R.id.print_addresser_phone_check_id);
        select_print_check[3] = (CheckBox) findViewById(R.id.print_addresser_address_check_id);
        select_print_check[4] = (CheckBox) findViewById(R.id.print_addressee_name_check_id);
        select_print_check[5] = (CheckBox) findViewById(R.id.print_addressee_phone_check_id);
        select_print_check[6] = (CheckBox) findViewById(R.id.print_addressee_address_check_id);
        select_print_check[7] = (CheckBox) findViewById(R.id.print_goods_name_id);
        select_print_check[8] = (CheckBox) findViewById(R.id.print_goods_count_check_id);
        select_print_check[9] = (CheckBox) findViewById(R.id.print_goods_outlay_check_id);
        select_print_check[10] = (CheckBox) findViewById(R.id.print_goods_carrage_outlay_check_id);
        select_print_check[11] = (CheckBox) findViewById(R.id.print_send_goods_date_check_id);
        select_print_check[12] = (CheckBox) findViewById(R.id.print_carriage_from_address_id);
        select_print_check[13] = (CheckBox) findViewById(R.id.print_carriage_to_address_id);
        select_print_check[14] = (CheckBox) findViewById(R.id.print_commentary_check_id);

        // 打印标签
        print_label_button[0] = (RadioButton) findViewById(R.id.print_one_label_check_id);
        print_label_button[1] = (RadioButton) findViewById(R.id.print_tow_label_check_id);
        print_label_button[2] = (RadioButton) findViewById(R.id.print_there_label_check_id);
        print_label_button[3] = (RadioButton) findViewById(R.id.print_four_label_check_id);

        //扫码方式
        scan_code_select_button[0] = (RadioButton) findViewById(R.id.print_scan_2dcode_check_id);
        scan_code_select_button[1] = (RadioButton) findViewById(R.id.print_scan_bar_code_check_id);
        scan_code_select_button[2] = (RadioButton) findViewById(R.id.print_null_scan_code_check_id);

        // Listeners are attached before SetDefaultPrintItem runs. Restoring a checked state
        // therefore fires the listener, which writes the same value back to the file.
        for (int index = 0; index < CARRIAGE_BILL_PRINT_FIELD.length; index++) {
            select_print_check[index]
                    .setOnCheckedChangeListener(select_print_check_change_listener);
        }

        for (int i = 0; i < scan_code_select_button.length; i++) {
            scan_code_select_button[i].setOnCheckedChangeListener(select_print_check_change_listener);
        }

        for (int i = 0; i < print_label_button.length; i++) {
            print_label_button[i].setOnCheckedChangeListener(select_print_check_change_listener);
        }

        SetDefaultPrintItem();
    }

    // 要打印文本
    public void SetComposeFieldText(List<Map<String, Object>> in_compose_field_text) {
    }

    private void CloseBillPrintUserDefined() {
        // Reports a cancel to the caller. The animation call follows finish so that it replaces
        // the default exit transition.
        setResult(RESULT_CANCELED);
        finish();
        this.overridePendingTransition(R.anim.in_right_to_left,
                R.anim.out_right_to_left);
    }

    public void SetReviseMould(String in_mould_name) {
        revise_mould_name = in_mould_name;
    }

    // 返回键使用指定动画
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The default key handling runs first. For the back key, the exit animation is then set
        // for the closing screen.
        boolean ret_key = super.onKeyUp(keyCode, event);
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.overridePendingTransition(R.anim.in_right_to_left,
                    R.anim.out_right_to_left);
        }

        return ret_key;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads each flag by check box index, then uses each saved code byte directly as an array
     * index. On a new record file, offsets 0 to 16 hold 1, so all boxes start checked. The scan
     * code reads 1, the second scan button, and the label count reads 0, the first label button.
     */
    private void SetDefaultPrintItem() { // 默认选中记录字段
        for (int field_index = 0; field_index < CARRIAGE_BILL_PRINT_FIELD.length; field_index++) {
            boolean print_field = print_field_record.ReadPrintField(field_index);
            select_print_check[field_index].setChecked(print_field);
        }

        byte print_code = print_field_record.ReadPrintCode(PrintFieldRecord.SCAN_CODE);
        scan_code_select_button[print_code].setChecked(true); // 默认选中扫码单选框

        print_code = print_field_record.ReadPrintCode(PrintFieldRecord.PRINT_LABEL_COUNT);
        print_label_button[print_code].setChecked(true); // 默认选中打印标签按钮
    }

}
