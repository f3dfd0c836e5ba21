/*
 * Offers the save and print actions of the carriage bill screen through one dialog whose content
 * view is inflated once in the constructor. Six buttons in that view share a single click
 * listener, which closes the dialog and then calls back into the WriteCarriageDocument activity to
 * save, print, create a bill code, or open one of two setup screens. The print-and-copy action
 * also records the sender, recipient and selected line ends in PrintFieldRecord. ReadCopyBillData
 * later writes the sender and recipient values back into the activity's edit fields. The
 * constructor builds the dialog and wires the buttons, so it has to run before
 * ShowDocumentAlertDialog.
 */
package carriage.operate.carriageDocument;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import carriage.operate.carriageDocument.carriageBillPrint.CarriageBillPrintUserDefinedView;
import carriage.operate.carriageDocument.carriageBillPrint.PrintFieldRecord;
import carriage.operate.carriageDocument.carriageBillPrint.PrinterSetupView;

import com.jaldabex.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no bill data of its own; every action reads or writes fields and methods of the host
 * activity kept in write_carriage_document.
 */
public class WriteCarriageBillSetup {
    private Context context;
    private WriteCarriageDocument write_carriage_document;

    /**
     * Backing store for the copy slots, created with the constructor's context and shared by
     * SaveCopyBillData and ReadCopyBillData.
     */
    private PrintFieldRecord print_field_record;

    private Button print_btn;
    private Button print_save_btn;
    private Button save_btn;
    private Button save_copy_btn;
    private Button print_setup_btn;
    private Button printer_setup_btn;

    /**
     * Built once and reused: each click cancels it, and ShowDocumentAlertDialog reopens the same
     * instance with the same wired buttons.
     */
    private AlertDialog bill_print_msg_dialog;
    private View bill_print_msg_view;

    /**
     * One listener serves all six buttons and tells them apart by reference comparison with the
     * stored fields, so a new button in the layout needs both a field and a branch here.
     */
    private View.OnClickListener write_document_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            // The dialog is cancelled before any action runs, so it is already closed when a setup
            // screen is started on top of the activity.
            bill_print_msg_dialog.cancel();

            // Plain print saves the bill first and then prints with false. The print-and-copy
            // branch passes true, skips SaveWriteCarriageBill and stores the copy fields
            // afterwards.
            if(print_btn == button){
                write_carriage_document.SaveWriteCarriageBill();
                write_carriage_document.PrintCarriageBill(false);
            }else if(print_save_btn == button){
                write_carriage_document.PrintCarriageBill(true);
                // Runs after printing and reads the edit fields as they stand at that moment, so
                // ReadCopyBillData can put the same values back later.
                SaveCopyBillData();
            }else if(save_btn == button){
                write_carriage_document.SaveWriteCarriageBill();
            }else if(save_copy_btn == button){
                // Save-and-copy saves first, then asks the activity for a bill code with true.
                write_carriage_document.SaveWriteCarriageBill();
                write_carriage_document.CreateBillCode(true);
            }

