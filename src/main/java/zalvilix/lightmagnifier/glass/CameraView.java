/*
 * Shows an Android camera preview on a surface and keeps its orientation, zoom, preview size and
 * focus in step with the view. The activity hands in the camera with setCamera and itself with
 * set_main_activity. The surface callbacks then attach the holder, register the preview callback,
 * apply zoom, choose a preview size and start the preview. capture_view arms a one-shot flag, so
 * the next NV21 frame stops the preview and becomes a rotated bitmap for the activity. Pinch
 * gestures change zoom through the activity, so m_main_activity must be set before the surface
 * changes or a gesture starts.
 */
package zalvilix.lightmagnifier.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Set by the constructor so the static yuv_to_rotated_bitmap can reach a Context for its
	 * out-of-memory toast; the most recently built view wins.
	 */
	static CameraView CameraView_this;
	public SurfaceHolder m_holder;
	Camera m_camera;
	List<Camera.Size> m_supportedPreviewSizes;
	MagnifierActivi m_main_activity;
	/**
	 * Last surface size from surfaceChanged, reused by rotate_view when it picks a new preview
	 * size.
	 */
	int m_width = 800;
	int m_height = 480;
	/**
	 * Display rotation in degrees, which rotate_view cycles through 0, 90, 180 and 270; it drives
	 * setDisplayOrientation, aspect matching and bitmap rotation.
	 */
	int m_view_rotate = 90;
	/**
	 * Requested zoom index; apply_zoom clamps the value sent to the camera but leaves this field
	 * as it was set.
	 */
	int m_zoom = 24;
	/**
	 * Zero when the camera lacks zoom, which pins every pinch result to 0.
	 */
	int m_max_zoom = 0;
	/**
	 * Armed by capture_view and cleared by the next preview frame, so only one frame is captured
	 * per request.
	 */
	boolean m_one_time_capture_view = false;
	/**
	 * Product of the scale factors since the current pinch began; with m_begin_zoom it makes zoom
	 * relative to the start of the gesture.
	 */
	float m_saved_scale = 1;
	int m_begin_zoom = 24;

	/**
	 * Zoom steps per unit of accumulated scale change: a 1.5x spread adds (1.5 - 1) * 45 = 22.5,
	 * truncated to 22 steps.
	 */
	static final float ms_finger_zoom_sensitivity = 45.f;
	
	ScaleGestureDetector m_scale_detector; 
	
	Context m_context;
	
	@SuppressWarnings("deprecation")
	public CameraView(Context context, AttributeSet attrs)
	{   
	    super(context, attrs);
		CameraView_this = this;
		m_scale_detector = new ScaleGestureDetector(context, new MyScaleListener());
		setOnTouchListener(new MyOnTouchListener());

		m_context = context;
		m_holder = getHolder();
        m_holder.addCallback(this);
	}
	
	void set_main_activity(MagnifierActivi main_activity) {
		m_main_activity = main_activity;
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		process_for_camera_on_surface_created();
	}
	
	void process_for_camera_on_surface_created() {
		if (m_camera ==null) return;
		Camera.Parameters parameters = m_camera.getParameters();
		// get_bitmap_from_view converts only NV21 frames, so the format is fixed here before any
		// preview starts.
		parameters.setPreviewFormat(ImageFormat.NV21);
		m_camera.setParameters(parameters);
		
		m_camera.setDisplayOrientation(m_view_rotate);

		// A failure to attach the holder is ignored.
		try {
			m_camera.setPreviewDisplay(m_holder);
		}
		catch (IOException e) { }

	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (m_camera != null) {
			m_camera.stopPreview();
		}
	}
	
	public void setCamera(Camera camera)
	{
		m_camera = camera;
		// Layout is requested even when the camera is cleared; a null camera leaves m_max_zoom at
		// its previous value.
		requestLayout();
		
		if (m_camera == null) return;

		Camera.Parameters params = m_camera.getParameters();
		if (params.isZoomSupported()) {
			m_max_zoom = params.getMaxZoom();
		} else {
			m_max_zoom = 0;
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int i_format, int i_w, int i_h)
	{	
		m_width = i_w;
		m_height = i_h;
		process_for_camera_on_surface_changed();
	}
	
	
	void process_for_camera_on_surface_changed() {
		try	{
			if (m_camera ==null) return;
			// Zoom, preview size and focus are set before startPreview; any exception skips the
			// remaining steps silently, so the preview may stay stopped.
			register_view_callback();
			apply_zoom(m_zoom);
			set_view_size_to_nearest_aspect(m_width, m_height);
			
	        set_auto_focus();
			
			m_camera.startPreview();
		} catch (Exception e) {
			return;
		}
	}
	
	Camera.PreviewCallback m_viewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{	        	
			if (m_camera == null) return;
			// Only a capture request uses a frame; the preview is stopped first and left stopped
			// here, so the frozen image is this frame.
			if (m_one_time_capture_view)
			{
				m_one_time_capture_view = false;
				m_camera.stopPreview();

				// The bitmap is null if the format is not NV21 or conversion fails, and it is
				// passed on as is.
				Bitmap bitmap = get_bitmap_from_view(data, camera);
                m_main_activity.set_bitmap_to_freeze_view(bitmap);
			}
		}
	};

	void register_view_callback() {
		m_camera.setPreviewCallback(m_viewCallback);
	}
	
	int get_view_rotate() {
		return m_view_rotate;
	}
	
	void set_view_rotate(int i_rotate) {
		m_view_rotate = i_rotate;
	}
	
	void set_view_zoom_only_value(int i_view_zoom) {
		m_zoom = i_view_zoom;
	}
	
	int get_view_zoom() {
		return m_zoom;
	}
	
	
	void rotate_view() {
		if (m_camera == null) return;
		// Advances a quarter turn, wrapping 270 to 0.
		m_view_rotate += 90;
		if (m_view_rotate == 360) m_view_rotate = 0;
		m_camera.setDisplayOrientation(m_view_rotate);
		// The preview is stopped while the size is re-chosen for the new aspect, and the callback
		// is registered again before restarting.
		m_camera.stopPreview();
		set_view_size_to_nearest_aspect(m_width, m_height);
		register_view_callback();
		m_camera.startPreview();
	}
	
	
	void capture_view() {
		m_one_time_capture_view = true;
	}
	
	Bitmap get_bitmap_from_view(byte[] data, Camera camera) {
		Bitmap bitmap = null;
		try	{
			final Camera.Parameters parameters = camera.getParameters();
			final int width = parameters.getPreviewSize().width;
			final int height = parameters.getPreviewSize().height;

			// Any other format, or any exception, returns null; the frame is rotated by the
			// current m_view_rotate.
			if (parameters.getPreviewFormat() == ImageFormat.NV21) {
	        	final YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
	        	
	        	bitmap = yuv_to_rotated_bitmap(image, m_view_rotate);
			}
			
		} catch (Exception e) {
		}
		
		return bitmap;
	}
	
	
    /**
     * Writes one NV21 frame as a rotated JPEG under external storage, named by the activity
     * helpers, then asks the media scanner to index it; all failures are swallowed.
     */
    private void save_image_file_from_view(byte[] data, Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            if (parameters.getPreviewFormat() == ImageFormat.NV21)
            {
                YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
                String strExt = Environment.getExternalStorageDirectory().getAbsolutePath();
                MagnifierActivi.make_save_folder(strExt);
                String strFileName = MagnifierActivi.getFileNameFromCalendar();
                strFileName = MagnifierActivi.get_path_name(strExt, strFileName);

                File file = new File(strFileName);
                save_yuv_image_with_rotate(file, image, m_view_rotate);

                MagnifierActivi.scan_media_file(strFileName, m_context);
            }
        }
        catch (Exception e) {
        }
    }
	
	private void save_yuv_image(File file, YuvImage image) {
		try	{
			FileOutputStream filecon = new FileOutputStream(file);
			// Full-frame JPEG at quality 100 with no rotation; a failure returns quietly.
			image.compressToJpeg( 
		    		new Rect(0, 0, 
    		    image.getWidth(), image.getHeight()), 100, filecon);
		} catch (Exception e) {
			return;
		}
	}
	
	private boolean save_yuv_image_with_rotate(File file, YuvImage image, float i_rotate) {
		Bitmap result_bitmap;
		// A null bitmap from a failed conversion makes compress throw, which is caught and
		// reported as false.
		result_bitmap = yuv_to_rotated_bitmap(image, i_rotate);
		
		try	{
			FileOutputStream out = new FileOutputStream(file);
			result_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);	
			out.flush();
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	

	
	/**
	 * Converts through an in-memory JPEG at quality 100, decodes it with inSampleSize, then
	 * rotates it with a Matrix.
	 */
	private static Bitmap yuv_to_rotated_bitmap(YuvImage image, float rotate) {
		Bitmap finalBitmap = null;
		
		boolean b_try_next = true;
		int i_count = 0;
		
		int i_divide = 1;
		
		// on out of memory, retry with a larger sample size (up to 8)
		do {
			try	{
				Rect rect = new Rect();
				rect.bottom = image.getHeight();
				rect.top = 0;
				rect.left = 0;
				rect.right = image.getWidth();	        	
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    image.compressToJpeg(rect, 100,baos);
				BitmapFactory.Options options = new BitmapFactory.Options();	        	
				options.inSampleSize = i_divide;
		        Matrix matrix = new Matrix();
		        matrix.postRotate(rotate);
				byte[] dest = baos.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(dest, 0, dest.length, options);
				finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
				b_try_next = false;
			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
				// The toast shows the attempt number, 1 for the first failure; because the method
				// is static, a CameraView must already have been constructed.
				Toast.makeText(CameraView_this.m_context, 
						CameraView_this.m_context.getString(R.string.reduce_bitmap_for_out_of_memory) + " - " + (i_count + 1), 
                        Toast.LENGTH_SHORT).show();
			}
			
			// Any other exception also retries at the next size; after the attempt at 8 the value
			// becomes 16 and the loop exits, returning null if all four attempts failed.
			i_divide *= 2;
			i_count++;
			if (i_divide > 8) break;
		} while (b_try_next);

		return finalBitmap;
	}
	

	
	private void apply_zoom(int i_zoom) {
		if (m_camera ==null) return;
        Camera.Parameters params = m_camera.getParameters();
        // Without zoom support nothing changes, not even the slider.
        if(params.isZoomSupported()) 
        {
            int i_max_zoom = params.getMaxZoom();
            // The clamped value goes to both the camera and the slider; 40 with a max of 30
            // becomes 30.
            if (i_zoom > i_max_zoom) i_zoom = i_max_zoom;
            if (i_zoom < 0) i_zoom = 0;
            params.setZoom(i_zoom);
            m_camera.setParameters(params);
            m_main_activity.set_zoom_slider(i_zoom);
        }
	}

	void set_view_size_to_max(int i_width, int i_height) {
		if (m_camera == null) return;

		m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();

		Camera.Parameters parameters = m_camera.getParameters();
		if (m_supportedPreviewSizes == null) {
			parameters.setPreviewSize(i_width, i_height);
		} else {
			Camera.Size maxSize = null;
			int max_width = 0;
			int max_max_height = 0;
			// Each size replaces the pick if it is taller or wider than the current pick, so the
			// result depends on list order: for 1280x720 then 960x960, 960x960 wins.
			for(Camera.Size temp : m_supportedPreviewSizes) {
				if (temp.height > max_max_height) {
					max_width = temp.width;
					max_max_height = temp.height;
					maxSize = temp;
				}
				if (temp.width > max_width) {
					max_width = temp.width;
					max_max_height = temp.height;
					maxSize = temp;
				}
			}

			if (maxSize == null) {
				parameters.setPreviewSize(i_width, i_height);
			} else {
				parameters.setPreviewSize(maxSize.width, maxSize.height);
			}
		}

		requestLayout();
		// Focus mode goes on the same Parameters, so one setParameters call applies both size and
		// focus.
		set_auto_focus(parameters);
		m_camera.setParameters(parameters);
	}

	
	void set_view_size_to_nearest_aspect(int i_width, int i_height) {
        try {
			if (m_camera == null) return;

			m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();

			Camera.Parameters parameters = m_camera.getParameters();
			if (m_supportedPreviewSizes == null) {
				parameters.setPreviewSize(i_width, i_height);
			}
			else
			{
				// 가장 근방의 비율을 찾아 세팅함
				double dAspect = (m_view_rotate / 90) % 2 == 1 ? ((double) i_height) / ((double) i_width) : ((double) i_width) / ((double) i_height);

				// The target aspect swaps the view sides at 90 or 270, since sizes are compared as
				// width over height; a 480x800 view at 90 gives 800/480 ≈ 1.67, keeping 800x480
				// and skipping 640x480 (1.33) as more than 0.1 off.
				Camera.Size nearestSize = null;
				// Starting at 10000 means a height that far or farther off is never picked; ties
				// keep the earlier size because the comparison is strict.
				int difference_height = 10000;

				for (Camera.Size temp : m_supportedPreviewSizes) {
					double dCurAspect = temp.width / ((double) temp.height);
					if (Math.abs(dCurAspect - dAspect) > 0.1) continue;
					if (Math.abs(temp.height - i_height) < difference_height) {
						difference_height = Math.abs(temp.height - i_height);

						nearestSize = temp;
					}
				}

				if (nearestSize == null) {
					// 해상도 중 가장 i_height 에 가까운 것 하나 찾아 세팅함
					difference_height = 10000;

					for (Camera.Size temp : m_supportedPreviewSizes) {
						if (Math.abs(temp.height - i_height) < difference_height) {
							difference_height = Math.abs(temp.height - i_height);

							nearestSize = temp;
						}
					}

					if (nearestSize == null) {
						// Reached when the list is empty or every height is 10000 or more away.
						parameters.setPreviewSize(i_width, i_height);
					}
					else {
						parameters.setPreviewSize(nearestSize.width, nearestSize.height);
					}
				}
				else {
					parameters.setPreviewSize(nearestSize.width, nearestSize.height);
				}
			}

			// Any exception here is swallowed, and requestLayout is then skipped.
			m_camera.setParameters(parameters);
			requestLayout();
		} catch (Exception e) {
		}
	}

	
	
	void set_auto_focus() {
		if (m_camera == null) return;

		// Reads, edits and writes back the parameters, since the private overload only changes the
		// object it is given.
		Camera.Parameters parameters = m_camera.getParameters();
        set_auto_focus(parameters);
		m_camera.setParameters(parameters);
	}
	
	
	/**
	 * Prefers continuous video focus, then auto focus; a camera with neither keeps its own mode.
	 */
	private void set_auto_focus(Camera.Parameters parameters) {
        List<String> supportedModes = parameters.getSupportedFocusModes();
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
	}

	
	private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Each gesture starts from the current zoom with a fresh scale, so zoom follows the
			// total pinch rather than the last step.
			m_begin_zoom = m_zoom;
			m_saved_scale = 1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	float scaleFactor = detector.getScaleFactor();
        	m_saved_scale *= scaleFactor;
        	
        	// The cast truncates toward zero: from 24, a total 0.5x pinch gives -22.5, which
        	// becomes -22 and so zoom 2; the result is then clamped to [0, m_max_zoom].
        	int i_zoom_changed = (int)((m_saved_scale - 1) * ms_finger_zoom_sensitivity);
        	
        	int nIndex = m_begin_zoom + i_zoom_changed;
			if (nIndex > m_max_zoom) nIndex = m_max_zoom;
			if (nIndex < 0) nIndex = 0;
			m_main_activity.set_zoom(nIndex, true);

        	return true;
        }
	}
	
	
	class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// All touches go to the scale detector and are consumed, so the view handles no other
			// touch input.
			m_scale_detector.onTouchEvent(event);
			
			return true;
		}
		
	}
	
	
}
