/*
 * Activity that shows a live camera preview, lets the user choose a picture size, takes a photo,
 * saves it as a JPEG under /56Q/Image and hands its path back to the caller. The camera is opened
 * in surfaceCreated, its sizes are loaded into the spinner in surfaceChanged and it is released in
 * surfaceDestroyed. take_camera can be non-null only between surfaceCreated and surfaceDestroyed.
 * A capture runs from the button click to autofocus, then takePicture, then the picture callback,
 * which writes the file and finishes the activity; the button stays disabled while that chain
 * runs.
 */
package carriage.operate.publish;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldabex.main.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraView extends Activity implements SurfaceHolder.Callback
{
    private SurfaceView surface_view;
    private Spinner picture_size_spinner;
    private ImageButton return_button;
    private File image_file_directory;
    private Button take_picture_btn;
    private Camera take_camera;
    private List<Size> picture_size_list;
    private ArrayAdapter<String> picture_size_adapter;
    /**
     * Holds this activity so the Toast in surfaceCreated has a Context.
     */
    private CameraView camera_view_local;

    private OnClickListener click_listener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if (take_picture_btn == v && take_camera != null)
            {
                // Stays disabled until focus fails, the photo is saved or saving fails, so a
                // second tap cannot start another capture while one is in progress.
                take_picture_btn.setEnabled(false);
                take_camera.autoFocus(focus_callback);
            }
            else if (return_button == v)
            {
                setResult(RESULT_CANCELED, null);
                finish();
                overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
            }
        }
    };

    private PictureCallback picture_callback = new PictureCallback()
    {
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Callbacks from any camera other than the one currently held are ignored; onAutoFocus
            // makes the same check.
            if (take_camera == camera)
            {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date curDate = new Date(System.currentTimeMillis());
                String date_file_name = formatter.format(curDate);
                date_file_name = date_file_name + ".jpg";
                // The name is img_ followed by the yyyyMMddHHmmss time and .jpg, so two captures
                // within the same second share a name.
                File image_file = new File(image_file_directory.toString() + "/img_" + date_file_name);
                try
                {
                    image_file.createNewFile();
                    FileOutputStream image_file_stream = new FileOutputStream(image_file);
                    image_file_stream.write(data);
                    image_file_stream.close();
                    take_picture_btn.setEnabled(true);

                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    take_picture_btn.setEnabled(true);
                    // takePicture stops the preview, so it is restarted on both failure paths and
                    // after a successful write; on failure the activity stays open for another
                    // try.
                    take_camera.startPreview();
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    take_picture_btn.setEnabled(true);
                    take_camera.startPreview();
                    return;
                }
                take_camera.startPreview();

                // The caller receives the saved path under "image_file" with RESULT_OK; the return
                // button instead sends RESULT_CANCELED with no data.
                Intent intent = new Intent();
                intent.putExtra("image_file", image_file.toString());
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
            }
        }
    };

    private OnItemSelectedListener item_click_listener = new OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if (picture_size_spinner == parent)
            {
                // position indexes picture_size_list directly, which works because surfaceChanged
                // fills the adapter in the same order as that list.
                Parameters parameters = take_camera.getParameters();
                parameters.setPictureSize(picture_size_list.get(position).width,
                        picture_size_list.get(position).height);
                take_camera.setParameters(parameters);
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    private AutoFocusCallback focus_callback = new AutoFocusCallback()
    {
        public void onAutoFocus(boolean success, Camera camera)
        {
            if (camera == take_camera)
            {
                if (success)
                    take_camera.takePicture(null, null, picture_callback);
                else
                    take_picture_btn.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        surface_view = (SurfaceView) this.findViewById(R.id.surface_view_id);
        picture_size_spinner = (Spinner) findViewById(R.id.picture_size_spinner_id);
        picture_size_spinner.setOnItemSelectedListener(item_click_listener);

        return_button = (ImageButton) this.findViewById(R.id.return_button_id);
        return_button.setOnClickListener(click_listener);

        take_picture_btn = (Button) findViewById(R.id.take_picture_btn_id);
        take_picture_btn.setOnClickListener(click_listener);
        picture_size_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

        camera_view_local = this;

        image_file_directory = Environment.getExternalStorageDirectory();
        image_file_directory = new File(image_file_directory + "/56Q/Image");
        if (!image_file_directory.exists())
        {
            image_file_directory.mkdirs();
        }

        picture_size_spinner.setAdapter(picture_size_adapter);
        surface_view.getHolder().addCallback(this);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // 摄像头打开失败时不做处理
        if (take_camera == null || picture_size_list == null)
            return;
        // Cleared first because surfaceChanged can run more than once for a surface, and without
        // this each size would be listed again.
        picture_size_adapter.clear();
        for (int i = 0; i < picture_size_list.size(); i++)
            picture_size_adapter
                    .add(picture_size_list.get(i).width + " * " + picture_size_list.get(i).height);
        // Defaults to the first supported size, which matches the spinner's first entry.
        int item_position = 0;
        Parameters parameters = take_camera.getParameters();
        parameters.setPictureSize(picture_size_list.get(item_position).width,
                picture_size_list.get(item_position).height); /* 设置照片大小 */
        take_camera.setParameters(parameters);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Camera.open() opens the first back-facing camera and returns null if there is none;
            // that null, like any failure while opening or configuring, reaches the catch, which
            // only shows the busy message.
            take_camera = Camera.open();
            Parameters parameters = take_camera.getParameters();
            take_camera.setDisplayOrientation(90); // 设置此参数可以旋转90度
            picture_size_list = parameters.getSupportedPictureSizes();
            // JPEG quality runs from 1 to 100, so 10 gives small, heavily compressed files.
            parameters.setJpegQuality(10);
            // setDisplayOrientation turns only the preview; this makes the saved JPEG turned by
            // the same 90 degrees.
            parameters.setRotation(90);

            take_camera.setParameters(parameters);
            take_camera.setPreviewDisplay(holder);
            take_camera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(camera_view_local, "摄像头被占用，请关闭其他程序重试。", Toast.LENGTH_LONG).show();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (take_camera != null)
        {
            // The preview is stopped before release, and the field is cleared so the click handler
            // and the callbacks treat the camera as gone.
            take_camera.stopPreview();
            take_camera.release();
            take_camera = null;
        }
    }
}
