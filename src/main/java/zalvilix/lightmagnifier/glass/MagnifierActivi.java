/*
 * Runs a live camera magnifier screen. It opens the device camera, hands it to a CameraView for
 * preview, and drives zoom, colour filter, flash, freeze-frame and picture saving from on-screen
 * buttons. onResume checks permissions, reads preferences, reopens the camera and reapplies the
 * saved zoom, rotation, filter and flash; onStop saves those settings and releases the camera.
 * Options persist in a private binary file through MagOption, preferences come from the default
 * SharedPreferences, and pictures are written as JPEG files into a folder under external storage.
 * Exiting with back may first show a rate dialog chosen from a stored run count, and two static
 * handlers reach the live instance through a static field.
 */
package zalvilix.lightmagnifier.glass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.melon.util.string_util;

import zalvilix.lightmagnifier.glass.ad.Admob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

public class MagnifierActivi extends Activity
{
	/**
	 * Set in onCreate to the newest instance. The static handlers and the static bitmap converter
	 * reach the activity only through this field, so it must be assigned before any of them can
	 * run.
	 */
	static MagnifierActivi MagnifierActivi_this;
	
	/**
	 * Appended to the external storage root by both get_path_name and make_save_folder, so
	 * changing it moves the folder and the new pictures together.
	 */
	static String magnifier_folder = "/Magnifier";
	
	Admob m_admob = null;
	 
	boolean m_inter_ad_success = false;
	
	SeekBar 	m_zoom_slider;
	
	ImageButton m_rotate_button_2;
	ImageButton m_filter_button_2;
	ImageButton m_picture_button_2;
	ImageButton m_flash_button_2;
	ImageButton m_freeze_button_2;
	ImageButton m_option_button_2;
	
	
	CameraView  m_camera_view;
	ZoomImageView m_freeze_view;
	TextView	m_zoom_text;
	
	/**
	 * Filled in ProcessOnResume from the camera's supported flash modes. Torch support decides
	 * both whether the flash button is shown and which mode FlashOnOff steps to.
	 */
	boolean		m_support_flash_torch_mode = false;
	boolean     m_support_flash_on_mode = false;
	/**
	 * Busy flag shared by picture taking, autofocus and the flash toggle. It is set when
	 * takePicture or autoFocus starts and cleared in their callbacks and in onStop, so a second
	 * request made while one is pending is ignored.
	 */
	boolean 	m_bLocked = false;

	enum FLASH_MODE
	{
		FLASH_MODE_OFF,
		FLASH_MODE_ON,
		FLASH_MODE_TORCH,
	};
	
	/**
	 * Only the in-memory flash state. Just the torch on/off part is copied into
	 * m_mag_option.m_turn_on_flash for the next resume.
	 */
	FLASH_MODE 	m_flashMode = FLASH_MODE.FLASH_MODE_OFF;		
	public Camera m_camera = null;
	
	final static int FILTER_NONE = 0;
	final static int FILTER_NEGATIVE = 1;
	final static int FILTER_MONO = 2;
	
	/**
	 * Current colour effect, one of the FILTER_ constants. OnChangeViewFilter steps it from NONE
	 * to NEGATIVE to MONO and then back to NONE.
	 */
	int m_view_filter_mode = FILTER_NONE;
	

	/**
	 * Non-null only while a frozen image is shown. While it is set, TakeAPicture saves this bitmap
	 * instead of asking the camera for a shot.
	 */
	Bitmap m_freeze_bitmap = null;
	
	/**
	 * Tells what the next freeze click does. True means the preview is live and the click freezes
	 * it; false means an image is frozen and the click, or the back key, returns to live preview.
	 */
	boolean m_do_freeze = true;
	
	/**
	 * Held only while the keep-screen-on preference is set; it is taken in onResume and dropped in
	 * onPause.
	 */
	PowerManager.WakeLock m_wl = null;
	
	MagOption m_mag_option = new MagOption();
	
	/**
	 * Refilled from the default SharedPreferences on each resume; the field defaults match the
	 * defaults passed in read_preference.
	 */
	class PreferenceOption
	{
		boolean m_keep_screen_on = false;
		boolean m_show_rotate_button = true;
	}
	
	PreferenceOption m_preference_option = new PreferenceOption();
	
	/**
	 * True when the check in onResume found the camera permission missing, so a later grant must
	 * reopen the camera that failed to open.
	 */
	boolean m_camera_permission_is_off_on_check = false;
	
    private static final int REQUEST_CODE_PREFERENCES = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        MagnifierActivi_this = this;
        
        ((MagnifierApp) getApplicationContext()).SetActivity(this);
               
        // Runs before setContentView because requestWindowFeature inside SetFullScreen only takes
        // effect before content is set.
        SetFullScreen();
       
        setContentView(R.layout.main);
       
        m_freeze_view = findViewById(R.id.freeze_view);
        
        m_camera_view = findViewById(R.id.camera_view);   
       
        m_rotate_button_2 = findViewById(R.id.rotate_2);
        m_picture_button_2 = findViewById(R.id.shot_2);
        m_flash_button_2 = findViewById(R.id.flash_2);
        m_freeze_button_2 = findViewById(R.id.freeze_2);
        m_filter_button_2 = findViewById(R.id.filter_2);
        m_option_button_2 = findViewById(R.id.option_2);
        