            // A separate if after the save and print chain; the two groups test different buttons.
            if(print_setup_btn == button){
                Intent send_intent = new Intent(write_carriage_document,CarriageBillPrintUserDefinedView.class);
                // Both setup screens use request code 1100, so the activity's result handler
                // cannot tell them apart by that code.
                write_carriage_document.startActivityForResult(send_intent,1100);

                // Must follow startActivityForResult directly to replace the transition of the
                // launch just made.
                write_carriage_document.overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right );
            }else if(printer_setup_btn == button){
                Intent send_intent = new Intent(write_carriage_document,PrinterSetupView.class);
                write_carriage_document.startActivityForResult(send_intent,1100);

                write_carriage_document.overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right );
            }
        }
    };

    /**
     * Package-private, so only classes in this package create it. in_context feeds the record
     * store and the inflater, while the dialog builder takes the activity itself.
     */
    WriteCarriageBillSetup(Context in_context,WriteCarriageDocument in_write_carriage_document){
        context = in_context;
        write_carriage_document = in_write_carriage_document;

        print_field_record = new PrintFieldRecord(context);

        // Inflated with no parent so the dialog can take it as its content.
        // GetWriteCarriageBillSetupView hands out this same instance, and a view can have only one
        // parent at a time.
        bill_print_msg_view = View.inflate(context, R.layout.bill_print_msg_layout, null);
        bill_print_msg_dialog =  new AlertDialog.Builder(in_write_carriage_document).setView(bill_print_msg_view).create();

        print_btn = (Button)bill_print_msg_view.findViewById(R.id.print_btn_id);
        print_save_btn = (Button)bill_print_msg_view.findViewById(R.id.print_save_btn_id);
        save_btn = (Button)bill_print_msg_view.findViewById(R.id.save_btn_id);
        save_copy_btn = (Button)bill_print_msg_view.findViewById(R.id.save_copy_btn_id);
        print_setup_btn = (Button)bill_print_msg_view.findViewById(R.id.print_setup_btn_id);
        // The printer setup field is bound to the view with id connect_printer_btn_id.
        printer_setup_btn = (Button)bill_print_msg_view.findViewById(R.id.connect_printer_btn_id);

        print_btn.setOnClickListener(write_document_click_listener);
        print_save_btn.setOnClickListener(write_document_click_listener);
        save_btn.setOnClickListener(write_document_click_listener);
        save_copy_btn.setOnClickListener(write_document_click_listener);
        print_setup_btn.setOnClickListener(write_document_click_listener);
        printer_setup_btn.setOnClickListener(write_document_click_listener);
    }

    /**
     * Returns the dialog's own content view, not a copy.
     */
    public View GetWriteCarriageBillSetupView(){ return bill_print_msg_view;}

    /**
     * Refills the sender and recipient fields from the stored copy. The keys must match those in
     * SaveCopyBillData. Origin and destination are stored but not read back here.
     */
    public void ReadCopyBillData(){
        write_carriage_document.addresser_name_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_NAME));
        write_carriage_document.addresser_telephone_number_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_PHONE));
        write_carriage_document.addresser_address_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_ADDRESS));

        write_carriage_document.addressee_name_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_NAME));
        write_carriage_document.addressee_telephone_number_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_PHONE));
        write_carriage_document.addressee_address_edit.setText(print_field_record.ReadAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_ADDRESS));
    }

    /**
     * Stores eight slots: the two ends of the selected line and three fields each for the sender
     * and the recipient.
     */
    private void SaveCopyBillData(){
        // select_line_no indexes carriage_line_list, and only the upper bound is checked. With a
        // list of 3 entries and index 3 the block is skipped, so both ends are stored as empty
        // strings.
        int select_line_no = write_carriage_document.select_line_no;
        String origin = new String();
        String destination = new String();

        if(write_carriage_document.carriage_line_list.size() > select_line_no){
            // Each line entry is a map keyed by "Origin" and "Destination"; a missing key yields
            // null here.
            origin = write_carriage_document.carriage_line_list.get(select_line_no).get("Origin");
            destination = write_carriage_document.carriage_line_list.get(select_line_no).get("Destination");
        }

        // Each key is a fixed slot in PrintFieldRecord. ReadCopyBillData reads the same slots,
        // so change both together.
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_LINE_ORIGINAL,origin);
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_LINE_DESTINATION,destination);
        // Each edit field's text is taken with toString, so the stored value is a plain string
        // snapshot of the moment of printing.
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_NAME,write_carriage_document.addresser_name_edit.getText().toString());
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_PHONE,write_carriage_document.addresser_telephone_number_edit.getText().toString());
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSER_ADDRESS,write_carriage_document.addresser_address_edit.getText().toString());

        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_NAME,write_carriage_document.addressee_name_edit.getText().toString());
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_PHONE,write_carriage_document.addressee_telephone_number_edit.getText().toString());
        print_field_record.SaveAutoWriteData(PrintFieldRecord.SAVE_ADDRESSEE_ADDRESS,write_carriage_document.addressee_address_edit.getText().toString());
    }

    /**
     * Shows the single dialog built in the constructor; repeated calls reuse it.
     */
    public void ShowDocumentAlertDialog(){
        bill_print_msg_dialog.show();
    }

    private List<Map<String, Object>> GetCarriagePrintItem() {
        List<Map<String, Object>> list = new ArrayList<>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("write_document_item", "打印");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("write_document_item", "打印复制");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("write_document_item", "保存");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("write_document_item", "保存复制");
        list.add(map);

        return list;
    }

    private List<Map<String, Object>> GetDocumentSetupItem() {
        List<Map<String, Object>> list = new ArrayList<>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("write_document_item", "打印选项");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("write_document_item", "打印机设置");
        list.add(map);

        return list;
    }
}
