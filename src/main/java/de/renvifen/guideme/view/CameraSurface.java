package de.renvifen.guideme.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	private Camera camera;
	private static CameraSurface instance;

	
	private CameraSurface (Context context)
	{
		super(context);
		Log.i("GuideMe", "CameraSurface instance");
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder = getHolder();
		// Camera preview on older Android needs a push-buffer surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
	}
	
	public void surfaceCreated (SurfaceHolder holder)
	{
		try
		{
			Log.i("GuideMe", "CameraSurface surfaceCreated");
			// The camera is held from here until surfaceDestroyed. After a failure it stays null,
			// and the other callbacks skip it.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (IOException exception)
		{
			Log.w("GuideMe", "CameraSurface IOException "
					+ exception.getMessage());
			camera.release();
			camera = null;
		} catch (RuntimeException e)
		{
			Log.w("GuideMe", "CameraSurface exception ");
			if (camera != null)
			{
				camera.release();
			}
			camera = null;
			e.printStackTrace();
		}
	}
	
	public void surfaceDestroyed (SurfaceHolder holder)
	{
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		System.gc();
	}
	
	public void surfaceChanged (SurfaceHolder holder,
			int format, int w, int h)
	{
		System.gc();
		// The surface has changed, so restart the preview.
		if (camera != null)
		{
			camera.stopPreview();
			// The preview is started only here, so nothing shows until the first surfaceChanged.
			camera.startPreview();
		}
	}
	
	/**
	 * One shared surface per Context; a new Context gets a new surface.
	 */
	public static CameraSurface getInstance(Context context)
	{
		if (instance == null || instance.getContext() != context)
			instance = new CameraSurface(context);
		return instance;
	}
	

}
