/*
 * Runs the camera preview behind a SurfaceView for barcode scanning, driven by the SurfaceHolder
 * callbacks it registers in its constructor. surfaceCreated opens the camera, surfaceChanged sets
 * portrait rotation, NV21 preview, a preview size with the screen's ratio and a quarter of the
 * maximum zoom, then starts the preview, an autofocus timer and tells BillScanView the chosen
 * size. surfaceDestroyed stops the timer and releases the camera. Frames reach the caller's
 * PreviewCallback one at a time through SetOneShotPreviewCallback, which has to be called again
 * for each next frame.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import count.StringOperate;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// 扫描装车、到站条码操作
public class ScanCameraOperate implements SurfaceHolder.Callback{

	private SurfaceView scan_camera_view; // 扫描视图
	/**
	 * Null before surfaceCreated and after surfaceDestroyed; surfaceChanged and ApplyFlashLight
	 * use it unchecked, so they need the surface to exist.
	 */
	private Camera scan_camera;
	private int screen_width,screen_height; // 屏幕尺寸
	private SurfaceHolder holder;
	/**
	 * Reduced width-to-height factors of the screen, swapped so they line up with the camera's
	 * landscape preview sizes.
	 */
	private StringOperate.Volume screen_scale_size;
	private Camera.PreviewCallback scan_preview_callback; // 预览回调对象
	private BillScanView bill_scan_view; // 条码扫描显示窗口对象
	private Timer focus_timer; // 聚焦	
	// 构造函数
	public ScanCameraOperate(SurfaceView in_scan_camera_view,
			int in_screen_width,int in_screen_height,
			Camera.PreviewCallback in_scan_preview_callback,BillScanView in_bill_scan_view) {
		scan_preview_callback = in_scan_preview_callback;
		bill_scan_view = in_bill_scan_view;
		scan_camera_view = in_scan_camera_view;
		holder = scan_camera_view.getHolder();
		// 记录屏幕尺寸
		screen_width = in_screen_width;
		screen_height = in_screen_height;
		// 计算等比尺寸，在调整窗口大小的时候使用
		screen_scale_size = GetScale(in_screen_width,in_screen_height);
		// From here on the holder drives the camera through surfaceCreated, surfaceChanged and
		// surfaceDestroyed.
		holder.addCallback(this);
	}
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	// 设置预览参数
    	Camera.Parameters parameters = scan_camera.getParameters();
    	// 设置竖屏
    	parameters.setRotation(90);
    	// 设置照片格式
    	parameters.setPictureFormat(ImageFormat.JPEG);
    	// 设置预览照片格式
    	parameters.setPreviewFormat(ImageFormat.NV21);
    	// 获取与屏幕等比的支持尺寸
    	Camera.Size sel_size = GetRatioSize(parameters.getSupportedPreviewSizes(),
    			screen_scale_size);
    	parameters.setPreviewSize(sel_size.width,sel_size.height);
    	// A quarter of the camera's maximum zoom index, with integer division, e.g. a maximum of
    	// 60 gives 15.
    	parameters.setZoom(parameters.getMaxZoom()/4); // 拉近视图
    	// 设置摄像头参数
    	scan_camera.setParameters(parameters);
    	// 开始预览并旋转90度
    	scan_camera.startPreview();
    	scan_camera.setDisplayOrientation(90);
    	// 每3秒自动聚焦一次
    	if (focus_timer != null)
    		focus_timer.cancel();
    	// Any earlier timer is cancelled first, so repeated surfaceChanged calls do not stack
    	// several focus timers.
    	focus_timer = new Timer();
    	TimerTask camera_focus_task = new TimerTask(){
			@Override
			public void run() {
				scan_camera.autoFocus(null);
			}};
    	// First focus right away, then every 3000 ms on the timer's own thread.
    	focus_timer.schedule(camera_focus_task, 0, 3000);
    	// 设置扫描窗口显示尺寸
    	bill_scan_view.SetScanViewSize(sel_size.width,sel_size.height);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 当SurfaceView创建的时候，开启相机
		try{
			scan_camera = Camera.open();
			scan_camera.setPreviewDisplay(holder);
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The timer is stopped before the camera is released so no later task calls autoFocus on
		// it.
		focus_timer.cancel();
		scan_camera.stopPreview(); // 停止预览
		scan_camera.release(); // 释放相机
		scan_camera = null;
	}
	
	// 关联预览回调和聚焦操作
	public void SetFocusAndPreviewCallback()
	{

	}
	
	// 关联单次预览回调支持
	public void SetOneShotPreviewCallback(){
		if(scan_camera != null){
			// A one-shot callback fires for the next frame only, so the caller re-arms it after
			// handling each frame.
			scan_camera.setOneShotPreviewCallback(scan_preview_callback);
		}
	}
	
	// 根据设置尺寸比例选择支持的尺寸
	private Camera.Size GetRatioSize(List<Camera.Size> preview_size_list,StringOperate.Volume scale_volume)
	{
		int ri;
		Camera.Size preview_size;
		// Walks from the last size to the first and takes the first match; integer division means
		// near ratios match too, e.g. 1280x720 with factors 16 and 9 gives 80 and 80.
		for(ri = preview_size_list.size()-1;ri>= 0;ri--)
		{
			preview_size = preview_size_list.get(ri);
			int w = preview_size.width / scale_volume.volume_width;
			int h = preview_size.height / scale_volume.volume_height;
			if(w == h)
			{
				return preview_size;
			}
		}
		// No size has the screen's ratio: the camera's first size is used.
		return preview_size_list.get(0);
	}
	
	// 设置闪光灯
	public void ApplyFlashLight(boolean apply_bool)
	{
		// 获取摄像头参数
		Camera.Parameters parameters = scan_camera.getParameters();
		if(apply_bool)
        {
        	// 设置闪光灯
        	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }else{
        	// 关闭闪光灯
        	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
		// 设置摄像头参数
		scan_camera.setParameters(parameters);
	}
	
	// 根据屏幕宽和高计算等比尺寸
	private StringOperate.Volume GetScale(int in_screen_width,int in_screen_height)
	{
		StringOperate.Volume scale_size = new StringOperate.Volume();
		int rxi,ryi;
		// Searches factor pairs below 20 with the smaller width factor first; e.g. 720x1280 first
		// matches at rxi 9, ryi 16 (80 and 80), giving width 16 and height 9.
		for(rxi = 1;rxi < 20;rxi ++)
		{
			for(ryi = 1;ryi < 20;ryi ++)
			{
				int w = in_screen_width / rxi;
				int h = in_screen_height / ryi;
				if(w == h)
				{
					scale_size.volume_width = ryi;
					scale_size.volume_height = rxi;
					return scale_size;
				}
			}
		}
		// Null when no pair of factors below 20 gives equal quotients.
		return null;
	}
}