        m_zoom_slider = findViewById(R.id.zoom_slider);
        
        m_zoom_text = findViewById(R.id.zoom_text);
        
        // The view gets the activity before the camera opens, since open_camera hands the camera
        // to it right away.
        m_camera_view.set_main_activity(this);
        
        open_camera();
        
        SetButtonHandler();

        m_admob = new Admob(this, R.id.ad_layer,  R.string.ad_unit_id, R.anim.in_animation);

        ActivateAdView();
    }
    
    /**
     * Drops any held camera first, so m_camera is null when the open is attempted. On failure
     * m_camera stays null and the view is given null.
     */
    void open_camera()
    {
    	release_camera();
    	
        if (m_camera == null)
        {
	        try
	        {
	        	m_camera = Camera.open();
	        } 
	        catch (RuntimeException ex)
	        {
	        	// Opening also fails when the permission is missing. Limiting the toast to the
	        	// granted case keeps a permission denial, which the request in onResume handles,
	        	// from showing a camera-in-use message.
	        	if (ContextCompat.checkSelfPermission(this,
	        	        Manifest.permission.CAMERA)
	        	        == PackageManager.PERMISSION_GRANTED)
	        	{
	        		// sure camera is already used.
	        		Toast.makeText(MagnifierActivi_this, getString(R.string.camera_already_used), Toast.LENGTH_LONG).show();
	        	}
	        }
	       
	        m_camera_view.setCamera(m_camera);  
        }
    }
    
    /**
     * Used on resume. Unlike open_camera, it keeps a camera that is still held and stays silent
     * when opening fails, leaving m_camera null so the button handlers return early.
     */
    void open_camera_if_released()
    {
        if (m_camera == null)
        {
	        try
	        {
	        	m_camera = Camera.open();
	        } 
	        catch (RuntimeException ex)
	        {
	        	
	        }
	       
	        m_camera_view.setCamera(m_camera);  
        }
    }
    
    /**
     * Acts only after onResume flagged a missing camera permission, and the flag is cleared first
     * so a repeat grant does nothing. The camera is reopened and the view's surface-created and
     * surface-changed steps are replayed by hand for it.
     */
    void open_camera_after_permission()
    {
    	if (m_camera_permission_is_off_on_check)
    	{
    		m_camera_permission_is_off_on_check = false;
    		
    		release_camera();
    		
    		open_camera_if_released();
    		
    		m_camera_view.process_for_camera_on_surface_created();
    		
    		m_camera_view.process_for_camera_on_surface_changed();
    	}
    }
    
    private boolean have_camera_permission()
    {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * Below API 23 permissions are granted at install, so nothing is asked. Camera and storage are
     * requested together whenever either one is missing, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void check_permission_and_show_dialog() 
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
            int have_camera_permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            
            int have_storage_permission = ContextCompat.checkSelfPermission(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE);
            
            if (have_camera_permission != PackageManager.PERMISSION_GRANTED ||
            	have_storage_permission != PackageManager.PERMISSION_GRANTED)
            {
            	m_camera_permission_is_off_on_check = 
            			(have_camera_permission != PackageManager.PERMISSION_GRANTED);

            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, 
            			Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_RESULT);
            }
    	}
    }
    
    final int MY_PERMISSIONS_REQUEST_RESULT = 10001;  
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
    	switch(requestCode)
    	{
    	case MY_PERMISSIONS_REQUEST_RESULT:
    		
    		// Results follow the order of the requested array, camera first and storage second. An
    		// empty array, as when the request is interrupted, falls to the else branch and ends
    		// the activity.
    		if (grantResults.length > 1 && 
    			grantResults[0] == PackageManager.PERMISSION_GRANTED && 
    			grantResults[1] == PackageManager.PERMISSION_GRANTED)
    		{
    			open_camera_after_permission();
    		}
    		else
    		{
    		    Toast.makeText(this, "If it is not allowed, you can 'NOT' use app", Toast.LENGTH_SHORT).show();
    		    
    		    if (!this.isFinishing())
    		    {
    		    	finish();
    		    }
    		}
    		break;
    	}
    }

    @Override
    public void onResume()
    {
    	super.onResume(); 
    	
    	m_admob.resume();
    	
    	check_permission_and_show_dialog();
    	// Preferences must be read before ProcessOnResume and LockScreenPower, which use the
    	// rotate-button and keep-screen-on values. load_option must come before ProcessOnResume so
    	// the saved flash and filter it reapplies are already in m_mag_option.
    	read_preference();
    	
    	open_camera_if_released();
    	
    	load_option();
    	 
    	// Returns at once when no camera could be opened, leaving the slider and the flash state
    	// as they were.
    	ProcessOnResume(m_camera);
    	
    	LockScreenPower();
    }

    
    @Override
    public void onPause()
    {
    	// Pairs with LockScreenPower in onResume, so the screen is free to dim while the activity
    	// is not in front.
    	ReleaseScreenPower();
    	
    	m_admob.pause();
    	
    	super.onPause();        
    }
    
    @Override
    protected void onStop()
    {       
        // Saving comes before the release because save_option reads rotation and zoom from the
        // camera view. The camera is handed back while stopped, and onResume reopens it.
        save_option();
        
        release_camera();
        // a picture still pending on the released camera never answers
        m_bLocked = false;
        
    	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {    
    	m_admob.destroy();
    	
    	super.onDestroy();
    }
    
    /**
     * Called on every back-key exit path and counts this run, so m_run_count grows once per such
     * exit and not on other ways of leaving. The count feeds show_rate_condition on the next exit.
     */
    void must_call_function_on_destroy()
    {
        inc_run_count_and_save_option();          
        release_camera();   	
    }
    
    @Override
    public void onBackPressed()
    {   	
    	do_finish_process();
    }
    
	/**
	 * Static handler bound to the looper of the thread that loaded the class. It forwards message
	 * 0 to the current instance, so the dialog is shown on a later pass of that looper rather than
	 * inside the caller.
	 */
	private static Handler ms_show_dialog_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				MagnifierActivi_this.show_rate_dialog();
			}
		}
	};
    
    /**
     * With an image frozen, the back key only unfreezes. With live preview it either shows the
     * rate dialog, whose buttons finish the activity, or releases the camera, counts the run,
     * saves and finishes.
     */
    void do_finish_process()
    {
    	if (m_do_freeze)
    	{
    		if (show_rate_condition())
    		{
    			OnRequestShowRateDialog();
    		}
    		else
    		{
    			if (!isFinishing())
    			{
    				release_camera();          
    				
    				must_call_function_on_destroy();
    				
    				finish();
    			}
    		}
    	}
    	else
    	{
    		on_freeze_button_click();   		
    	}
    }
    
    /**
     * Detaches the camera from the view and clears the preview callback before release, so no
     * preview frame reaches the callback afterwards. It leaves m_camera null, which the click
     * handlers test.
     */
    void release_camera()
    {
        if (m_camera != null)
		{
			m_camera_view.setCamera(null);
			m_camera.setPreviewCallback(null);
			m_camera.release();
			m_camera = null;
		}
    }
    
    /**
     * Example: counts 2, 5 and 9 ask; 10 through 13 do not; 14, 19 and 24 do, because 14 + 1 = 15
     * is divisible by 5. Once m_do_not_show_again is 1, it never asks.
     */
    boolean show_rate_condition()
    {
    	if (m_mag_option.m_do_not_show_again == 1)
    	{
    		return false;
    	}
    	
    	int run_count = m_mag_option.m_run_count;
    	
    	// ask at run counts 2, 5 and 9, then at every fifth run after 10
    	if (run_count > 10)
    	{
    		return (run_count + 1) % 5 == 0;
    	}
    	
    	return run_count == 2 || run_count == 5 || run_count == 9;
    }
    
    private void inc_run_count_and_save_option()
    {
    	m_mag_option.m_run_count++;
    	save_option();
    }
    
    /**
     * Copies the view's current rotation and zoom into the options before writing them, so the
     * file holds what the user last saw.
     */
    private void save_option()
    {
    	m_mag_option.m_view_rotate = m_camera_view.get_view_rotate();
    	m_mag_option.m_view_zoom = m_camera_view.get_view_zoom();
    	save_data();
    }
    
    private void load_option()
    {
    	load_data();
    	m_camera_view.set_view_rotate(m_mag_option.m_view_rotate);
    	m_camera_view.set_view_zoom_only_value(m_mag_option.m_view_zoom);
    }
    
    /**
     * Writes the whole MagOption through a DataOutputStream to a file in app-private storage,
     * replacing its old content. Any failure is swallowed, so the settings are simply not saved
     * that time.
     */
    private void save_data()
    {
    	try
    	{
    		FileOutputStream fos = openFileOutput("save_file.bin", MODE_PRIVATE);
    		DataOutputStream dos = new DataOutputStream(fos);
    		m_mag_option.save(dos);
    		dos.close();
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * A missing file throws and an empty one returns early; both leave the MagOption values
     * untouched, as on first run. MagOption.load reads back what MagOption.save wrote.
     */
    private void load_data()
    {
    	try
    	{
    		FileInputStream fis = openFileInput("save_file.bin");
    		
    		if (fis.available() == 0)
    		{
    			fis.close();
    			return;
    		}
    		
    		DataInputStream dis = new DataInputStream(fis);
    		m_mag_option.load(dis);
    		dis.close();
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    static final private int RATE_DIALOG = 1;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
        switch (id) 
        {
        case RATE_DIALOG:
        	dialog = new AlertDialog.Builder(this)
        				.setIcon(R.drawable.icon)
            			.setTitle(R.string.dialog_title)
            			.setMessage(R.string.dialog_message)
            			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
            			{
            				public void onClick(DialogInterface dialog, int which) 
            				{
            					// "Rate" and "no" both set m_do_not_show_again before
            					// must_call_function_on_destroy saves, so the choice reaches the
            					// file. "Later" leaves the flag alone, so the dialog returns at
            					// the next qualifying run count.
            					m_mag_option.m_do_not_show_again = 1;
            					open_google_market();
            					
                                if (!isFinishing())
                	    		{
                                	must_call_function_on_destroy();
                            		finish();
                	    		}
            				}
            			})
            			.setNeutralButton(R.string.dialog_later, new DialogInterface.OnClickListener() 
            			{

            				public void onClick(DialogInterface dialog,
            						int which) 
            				{
            					if (!isFinishing())
                	    		{
                					must_call_function_on_destroy();
                            		finish();
                	    		}
            				}
            			})

            			.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
            			{

            				public void onClick(DialogInterface dialog,
            						int which)
            				{
            					m_mag_option.m_do_not_show_again = 1;
                                if (!isFinishing())
                	    		{
                                	must_call_function_on_destroy();
                            		finish();
                	    		}          	
            				}
            			})
            			.setOnCancelListener
            			(new OnCancelListener() 
            			{
                            @Override
            				public void onCancel(DialogInterface dialog) 
            				{
                                // called when user presses the 'BACK' key, 
            					// not called on canceling by touch event outside the dialog.
                                if (!isFinishing())
                	    		{
                                	must_call_function_on_destroy();
                            		finish();
                	    		}
            				}
            			}
            			)
            			.create();
        	break;
        default:
        	dialog = null;
        	break;
        }
        
		return dialog;
    }
    
	/**
	 * Opens the store listing of this package through the market URI scheme. When no app handles
	 * it the exception is swallowed, and the positive button still finishes the activity.
	 */
	private void open_google_market()
    {
    	try
        {               
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=zalvilix.lightmagnifier.glass"));
            startActivity(intent);
        }
        catch (Exception e)
        {
        	                 
        }
    }
	
	public static void scan_media_file(String strFileName, Context mainActivity)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.parse("file://" + strFileName));
		mainActivity.sendBroadcast(intent);
	}
	
	/**
	 * Example: base path B and name N give B/Magnifier/N.jpg.
	 */
	public static String get_path_name(String strBasePath, String strFileName)
	{
		return strBasePath + magnifier_folder + "/" + strFileName + ".jpg";
	}
	
	/**
	 * mkdir creates only the last level and returns false when the folder already exists. The
	 * result is not checked, so a missing folder shows up later as a failed file write.
	 */
	public static void make_save_folder(String strBasePath)
	{
		String path = strBasePath + magnifier_folder;
		File dir = new File(path);
		dir.mkdir();
	}
	
	/**
	 * Returns false when the data cannot be decoded or rotated, or when the write fails; that lets
	 * the picture callback fall back to writing the raw bytes. The JPEG is re-encoded at quality
	 * 100.
	 */
	private boolean save_image_file_with_rotate(File file, byte[] data, float rotate)
	{
		FileOutputStream fos = null;
		
		boolean ret = false;
		
		try
		{
			Bitmap bitmap = convertImageToRotatedBitmap(data, rotate);
			
			if (bitmap == null)
			{
				return ret;
			}
				
			fos = new FileOutputStream(file);
			
			boolean saved = bitmap.compress(CompressFormat.JPEG, 100, fos);
			
			fos.flush();
			
			fos.close();
			
			
			ret = saved;
		}
		catch(Exception e)
		{
			ret = false;
			try { if (fos != null) fos.close(); } catch (Exception close_e) { }
		}
		
		return ret;
	}
	
	/**
	 * Writes the camera's bytes unchanged, so the image keeps the camera's orientation rather than
	 * the view rotation.
	 */
	private boolean save_image_file(File file, byte[] data)
	{
		FileOutputStream fos = null;
		
		boolean ret = false;
		
		try
		{
			fos = new FileOutputStream(file);
			
			fos.write(data);
			
			fos.flush();
			
			fos.close();
			
			ret = true;
		}
		catch(Exception e)
		{
			ret = false;
			try { if (fos != null) fos.close(); } catch (Exception close_e) { }
		}
		
		return ret;
	}
	
	/**
	 * Month is offset by one because Calendar months count from zero. Fields are not zero-padded,
	 * so 5 seconds shows as 5, and the milliseconds come from a separate clock read rather than
	 * from the Calendar.
	 */
	static String getFileNameFromCalendar()
	{
		Calendar calendar = Calendar.getInstance();
		
		long lTime = System.currentTimeMillis();
		
		int ms = (int)(lTime % 1000);
		
		String strFileName = String.format("picture_%d_%d_%d_%d_%d_%d_%d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				ms);
		return strFileName;
	}
    
	/**
	 * Decodes the data, makes a same-size scaled copy, then rotates it. There is no try block, so
	 * a failed decode reaches the caller as an exception.
	 */
	static Bitmap convertImageToRotatedBitmap_old(byte[] data, float rotate)
	{	
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  
		
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		return rotatedBitmap;
	}
      
    /**
     * The rotation is in degrees, and createBitmap sizes the output to the turned bounds, so 90
     * turns a 4000x3000 image into 3000x4000. An undecodable array gives a null bitmap whose
     * getWidth throws, caught here as null. Running out of memory also returns null and shows a
     * toast through the static activity field.
     */
    static Bitmap convertImageToRotatedBitmap(byte[] data, float rotate)
    {   
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        
        try
        {
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  
	        
	    	Matrix matrix = new Matrix();
	    	
	    	matrix.postRotate(rotate);
	    	
	    	rotatedBitmap = Bitmap.createBitmap(bitmap,  0,  0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch(Exception e)
        {
        	rotatedBitmap = null;
        }
        catch(OutOfMemoryError e)
        {
        	rotatedBitmap = null;
        	Toast.makeText(MagnifierActivi_this, MagnifierActivi_this.getString(R.string.out_of_memory), Toast.LENGTH_SHORT).show();
        }

        return rotatedBitmap;
    }
    
	/**
	 * Saves the frozen image instead of a new camera shot, using the same folder and naming as
	 * camera pictures. The media scan runs only after a successful write.
	 */
	void write_freeze_bitmap_to_file()
	{
		OutputStream outStream = null;

		String strBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		make_save_folder(strBasePath);
				
		String strFileName = get_path_name(strBasePath, getFileNameFromCalendar());
		
		boolean ret = false;
		
		File file = new File(strFileName);
		
		try 
		{        	
			outStream = new FileOutputStream(file);
			boolean saved = m_freeze_bitmap.compress(CompressFormat.JPEG, 100, outStream);
			
			outStream.flush();
			outStream.close();
			
			ret = saved;
		} 
		catch (Exception e) 
		{
			try { if (outStream != null) outStream.close(); } catch (Exception close_e) { }
		}
		
		make_picture_result_toast(strFileName, ret);
		
		if (ret)
		{
			scan_media_file(strFileName, this);
		}
	}
	
	/**
	 * On success the toast shows the full path appended to the saved message.
	 */
	void make_picture_result_toast(String strFileName, boolean shot_success)
	{
		if (shot_success)
		{
			Toast.makeText(this, 
				this.getString(R.string.picture_saved) + strFileName, 
				Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this,
				this.getString(R.string.picture_failed), 
				Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A new MediaActionSound is made on each call. It is played only for frozen-image saves;
	 * takePicture is called with a null shutter callback.
	 */
	void play_shutter_sound()
	{
		MediaActionSound mediaActionSound = new MediaActionSound();
		mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
	}
	
	void rotate_preview()
	{
		m_camera_view.rotate_view();
	}
	
	/**
	 * Runs when the camera delivers the JPEG. It saves the picture rotated by the view's current
	 * rotation, falling back to the raw bytes, then restarts the preview, which stops after a
	 * picture is taken. Finally it clears m_bLocked so another shot or focus may start.
	 */
	PictureCallback m_picture_callback = new PictureCallback()
    {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			try 
			{
				String strBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				
				make_save_folder(strBasePath);
						
				String strFileName = get_path_name(strBasePath, getFileNameFromCalendar());
				
				boolean ret = false;
				
				File file = new File(strFileName);
				
				ret = save_image_file_with_rotate(file, data, m_camera_view.m_view_rotate);
				
				// fall back to the raw jpeg data when rotating fails
				if (ret == false)
				{
					ret = save_image_file(file, data);
				}
				
				make_picture_result_toast(strFileName, ret);
				
				if (ret)
				{
					scan_media_file(strFileName, MagnifierActivi.this);
				}

				m_camera.startPreview();
				
			} 
			catch (Exception e) 
			{
				// if failed.
				m_camera.startPreview();
			}
			
			m_bLocked = false;
		}
    };
    
    
    /**
     * With a frozen image, the bitmap is saved at once. Otherwise a camera shot starts only when
     * no shot or autofocus is pending and a camera is open, and m_picture_callback clears the
     * lock.
     */
    public void TakeAPicture()
    {
    	if (m_freeze_bitmap != null)
    	{
    		write_freeze_bitmap_to_file();
    		play_shutter_sound();
    	}
    	else
    	{
	    	if (m_bLocked == false)
	    	{
		    	if (m_camera != null)
		    	{
		    		m_bLocked = true;    		
		            
		            try
		            {	
		            	m_camera.takePicture(null, null, null, m_picture_callback);
		            }
		            catch(Exception e)
		        	{
		            	m_camera.startPreview();
		        	}		            
		    	}
	    	}
    	}
    }
    
    
    AutoFocusCallback m_auto_focus_callback = new AutoFocusCallback()
    {
		@Override
		public void onAutoFocus(boolean success, Camera camera) 
		{
			m_bLocked = false;
		}
    };
    
    /**
     * Autofocus shares m_bLocked with picture taking, so focus and shot never overlap. The lock
     * clears in m_auto_focus_callback whether or not focus succeeded.
     */
    public void StartFocus()
    {
    	if (m_bLocked == false)
    	{
	    	if (m_camera != null)
	    	{
	    		m_bLocked = true;    		
	    		m_camera.autoFocus(m_auto_focus_callback);            	
	    	}
    	}
    }
    
    public void on_freeze_button_click()
    {
    	if (m_do_freeze) // freeze
        {
        	do_freeze();
        }
        else // unfreeze
        {
        	undo_freeze();  
        }
    }
    
    /**
     * The flag flips before the capture, so the next click or back press unfreezes. Buttons are
     * hidden so only the freeze and shot controls stay usable on the still image.
     */
    void do_freeze()
    {
    	m_do_freeze = false;
    	    	
    	m_camera_view.capture_view();
		hide_buttons_for_freeze();
    }
    
    /**
     * Restarting the preview and re-registering the view callback bring back the live image.
     * hide_freeze_view clears m_freeze_bitmap, so TakeAPicture uses the camera again.
     */
    void undo_freeze()
    {
    	m_do_freeze = true;
    	
		m_camera.startPreview();
		m_camera_view.register_view_callback();
		hide_freeze_view();
		show_buttons_for_freeze();   		
    }
    
    void hide_freeze_view()
    {
    	m_freeze_bitmap = null;
    	
    	m_freeze_view.setVisibility(View.GONE);
    }
    
    /**
     * A null capture undoes the freeze at once, so live preview and the buttons return before the
     * failure toast appears.
     */
    void set_bitmap_to_freeze_view(Bitmap capture_bitmap)
    {
    	if (capture_bitmap != null)
    	{
    		m_freeze_bitmap = capture_bitmap;
    		
	    	m_freeze_view.setImageBitmap(capture_bitmap);
	    	m_freeze_view.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		undo_freeze();
    		
    		Toast.makeText(this, 
        			this.getString(R.string.freeze_failed), 
        			Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * The rotate and flash buttons are shown only when the preference allows rotation or the
     * camera has a torch, so buttons hidden for those reasons stay hidden after unfreezing.
     */
    void show_buttons_for_freeze()
    {
    	m_zoom_slider.setVisibility(View.VISIBLE);
    	
    	if (m_preference_option.m_show_rotate_button)
    	{
    		m_rotate_button_2.setVisibility(View.VISIBLE);
    	}
    	
    	m_filter_button_2.setVisibility(View.VISIBLE);
    	m_option_button_2.setVisibility(View.VISIBLE);
    	
    	if (m_support_flash_torch_mode)
		{
    		m_flash_button_2.setVisibility(View.VISIBLE);
		} 
    }
    
    /**
     * The slider and the option button become INVISIBLE and keep their layout space; the other
     * buttons become GONE.
     */
    void hide_buttons_for_freeze()
    {
    	m_zoom_slider.setVisibility(View.INVISIBLE);
    	
    	if (m_preference_option.m_show_rotate_button)
    	{
    		m_rotate_button_2.setVisibility(View.GONE);
    	}
    	
    	m_filter_button_2.setVisibility(View.GONE);
    	
    	m_option_button_2.setVisibility(View.INVISIBLE);
    	
    	
    	if (m_support_flash_torch_mode)
		{
    		m_flash_button_2.setVisibility(View.GONE);
		} 
    }
    
    /**
     * Each click moves one step through the filter cycle and applies the matching camera colour
     * effect. The second switch mirrors the resulting mode into m_mag_option, so save_option
     * stores it and set_view_filter_as_saved restores it on the next resume.
     */
    public void OnChangeViewFilter()
    {
    	try
    	{
    	    Parameters parameters = m_camera.getParameters();
    	    switch(m_view_filter_mode)
    	    {
    	    case FILTER_NONE:
    	    	parameters.setColorEffect(Parameters.EFFECT_NEGATIVE);
    	    	m_view_filter_mode = FILTER_NEGATIVE;
    	    	break;
    	    case FILTER_NEGATIVE:
    	    	parameters.setColorEffect(Parameters.EFFECT_MONO);
    	    	m_view_filter_mode = FILTER_MONO;
    	    	break;
    	    case FILTER_MONO:
    	    	parameters.setColorEffect(Parameters.EFFECT_NONE);
    	    	m_view_filter_mode = FILTER_NONE;
    	    	break;
    	    }
    	    
    	    
    	    m_camera.setParameters(parameters);  
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	switch(m_view_filter_mode)
	    {
	    case FILTER_NONE:
	    	m_mag_option.m_view_filter_mode = FILTER_NONE;
	    	break;
	    case FILTER_NEGATIVE:
	    	m_mag_option.m_view_filter_mode = FILTER_NEGATIVE;
	    	break;
	    case FILTER_MONO: 
	    	m_mag_option.m_view_filter_mode = FILTER_MONO;
	    	break;
	    }
    }
    
	/**
	 * With torch support, OFF and ON both go to TORCH, and TORCH goes to OFF. Without it, OFF goes
	 * to ON and ON goes back to OFF. Nothing happens while m_bLocked is set or when no camera is
	 * open.
	 */
	public void FlashOnOff()
	{
		if (m_bLocked == false)
		{
			if (m_camera != null)
			{
				switch(m_flashMode)
				{
				case FLASH_MODE_OFF:
					if (m_support_flash_torch_mode)
					{
						GotoFlashModeTorch();
					}
					else
					{
						GotoFlashModeOn();
					}
					break;
				case FLASH_MODE_ON:
					if (m_support_flash_torch_mode)
					{
						GotoFlashModeTorch();
					}
					else
					{
						GotoFlashModeOff();
					}
					break;
				case FLASH_MODE_TORCH:
					GotoFlashModeOff();
					break;
				}
			}
		}
	}
    
	/**
	 * Records ON even when the camera lacks that mode, in which case no parameter is sent.
	 * m_turn_on_flash is left alone, so this mode is not restored on resume.
	 */
	void GotoFlashModeOn()
	{
		m_flashMode = FLASH_MODE.FLASH_MODE_ON;
		
	    try
     	{
		    if (m_support_flash_on_mode)
		    {
		    	Parameters params = m_camera.getParameters();
		    	
		    	params.setFlashMode(Parameters.FLASH_MODE_ON);
		    	
		    	m_camera.setParameters(params);
		    }
     	} catch (Exception e)
     	{
     		
     	}
	}
	
	/**
	 * Sets the saved flag to 1 so turn_on_flash_as_saved reapplies the torch on the next resume.
	 * The camera parameter and the button image change only when the camera reports torch support.
	 */
	void GotoFlashModeTorch()
	{
		m_flashMode = FLASH_MODE.FLASH_MODE_TORCH;
		
		m_mag_option.m_turn_on_flash = 1;
		
		try
    	{
		    if (m_support_flash_torch_mode)
		    {
		    	Parameters params = m_camera.getParameters();
		    	
		    	params.setFlashMode(Parameters.FLASH_MODE_TORCH);
		    	
		    	m_camera.setParameters(params);
		    	
		    	m_flash_button_2.setImageResource(R.drawable.flash_button_2);
		    }
    	} catch (Exception e)
    	{
    		
    	}

	}
	
	/**
	 * Clears the saved flag and sends FLASH_MODE_OFF whether or not any flash mode is supported; a
	 * parameter error is swallowed.
	 */
	void GotoFlashModeOff()
	{
		m_flashMode = FLASH_MODE.FLASH_MODE_OFF;
		
		m_mag_option.m_turn_on_flash = 0;
		
		try
    	{
		    {    	
		    	Parameters params = m_camera.getParameters();
		    	
		    	params.setFlashMode(Parameters.FLASH_MODE_OFF);
		    	
		    	m_camera.setParameters(params);
		    	
		    	m_flash_button_2.setImageResource(R.drawable.flash_button);
		    }
    		
    	} catch (Exception e)
    	{
    		
    	}
	}
	
    /**
     * Called from onResume with m_camera; a null camera skips everything, including the saved
     * flash, filter and rotate button. The slider maximum becomes the camera's largest zoom index,
     * or 0 when zoom is unsupported, which leaves the slider nowhere to move.
     */
    void ProcessOnResume(Camera camera)
    {
    	if (camera == null)
        {
        	return;
        }
    	
    	try
    	{
    		Parameters params = m_camera.getParameters();
    		
    		
    		if (params.isZoomSupported())
    		{
    			int max_zoom = params.getMaxZoom();
    			
    			m_zoom_slider.setMax(max_zoom);
    		}
    		else
    		{
    			m_zoom_slider.setMax(0);
    		}
    		
    		// supported flash
    		List<String> list = params.getSupportedFlashModes();
    				
    				// The flash button stays visible only when torch mode is listed; support for
    				// ON alone does not keep it.
    				if (list == null)
    				{
    					hide_flash_button();
    				} else
    				{
    					for (String name : list)
    					{
    						if (name.equals(Parameters.FLASH_MODE_TORCH))
    						{
    							m_support_flash_torch_mode = true;
    						}
    						
    						if (name.equals(Parameters.FLASH_MODE_ON))
    						{
    							m_support_flash_on_mode = true;
    						}
    					}
    					if (m_support_flash_torch_mode == false)
    					{
    						hide_flash_button();
    					} 						
    				}
    	}
    	catch (Exception e)
    	{
    		
    	}    	
    	// Runs after the support flags are filled, since GotoFlashModeTorch checks
    	// m_support_flash_torch_mode before sending torch mode.
    	turn_on_flash_as_saved();    	
        set_view_filter_as_saved();
        hide_rotate_button_as_saved();
    }
    
    void hide_rotate_button_as_saved()
    {
    	if (m_preference_option.m_show_rotate_button == false)
    	{
    		m_rotate_button_2.setVisibility(View.GONE);
    	}
    	else
    	{
    		m_rotate_button_2.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * FILTER_NONE sends nothing to the camera. The other two cases apply their effect and set
     * m_view_filter_mode, so the next filter click continues the cycle from the restored mode.
     */
    void set_view_filter_as_saved()
    {
        switch(m_mag_option.m_view_filter_mode)
	    {
	    case FILTER_NONE:
	    	break;
	    case FILTER_NEGATIVE:
	    	try
	    	{
	    		Parameters parameters = m_camera.getParameters();
		    	parameters.setColorEffect(Parameters.EFFECT_NEGATIVE);
		    	m_view_filter_mode = FILTER_NEGATIVE;
		    	m_camera.setParameters(parameters);
	    	} catch (Exception e)
	    	{
	    		
	    	}

	    	break;
	    case FILTER_MONO: 
	    	try
	    	{
	    		Parameters parameters = m_camera.getParameters();
		    	parameters.setColorEffect(Parameters.EFFECT_MONO);
		    	m_view_filter_mode = FILTER_MONO;
		    	m_camera.setParameters(parameters);
	    	} catch (Exception e)
	    	{
	    		
	    	}

	    	break;
	    }
    }

    /**
     * Any positive saved value counts as on. Only the torch is restored, because GotoFlashModeOn
     * never sets the flag.
     */
    void turn_on_flash_as_saved()
    {
        if (m_mag_option.m_turn_on_flash > 0) // turn_on_flash
        {        	
        	GotoFlashModeTorch();
        }
    }
       
    void hide_flash_button()
    {
    	m_flash_button_2.setVisibility(View.GONE);
    }
    
    /**
     * Every button handler returns early while no camera is open, so none of these actions runs
     * without a camera.
     */
    public void SetButtonHandler()
	{    
    	m_rotate_button_2.setOnClickListener(new OnClickListener()
        {
    		                
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  rotate_preview();
                  
            }
            
        });
    	
    	m_picture_button_2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  TakeAPicture();
            }
            
        });
    	
    	m_flash_button_2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  FlashOnOff();
                  
            }
            
        });
    	
    	m_freeze_button_2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  on_freeze_button_click();
                  
            }
            
        });
    	
    	m_filter_button_2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  OnChangeViewFilter();
                  
            }            
        });
    	
    	m_option_button_2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                  if (m_camera == null) return;
                  
                  OnShowOption();
                  
            }            
        });

        m_zoom_slider.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only changes made by the user are applied. set_zoom is called with false, so it
				// does not write back into the slider, and programmatic setProgress calls are
				// ignored here, which avoids a feedback loop.
				if (fromUser)
				{
					if (m_camera != null)
					{
						set_zoom(progress, false);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
        });
	}

	/**
	 * Sends the zoom index to the camera, then updates the label, the saved option and the view's
	 * zoom value even if the camera call failed. set_with_slider true also moves the slider, for
	 * callers other than the slider itself.
	 */
	void set_zoom(int progress, boolean set_with_slider)
	{
		try
		{
			Camera.Parameters parameters =
					m_camera.getParameters();

			parameters.setZoom(progress);

			m_camera.setParameters(parameters);
		}
		catch(Exception ex)
		{

		}

		set_zoom_text(progress);
		m_mag_option.m_view_zoom = progress;
		m_camera_view.set_view_zoom_only_value(progress);

		if (set_with_slider)
		{
			if (m_zoom_slider != null)
			{
				m_zoom_slider.setProgress(progress);
			}
		}
	}

	/**
	 * Moves only the slider and the label. Unlike set_zoom, it sends nothing to the camera and
	 * leaves m_mag_option alone.
	 */
	void set_zoom_slider(int progress)
	{
		if (m_zoom_slider != null)
		{
			m_zoom_slider.setProgress(progress);
		}

		if (m_zoom_text != null)
		{
			set_zoom_text(progress);
		}
	}

	/**
	 * The label is built from progress + 10, so zoom index 0 passes 10 to the formatter before "x"
	 * is appended.
	 */
	void set_zoom_text(int progress)
	{
		m_zoom_text.setText(string_util.int_to_string_with_point(progress + 10) + "x");
	}

	public void SetFullScreen_old()
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Must run before setContentView, as onCreate does, because a window feature cannot be
	 * requested once content has been set.
	 */
	public void SetFullScreen()
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Read on every resume, so changes made in the option screen take effect when it closes and
	 * this activity resumes.
	 */
	private void read_preference()
	{
		SharedPreferences mainOption = PreferenceManager
                .getDefaultSharedPreferences(this);
														
		m_preference_option.m_keep_screen_on = mainOption.getBoolean("option_keep_screen_on", false);
		
		m_preference_option.m_show_rotate_button = mainOption.getBoolean("option_show_rotate_button", true);
	}
	
    public void OnShowOption()
    {
    	// open the option screen through the handler
		ms_show_option_handler.sendEmptyMessage(0);
    }
	
	private static Handler ms_show_option_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == 0)
			{
				MagnifierActivi_this.show_option();
			}
		}
	};
	
	/**
	 * A request code is passed, but onActivityResult only defers to super; new settings are picked
	 * up by read_preference on resume instead.
	 */
	private void show_option()
	{
		startActivityForResult(new Intent().setClass(this, PreferenceActivi.class), REQUEST_CODE_PREFERENCES);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
	
    /**
     * showDialog calls onCreateDialog for RATE_DIALOG; any exception from showing it is swallowed,
     * and the activity then stays open.
     */
    private void show_rate_dialog()
	{
    	try
    	{
    		showDialog(RATE_DIALOG);
    	}
    	catch (Exception e)
    	{
    		
    	}
	}
	
	public void OnRequestShowRateDialog()
	{
		// show the rate dialog through the handler
		ms_show_dialog_handler.sendEmptyMessage(0);
	}
    
    public void ShowInterstitialAd()
    {
    }
    
    void ActivateAdView()
    {
    	m_admob.ActivateAdView();
    }
    
    public void OnInterAdLoadSuccess() 
	{
    	// this is only success check for inter ad.
    	m_inter_ad_success = true;
	}
    
    public void OnInterAdLoadFail() 
	{
    	// this is only fail check for inter ad.
    	m_inter_ad_success = false;
	}
    
    /**
     * Reports the flag set by the two load callbacks above.
     */
    public boolean get_inter_ad_success()
    {
    	return m_inter_ad_success;
    }

    private void RemoveAdView()
    {
    	m_admob.RemoveAdView();
    }
    

    private void ShowAdView()
    {
    	m_admob.ShowAdView();
    }
    
    private void HideAdView()
    {
    	m_admob.HideAdView();
    }

    /**
     * Takes nothing when the preference is off or a lock is already held, so repeated resumes
     * never stack locks. SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright while it is held.
     */
    public void LockScreenPower()
    {
    	if (m_preference_option.m_keep_screen_on == false)
    	{
    		return;
    	}
    	
    	if (m_wl != null)
    	{
    		return;
    	}
    	
        PowerManager pm = (PowerManager)getSystemService(Activity.POWER_SERVICE);
  
        if (pm != null) 
        {
        	m_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Mag");
            
            if (m_wl != null) 
            {
            	m_wl.acquire();
            }
        }		
    }
    
    /**
     * Resets the field to null so the next LockScreenPower can take a new lock.
     */
    public void ReleaseScreenPower()
    {    	
        if (m_wl != null)
        {
            m_wl.release();        
            m_wl = null;    
        }
    }
    
    public void ParseCameraInfo()
    {
    }
    
}
