/*
 * Scans bar codes or 2D codes from camera preview frames, looks each decoded code up on the server
 * and collects the returned bills in the list adapter. The preview callback crops each frame to
 * the rectangle SetFocusView derives from the view size and the selected code type, decodes it
 * with ZXing, then posts a query through the HTTP command, whose reply arrives in
 * InternetReturnNotify. The extension split from the decoded text is kept in a field between the
 * request and that reply. A new frame is requested through SetOneShotPreviewCallback after a
 * failed decode, an error reply, a bill the adapter accepts, or an adapter notification.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import count.StringOperate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;
import notify.PreviewCallbackNotify;

public class BillScanView extends Activity  implements InternetReturn,PreviewCallbackNotify
{
    /**
     * Intent extra key for the mode; its value must be UP_VEHICLE, DOWN_VEHICLE or GET_GOODS,
     * because scan_mode indexes the three string arrays below.
     */
    public static String SCAN_MODE = "scan_mode";
    public static int UP_VEHICLE = 0 ;
    public static int DOWN_VEHICLE = 1 ;
    public static int GET_GOODS = 2 ;

    private ListView scan_carriage_bill_list;
    private ScanCarriageBillBaseAdapter scan_carriage_bill_base_adapter;
    private SurfaceView scan_camera_view;
    private ScanCameraOperate scan_camera_operate;
    private ScanLineImageView scan_line_view;
    private BillScanView bill_scan_local ;
    private RadioButton scan_bar_code_item ;
    private RadioButton scan_2d_code_item ;
    private CheckBox apply_flash_light_check ;
    private ImageButton return_carriage_main_btn ;
    private Button scan_collate_btn ;
    private ProgressDialog query_bill_dialog ;

    /**
     * The three arrays are parallel and follow the order of the mode constants, so index 0, 1 and
     * 2 belong to the same mode in each.
     */
    private String [] scan_bill_list_view_title = { "装车扫描核对","卸车扫描核对","提货扫描核对"};
    /**
     * Sent as request_type in every query, chosen by scan_mode.
     */
    private String [] request_items = { "up_vehicle","down_vehicle","get_goods"};
    private String [] scan_titles = { "装车扫描","卸车扫描","提货扫描"};

    private HttpConnectedCommand http_carriage_bill_query_command ;

    private int scan_view_width ;
    private int scan_view_height ;
    private int scan_mode ;
    private ImageView imgView;

    /**
     * Crop rectangle in preview-frame pixels, written by SetFocusView and read by every preview
     * frame; all four are 0 until the view size is set.
     */
    private int dstLeft ;
    private int dstTop ;
    private int dstWidth ;
    private int dstHeight;
    /**
     * Extension of the most recent decode; InternetReturnNotify copies it into each returned bill,
     * so it always reflects the last request sent.
     */
    private String scan_code_extend ;

    private boolean query_status ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_code_layout);
        
        int width=getResources().getDisplayMetrics().widthPixels;
        int height=getResources().getDisplayMetrics().heightPixels;

        // A missing extra gives -1, which makes the title lookup below throw
        // ArrayIndexOutOfBoundsException, so the caller must pass a valid mode.
        scan_mode = getIntent().getIntExtra(SCAN_MODE, -1);
        scan_carriage_bill_base_adapter = new ScanCarriageBillBaseAdapter(this,ScanCarriageBillBaseAdapter.SCAN_MODE);
        // Lets the adapter ask for the next preview frame through ShotPreviewCallback.
        scan_carriage_bill_base_adapter.SetPreviewCallbackNotify(this);
        scan_collate_btn = (Button)findViewById(R.id.scan_collate_btn_id);
        scan_collate_btn.setOnClickListener(scan_click_listener);
        scan_carriage_bill_list = (ListView)findViewById(R.id.scan_carriage_bill_list_id);
        scan_carriage_bill_list.setAdapter(scan_carriage_bill_base_adapter);

        scan_camera_view = (SurfaceView)findViewById(R.id.scan_camera_view_id);
        scan_line_view = (ScanLineImageView)findViewById(R.id.scan_line_view_id);


        scan_bar_code_item = (RadioButton)findViewById(R.id.scan_bar_code_item_id);
        scan_2d_code_item = (RadioButton)findViewById(R.id.scan_2d_code_item_id);

        scan_bar_code_item.setOnCheckedChangeListener(scan_select_radio_button_listener);
        scan_2d_code_item.setOnCheckedChangeListener(scan_select_radio_button_listener);

        bill_scan_local = this;

        http_carriage_bill_query_command = new HttpConnectedCommand(bill_scan_local,"CarriageBillQuery.aspx",this,"POST");

        scan_camera_operate = new ScanCameraOperate(scan_camera_view, width, height, preview_callback,this);

        query_bill_dialog = new ProgressDialog(this);
        query_bill_dialog.setTitle("装车扫描");
        query_bill_dialog.setMessage("正在查询装车运单，请稍后。。。。。。");

        apply_flash_light_check = (CheckBox)findViewById(R.id.apply_flash_light_check_id);
        // The flash checkbox shares the radio listener, so toggling it also recomputes the focus
        // rectangle.
        apply_flash_light_check.setOnCheckedChangeListener(scan_select_radio_button_listener);

        imgView = (ImageView)findViewById(R.id.ImageView01);

        TextView title_textview = (TextView)findViewById(R.id.scan_layout_title_text_id);

        title_textview.setText(scan_titles[scan_mode]);




    }

    /**
     * Computes the crop rectangle from the view size: a tall, narrow strip for bar codes and a
     * near-square box for 2D codes. For a 1280x720 view in bar mode: top 25, height 662, left 128,
     * width 307.
     */
    private void SetFocusView()
    {
        if(scan_bar_code_item.isChecked())
        {
            dstTop = (int)(scan_view_height * 0.035f);
            dstHeight = (int)(scan_view_height * 0.92f);
            dstLeft = (int)(scan_view_width * 0.1);
            dstWidth =  (int)(scan_view_width * 0.24);
        }
        else
        if(scan_2d_code_item.isChecked())
        {
            // For a 1280x720 view: top 180, height 568-180=388, left (1280-388)/6=148, width
            // 1280-148*6=392.
            dstTop = (int)(scan_view_height * 0.25f);
            dstHeight = (int)(scan_view_height * 0.79f) - dstTop;
            dstLeft = (scan_view_width - dstHeight)/6 ;
            dstWidth =  scan_view_width - dstLeft * 6 ;
        }

        // Argument order is view height, view width, top, left, height, width.
        scan_line_view.SetScanRect(scan_view_height, scan_view_width, dstTop, dstLeft, dstHeight, dstWidth);

    }

    private View.OnClickListener  scan_click_listener = new View.OnClickListener() {

        public void onClick(View v) {
            if(scan_collate_btn == v)
            {
                Intent intent = new Intent(bill_scan_local,ScanBillListView.class);
                // Wraps the adapter's bill list in a one-slot Serializable holder so it can travel
                // as an Intent extra, together with the mode and its list title.
                FieldTextList field_text_list = new FieldTextList( 1 );
                List<Map<String,String>> scan_bill_list = scan_carriage_bill_base_adapter.GetScanBillList();
                field_text_list.SetObject(0,scan_bill_list);
                intent.putExtra("query_mode",scan_mode);
                intent.putExtra("query_title",scan_bill_list_view_title[scan_mode]);
                intent.putExtra("code_list", field_text_list);
                startActivity(intent);
            }

        }
    };

    private Camera.PreviewCallback preview_callback = new Camera.PreviewCallback() {

        @SuppressWarnings("deprecation")
        public void onPreviewFrame(byte[] data, Camera camera) throws IllegalArgumentException {

            try {

                // The frame is treated as scan_view_width by scan_view_height, so those sizes must
                // match the camera preview size for the crop to line up.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,scan_view_width,scan_view_height,
                        dstLeft,dstTop,dstWidth,dstHeight,false);

                Bitmap bmp = source.renderCroppedGreyscaleBitmapVertical() ;

                int [] bmp_pixels = new int[bmp.getWidth() * bmp.getHeight()];

                int w = bmp.getWidth() ;
                int h = bmp.getHeight() ;

                bmp.getPixels(bmp_pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());


                RGBLuminanceSource source_bmp = new RGBLuminanceSource(w,h,bmp_pixels);

                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source_bmp));

                MultiFormatReader reader = new MultiFormatReader();

                // Throws when no code is found in the crop; the catch then requests another frame,
                // so scanning continues until a decode succeeds.
                Result result = reader.decode(bitmap);

                query_bill_dialog.show();

                // a "-A..." suffix on the scanned text is the bill code extension
                int pos_on = result.getText().indexOf("-A");

                String scan_code;

                // The extension is split only when "-A" appears after the first character:
                // "12345-A2" gives code "12345" and extension "-A2", while a text starting with
                // "-A" is sent whole.
                if(pos_on > 0)
                {
                    scan_code_extend = result.getText().substring(pos_on);

                    scan_code = result.getText().substring(0,pos_on) ;
                }
                else
                {
                    scan_code_extend = null;
                    scan_code = result.getText();
                }

                // With no extension, String.valueOf(null) yields the text "null", which is what
                // the server receives as billcode_extend.
                String query_command = "request_type="+request_items[scan_mode] + "&query_billcode_order="+ URLEncoder.encode(scan_code, "UTF-8") +"&billcode_extend="+URLEncoder.encode(String.valueOf(scan_code_extend), "UTF-8")+"&user_id=8467&user_name=demo_user";
                http_carriage_bill_query_command.SendCommand("r.bills.example",null, query_command.getBytes(), "UTF-8",false);

                // Set while a request is outstanding and cleared by either reply callback.
                query_status = true ;


                // false selects scan_play.wav; the success sound is not played in the shown code.
                PlayScanSound(false);

            } catch (Exception e) {
                e.printStackTrace();

                // Re-arms the preview callback so the next frame is tried.
                scan_camera_operate.SetOneShotPreviewCallback() ;
            }

        }
    };

    private CompoundButton.OnCheckedChangeListener scan_select_radio_button_listener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Runs for the radio button being unchecked as well as the one being checked, and for
            // the flash checkbox.
            SetFocusView ();

            if(apply_flash_light_check == buttonView)
            {
                scan_camera_operate.ApplyFlashLight(isChecked);
            }
        }

    };

    /**
     * Until this is called, the view sizes are 0 and no frame has been requested; it sets the
     * sizes, recomputes the crop and asks for the first frame.
     */
    public void SetScanViewSize(int view_width,int view_height) {
        scan_view_width = view_width;
        scan_view_height = view_height;
        SetFocusView ();

        scan_camera_operate.SetOneShotPreviewCallback();
    }

    private void PlayScanSound(boolean scan_success )
    {
        try
        {
            // A new player is made per call and released by the completion listener once playback
            // ends.
            MediaPlayer scan_player = new MediaPlayer();

            String play_file_name ;

            if(scan_success)
            {
                play_file_name = "scan_success.wav";
            }
            else
            {
                play_file_name = "scan_play.wav";
            }

            AssetFileDescriptor scan_audio_file_descriptor=bill_scan_local.getAssets().openFd(play_file_name);

            scan_player.setDataSource(scan_audio_file_descriptor.getFileDescriptor(), scan_audio_file_descriptor.getStartOffset(), scan_audio_file_descriptor.getDeclaredLength());
            // The player no longer needs the descriptor once setDataSource has returned, so it is
            // closed at once.
            scan_audio_file_descriptor.close();
            scan_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            scan_player.prepare();

            scan_player.start();
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void InternetReturnNotify(
            HttpConnectedCommand http_connected, Object internet_return_data) {
        // The reply is expected to be a String; any other type throws ClassCastException.
        String internet_return_text = (String) internet_return_data;
        UnscrambleXml unscramble_xml = new UnscrambleXml();
        List<Map<String,String>> xml_field_list = new ArrayList<Map<String,String>>();

        query_bill_dialog.cancel() ;
        query_status = false ;
        // Replies containing "<root>" are parsed as XML bills; anything else is compared against
        // fixed status strings.
        if(internet_return_text.indexOf("<root>")>=0)
        {
            unscramble_xml.ReadXmlFile(internet_return_text, "CarriageBillItem", xml_field_list);

            if(xml_field_list.size() > 0)
            {
                for(int ri=0;ri<xml_field_list.size();ri++)
                {

                    Map<String,String> xml_field = xml_field_list.get(ri);
                    // Stamps each bill with the extension of the last scan and the current date
                    // before handing it to the adapter.
                    xml_field.put("OrderCodeExtend", scan_code_extend);
                    xml_field.put("ScanDate", StringOperate.GetNowDate());
                    xml_field_list.set(ri, xml_field);

                    // A new frame is requested only when the adapter accepts the bill; the
                    // status-text branches below do not request one here.
                    if(scan_carriage_bill_base_adapter.AddCarriageBill(xml_field_list.get(ri)))
                    {
                        scan_camera_operate.SetOneShotPreviewCallback();
                    }
                }
            }
            else
            {
                Toast.makeText(bill_scan_local, "无此单号", Toast.LENGTH_SHORT).show();
            }
        }
        else
        if(internet_return_text.equals("Vehicle Finish All"))
        {
            Toast.makeText(bill_scan_local, "件数全部已扫描完毕", Toast.LENGTH_SHORT).show();
        }
        else
        if(internet_return_text.equals("Up Vehicle Defeated"))
        {
            Toast.makeText(bill_scan_local, "件数添加失败", Toast.LENGTH_SHORT).show();
        }
        else
        if(internet_return_text.equals("no OrderCode"))
        {
            Toast.makeText(bill_scan_local, "无此单号", Toast.LENGTH_SHORT).show();
        }
        else
        if(internet_return_text.equals("OrderCode no up vehicle"))
        {
            Toast.makeText(bill_scan_local, "此单号未装车", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void ReturnErrorNotify(HttpConnectedCommand http_connected,
                                  int err_on, String ret_html) {
        // On failure the dialog is dismissed and scanning resumes with a fresh frame.
        query_bill_dialog.cancel() ;
        query_status = false ;
        scan_camera_operate.SetOneShotPreviewCallback() ;
    }

    /**
     * The progress callbacks have empty bodies; this screen shows no transfer progress.
     */
    @Override
    public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
                                          int upload_progress_max) {

    }

    @Override
    public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,
                                            int download_progress_max) {

    }

    @Override
    public void InternetUploadProgress(HttpConnectedCommand http_connected,
                                       int upload_progress_value) {

    }

    @Override
    public void InternetDownloadProgress(HttpConnectedCommand http_connected,
                                         int download_progress_value) {

    }

	@Override
	public void ShotPreviewCallback() {
		// Called by the adapter through PreviewCallbackNotify to resume scanning.
		scan_camera_operate.SetOneShotPreviewCallback();
	}

}
