/*
 * Runs a SurfaceView in one role at a time, chosen by m_iType: camera preview source, video
 * output, or drawing board. Each open or attach call leaves TYPE_Null, and each close or detach
 * returns to it. Surface callbacks record the window size and the logical-to-window scale, start
 * or stop the camera, and repaint the board; preview frames go out through
 * pgSysJNI.VideoInOnCapture. Board touches are scaled to logical coordinates and sent to
 * pgSysJNI.WndEventProc. EventProc draws local strokes into an off-screen bitmap and reports
 * points through BoardReport, while BoardDraw renders remote strokes into the same bitmap; queued
 * work runs on the Handler's thread.
 */
package com.briletor.plugin.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The view registers itself as both the holder callback and the camera preview callback, so the
 * same instance receives surface lifecycle events and each preview frame; what those callbacks do
 * depends on the current m_iType.
 */
public class pgSysWnd extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Role of the view; each attach or open call succeeds only while the role is TYPE_Null.
	 */
	private static final int TYPE_Null = 0;
	private static final int TYPE_Camera = 1;
	private static final int TYPE_Video = 2;
	private static final int TYPE_Board = 3;

	/**
	 * Fill modes for VideoBitmap: DstInSrc scales the frame to cover the window and lets the
	 * overflow fall outside it, SrcInDst fits the whole frame inside with centered bars, and any
	 * other value stretches it to the window.
	 */
	private static final int VIDEO_BITMAP_DstInSrc = 0;
	private static final int VIDEO_BITMAP_SrcInDst = 1;
	private static final int VIDEO_BITMAP_SrcFitDst = 2;

	/**
	 * How video reaches the surface: VideoModeGL sets OpenGL when it hands out a Surface and GUI
	 * otherwise; VideoClean paints only in GUI mode.
	 */
	private static final int VIDEO_MODE_Unknown = 0;
	private static final int VIDEO_MODE_OpenGL = 1;
	private static final int VIDEO_MODE_GUI = 2;

	// Wnd
	private int m_iType = TYPE_Null;
	/**
	 * Window id passed to pgSysJNI.WndEventProc by the Handler, onTouchEvent and onDrawProc; set
	 * by SetParam.
	 */
	private int m_iWndID = 0;
	/**
	 * Id handed to VideoInOnCapture and WndBoardOnReport; set on attach or open and reset to 0 on
	 * detach or close.
	 */
	private int m_iExtID = 0;
	/**
	 * A nonzero value enables board input in EventProc, BoardDraw, onTouchEvent and BoardReport,
	 * and is passed to WndBoardOnReport; CameraOpen sets it to 0.
	 */
	private int m_iProc = 0;
	/**
	 * Created in the constructor with no looper argument, so it runs messages and runnables on the
	 * thread that constructed the view.
	 */
	private Handler m_Handler = null;

	// 摄像机
	private int m_iCameraPixBytes = 0;
	/**
	 * Requested capture settings stored by CameraOpen and read by CameraStart when the surface
	 * changes; the requested frame rate is 1000 divided by m_iCameraFrmRate.
	 */
	private int m_iCameraWidth = 0;
	private int m_iCameraHeight = 0;
	private int m_iCameraFrmRate = 0;
	private int m_iCameraRotate = 0;
	private int m_iCameraNo = 0;
	/**
	 * Reset to -1 by CameraOpen and set by CameraDevice to the facing of the device it opened.
	 */
	private int m_iCameraFacing = -1;	// 0: 后置; 1: 前置
	private Camera m_Camera = null;
	/**
	 * Preview format read back from the device after startPreview and returned by CameraGetFormat;
	 * -1 while no camera is running.
	 */
	private int m_iCameraFormat = -1;
	/**
	 * Open and close results. The surface callbacks store 1 on success, -1 marks a failure or a
	 * call in the wrong role, and CameraSetStatus can store any value; CameraGetStatus reads them.
	 */
	private int m_iCameraStaOpen = 0;
	private int m_iCameraStaClose = 0;
	/**
	 * Single preview buffer handed to the camera; its size follows the chosen format, and
	 * onPreviewFrame queues it again after each frame.
	 */
	private byte[] m_byCameraBuf = null;

	// 通用
	private int m_iWidth = 0;
	private int m_iHeight = 0;
	/**
	 * Surface size in pixels from surfaceChanged; video frames are laid out against it.
	 */
	private int m_iWndWidth = 0;
	private int m_iWndHeight = 0;
	/**
	 * Logical size divided by surface size. For example, 640x480 over a 1280x960 surface gives
	 * 0.5: touch points are multiplied by it, and the board bitmap is drawn on a canvas scaled by
	 * its inverse, 2.0.
	 */
	private float m_fScaleX = 1.0f;
	private float m_fScaleY = 1.0f;
	/**
	 * Board content, created white by InitBitmap on first use, dropped by PostClean and replaced
	 * by BoardLoad.
	 */
	private Bitmap m_Bmp = null;
	/**
	 * XOR is set for the temporary preview strokes, each drawn once at the previous position and
	 * once at the new one; SRC is set for the final shape.
	 */
	private PorterDuffXfermode m_ModeXOR = null;
	private PorterDuffXfermode m_ModeSRC = null;

	// 视频
	private Bitmap m_BmpVideo = null;
	private Paint  m_PaintVideo = null;
	private Rect   m_RectVideo = null;
	private int    m_iVideoFillMode = 0;
	/**
	 * Count of coming frames that first clear the canvas to black; set to 4 when the frame size or
	 * fill mode changes, so areas outside the new target rectangle are blanked over the next four
	 * frames.
	 */
	private int    m_iVideoFillCount = 0;
	private int    m_iVideoWidth = 0;
	private int    m_iVideoHeight = 0;
	private int    m_iVideoMode = 0;			// 视频显示模式
	private int    m_iVideoHasSurface = 0;		// 是否存在Surface: 0: 不存在; 1: 存在
	/**
	 * Filled by the caller after VideoBufferAlloc, one int per pixel, in rows of the frame width.
	 */
	public int[]   m_iVideoImgBuffer = null;	// 图像数据缓存
	public int	   m_iVideoImgSize = 0;			// 图像数据大小

	// 白板
	private int m_iLclShape = 0;
	private int m_iLclColor = 0;
	private int m_iLclWidth = 0;
	private int m_iLclType = 0;
	/**
	 * Remote style, overwritten by each BoardDraw; m_iRmtShape is compared with the next call's
	 * shape to detect a change.
	 */
	private int m_iRmtShape = 0;
	private int m_iRmtColor = 0;
	private int m_iRmtWidth = 0;
	private int m_iRmtType = 0;
	/**
	 * Press point, the anchor of the line, rectangle and ellipse previews.
	 */
	private int m_iPosDownX = 0;
	private int m_iPosDownY = 0;
	/**
	 * End of the current local preview, or the last pen point; the preview is drawn here again
	 * before the new one.
	 */
	private int m_iPosPrevX = 0;
	private int m_iPosPrevY = 0;
	/**
	 * Last remote pen point or remote pointer position; (0,0) means no saved point.
	 */
	private int m_iPosLastX = 0;
	private int m_iPosLastY = 0;
	/**
	 * Position of the local pointer arrow now drawn; (0,0) means none.
	 */
	private int m_iPosTempX = 0;
	private int m_iPosTempY = 0;
	/**
	 * Local points as x,y pairs, room for 64 points; the pen reports and restarts after 8 points,
	 * so pen strokes never index past that.
	 */
	private int[] m_iPntInput = new int[128];
	private int m_iPntInd = 0;
	/**
	 * 1 between a press and its release; outside that span, pen and shape previews ignore moves.
	 */
	private int m_iMouseStatus = 0;
	/**
	 * Set on press and cleared on release; the local pointer arrow is drawn only while it is set.
	 */
	private int m_iMouseTrack = 0;

	public pgSysWnd(Context context) {
		super(context);
		try {
			m_Handler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						// Each message is forwarded as window id, what, arg1 and arg2; exceptions
						// are logged so one bad event does not stop the looper.
						pgSysJNI.WndEventProc(m_iWndID, msg.what, msg.arg1, msg.arg2);
					} catch(Exception ex) {
						Log.d("pgnpp", "handleMessage Exception");
					}
				}
			};
			m_ModeXOR = new PorterDuffXfermode(PorterDuff.Mode.XOR);
			m_ModeSRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

			SurfaceHolder holder = getHolder();
        	// The push-buffer type is deprecated and ignored on newer platform versions; it stays
        	// until CameraClose switches the holder to normal.
        	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(this);

			// Focusable so the view can receive trackball events routed to onTrackballEvent.
			setFocusable(true);
		} catch (Exception ex) {
			Log.d("pgnpp", "pgSysWnd: ex=" + ex.toString());
		}
	}

	/**
	 * Must run before surfaceChanged for the scale factors to use this size, since they are
	 * computed only there; SetSize has the same limit.
	 */
	public void SetParam(int iWndID, int iWidth, int iHeight) {
		Log.d("pgnpp", String.format("SetParam, iWndID=%d, iWidth=%d, iHeight=%d",
			iWndID, iWidth, iHeight));
		m_iWndID = iWndID;
		m_iWidth = iWidth;
		m_iHeight = iHeight;
	}

	public void SetSize(int iWidth, int iHeight) {
		m_iWidth = iWidth;
		m_iHeight = iHeight;
	}

	/**
	 * Packs width into the high 16 bits and height into the low 16: 640x480 gives 0x028001E0;
	 * larger values lose their upper bits.
	 */
	public int GetSize() {
		return ((m_iWidth << 16) & 0xFFFF0000) | (m_iHeight & 0x0000FFFF);
	}

	/**
	 * A positive delay is in milliseconds. Returns true only if the handler queued the runnable,
	 * and false when posting fails or throws.
	 */
	public boolean PostRunnable(Runnable runnable, int iDelay) {
		try {
			if(iDelay > 0) {
				if(m_Handler.postDelayed(runnable, iDelay)) {
					return true;
				}
			} else {
				if(m_Handler.post(runnable)) {
					return true;
				}
			}
		} catch(Exception ex) {
			Log.d("pgnpp", "PostRunnable Exception");
		}
		return false;
	}

	/**
	 * Dropping the bitmap makes the next InitBitmap start from a blank white board. The repaint
	 * runs on the handler thread and follows the role current at that time.
	 */
	public void PostClean() {
		PostRunnable(new Runnable() {
			public void run() {
				if(m_Bmp != null) {
					m_Bmp = null;
				}
				// Camera-role surfaces are not repainted here, since they carry the preview.
				if(m_iType != TYPE_Camera) {
					SurfaceHolder holder = getHolder();
					Canvas canvas = holder.lockCanvas();
					if(canvas != null) {
						onDrawProc(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}, 0);
	}

	/**
	 * Queued repaint through onDrawProc; for the board it paints white and requests a redraw
	 * through event 16.
	 */
	public void PostDraw() {
		PostRunnable(new Runnable() {
			public void run() {
				if(m_iType != TYPE_Camera) {
					SurfaceHolder holder = getHolder();
					Canvas canvas = holder.lockCanvas();
					if(canvas != null) {
						onDrawProc(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}, 0);
	}

	/**
	 * Queues an event for the Handler, which forwards it to WndEventProc on its own thread.
	 * Message.obtain reuses pooled messages, and the view rides along as obj. Returns 1 if queued
	 * and 0 otherwise.
	 */
	public int EventPost(int event, int param1, int param2) {
		try {
			Message msg = Message.obtain(m_Handler, event, param1, param2, this);
			if(m_Handler.sendMessage(msg)) {
				return 1;
			}
		} catch(Exception ex) {
			Log.d("pgnpp", "EventPost Exception");
		}
        return 0;
	}

	/**
	 * Handles board events: 16 redraws only, 17 is a press, 18 a release and 19 a move; any other
	 * code returns before anything is drawn. The stroke goes into the bitmap first, then the whole
	 * bitmap is copied to the surface, so the screen matches m_Bmp after each event.
	 */
	public void EventProc(int event, int param1, int param2) {
		Paint paint;
		if((m_iProc == 0) || (m_iType != TYPE_Board)) {
			return;
		}
		if(InitBitmap() == false) {
			return;
		}

		// A fresh paint per event carries the local style; the shape handlers may change its
		// transfer mode, and that change does not carry over to the next event.
		paint = NewPaint(m_iLclColor, m_iLclWidth, m_iLclType);
		switch(event) {
			case 16:	// 仅重绘
				break;
			case 17:	// 按下
				LclMouseDown(paint, param1, param2);
				break;
			case 19:	// 移动
				LclMouseMove(paint, param1, param2);
				break;
			case 18:	// 抬起
				LclMouseUp(paint, param1, param2);
				break;
			default:
				return;
		}

		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if(canvas != null) {
			// Maps the logical bitmap onto the surface: with scale 0.5 the canvas is scaled by 2,
			// so a 640x480 bitmap fills 1280x960.
			canvas.scale(1.0f/m_fScaleX, 1.0f/m_fScaleY);
			canvas.drawBitmap(m_Bmp, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
		return;
	}

	// Camera =====================================================================================

	// 打开摄像机
	public void CameraOpen(int iExtID, int iPixBytes, int iWidth, int iHeight,
		int iFrmRate, int iRotate, int iCameraNo) {

		Log.d("pgnpp", "CameraOpen, iWidth=" + iWidth + ", iHeight=" + iHeight +
			", iFrmRate=" + iFrmRate + ", iRotate=" + iRotate +
			", iCameraNo=" + iCameraNo);
		// Opening only stores settings and marks the role; the camera starts later in
		// surfaceChanged. In any other role the call only sets the open status to -1. m_iProc is
		// 0, so the board input paths stay off.
		if(m_iType == TYPE_Null) {
			m_iExtID = iExtID;
			m_iProc = 0;
			m_iType = TYPE_Camera;

			m_iCameraPixBytes = iPixBytes;
			m_iCameraWidth = iWidth;
			m_iCameraHeight = iHeight;
			m_iCameraFrmRate = iFrmRate;
			m_iCameraRotate = iRotate;
			m_iCameraNo = iCameraNo;

			// 0表示后置，1表示前置
			m_iCameraFacing = -1;

			// 先隐藏再显示，重新显示Surface
			if(getVisibility() != View.GONE) {
				setVisibility(View.GONE);
			}
			// Showing the view creates the surface again, and its surfaceChanged callback runs
			// CameraStart and sets the open status to 1 or -1.
			setVisibility(View.VISIBLE);
		} else {
			m_iCameraStaOpen = -1;
		}
	}

	// 关闭摄像机
	public void CameraClose() {
		Log.d("pgnpp", "CameraClose");
		// Hiding the view destroys the surface, and surfaceDestroyed then stops the camera and
		// sets close status 1. If the view was already gone no callback will arrive, so -1 is
		// stored instead.
		if(m_iType == TYPE_Camera) {
			if(getVisibility() != View.GONE) {
				setVisibility(View.GONE);
			} else {
				m_iCameraStaClose = -1;
			}
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

			// 清理数据
			m_iExtID = 0;
			m_iProc = 0;
			m_iType = TYPE_Null;

		} else {
			m_iCameraStaClose = -1;
		}
	}

	/**
	 * A nonzero bOpen selects the open status and zero selects the close status; CameraGetStatus
	 * uses the same selector.
	 */
	public void CameraSetStatus(int bOpen, int iStatus) {
		if(bOpen != 0) {
			m_iCameraStaOpen = iStatus;
		} else {
			m_iCameraStaClose = iStatus;
		}
	}

	public int CameraGetStatus(int bOpen) {
		if(bOpen != 0) {
			return m_iCameraStaOpen;
		} else {
			return m_iCameraStaClose;
		}
	}

	public int CameraGetFormat() {
		return m_iCameraFormat;
	}

	/**
	 * Front cameras report the mirrored angle: a stored 90 becomes 270, 270 becomes 90, and 0
	 * stays 0.
	 */
	public int CameraGetRotate() {
		if(m_iCameraFacing == 1) {
			return (360 - m_iCameraRotate) % 360;
		} else {
			return m_iCameraRotate;
		}
	}

	/**
	 * Returns the facing value CameraDevice recorded, or -1 if no device has opened since the last
	 * CameraOpen.
	 */
	public int CameraGetCameraNo() {
		return m_iCameraFacing;
	}

	public int CameraGetFacing() {
		// 返回： 0表示后置，1表示前置
		if(m_iCameraFacing == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	// Surface(摄像机进行预览显示)========================================================

	private boolean CameraStart(SurfaceHolder holder) {
		// Runs on every surfaceChanged in the camera role: the first time it opens a device, and
		// later it stops the preview and reconfigures. Format, size, frame rate and rotation go
		// into one Parameters object, applied in a single setParameters call before the buffer is
		// queued and the preview starts.
		Log.d("pgnpp", "CameraStart");
		try {
			if(m_Camera == null) {
				m_Camera = CameraDevice(m_iCameraWidth, m_iCameraHeight, m_iCameraNo);
				if(m_Camera == null) {
					return false;
				}
			} else {
				// Surface变化时，先停止预览
				m_Camera.stopPreview();
			}

			m_Camera.setPreviewDisplay(holder);
			Camera.Parameters Param = m_Camera.getParameters();

			// The choice follows the table, not the device list: a device offering YV12 and NV21
			// gets NV21.
			List<Integer> FmtList = m_Camera.getParameters().getSupportedPreviewFormats();

			for(int i = 0;i < FmtList.size();i++) {
				Log.d("pgnpp", "CameraStart: Format=" + FmtList.get(i));
			}

			int iFmtSel = -1;
			int iFmtTable[] = {ImageFormat.NV21, ImageFormat.NV16, ImageFormat.YUY2, ImageFormat.YV12};
			for(int i = 0;i < 4;i++) {
				for(int j = 0;j < FmtList.size();j++) {
					if(iFmtTable[i] == FmtList.get(j)) {
						iFmtSel = iFmtTable[i];
						break;
					}
				}
				if(iFmtSel >= 0) {
					break;
				}
			}

			// If none of the four formats is available, the device default stays in place.
			if(iFmtSel >= 0) {
				Log.d("pgnpp", "CameraStart: Param.setPreviewFormat, iFmtSel=" + iFmtSel);
				Param.setPreviewFormat(iFmtSel);
			} else {
				Log.d("pgnpp", "CameraStart: No validable preview format!");
			}

			Log.d("pgnpp", "CameraStart: Param.setPreviewSize: Width="
				+ m_iCameraWidth + ", Height=" + m_iCameraHeight);
			Param.setPreviewSize(m_iCameraWidth, m_iCameraHeight);

			// The requested rate is 1000 divided by the stored value, so 40 gives 25. The closest
			// supported rate wins; the large starting distance makes the first entry a candidate,
			// and ties keep the earlier entry. A stored 0 throws, and the catch turns that into
			// CameraStop and false.
			int iRateNear = 0x00010000;
			int iRateReq = 1000 / m_iCameraFrmRate;
			int iRateSet = iRateReq;
			List<Integer> FrameRateList = m_Camera.getParameters().getSupportedPreviewFrameRates();
			for(int i = 0;i < FrameRateList.size();i++) {
				int iRateExt = FrameRateList.get(i) - iRateReq;
				if(iRateExt < 0) {
					iRateExt = -iRateExt;
				}
				if(iRateExt < iRateNear) {
					iRateNear = iRateExt;
					iRateSet = FrameRateList.get(i);
				}
				Log.d("pgnpp", "CameraStart: Rate=" + FrameRateList.get(i));
			}

			Log.d("pgnpp", "CameraStart: Param.setPreviewFrameRate, iRateSet=" + iRateSet);
			Param.setPreviewFrameRate(iRateSet);

			// Both facings use the stored angle; a nonzero angle sets the capture rotation
			// parameter and the preview display orientation.
			int iRotate = 0;
			if(m_iCameraFacing == 1) {
				// 前置
				iRotate = m_iCameraRotate;
			} else {
				iRotate = m_iCameraRotate;
			}
			if(iRotate != 0) {
				Param.set("rotation", iRotate);
				Log.d("pgnpp", "CameraStart: Set preview orientation: " + iRotate);
				m_Camera.setDisplayOrientation(iRotate);
			}

			m_Camera.setParameters(Param);
			Log.d("pgnpp", "CameraStart: setParameters");

			// The buffer holds one frame in the chosen format: 640x480 NV21 at 12 bits per pixel
			// needs 460800 bytes.
			int iSize = m_iCameraWidth * m_iCameraHeight;
			iSize = iSize * ImageFormat.getBitsPerPixel(iFmtSel) / 8;
			m_byCameraBuf = new byte[iSize];

			// With a buffer callback, frames are delivered only into queued buffers. One buffer is
			// queued here and onPreviewFrame returns it, so at most one frame is in flight.
			m_Camera.setPreviewCallbackWithBuffer(this);
			m_Camera.addCallbackBuffer(m_byCameraBuf);
			Log.d("pgnpp", "CameraStart: setPreviewCallback");
			m_Camera.startPreview();

			Log.d("pgnpp", "CameraStart: startPreview");
			// Read back because the device may not keep the requested format; callers learn the
			// real one through CameraGetFormat.
			m_iCameraFormat = m_Camera.getParameters().getPreviewFormat();
			if(m_iCameraFormat != iFmtSel) {
				Log.d("pgnpp", "CameraStart: Current format is no same to iFmtSel");
			}
			Log.d("pgnpp", "CameraStart: Current format=" + m_iCameraFormat);

			CameraAutoFocus();
			CameraAutoExposure();
			return true;
		} catch(Exception ex){
			Log.d("pgnpp", "CameraStart Exception=" + ex.toString());
			CameraStop();
			return false;
		}
	}

	/**
	 * Clears the callback before stopping so no frame arrives during release; does nothing when no
	 * camera is open.
	 */
	private void CameraStop() {
		if(m_Camera != null) {
			Log.d("pgnpp", "CameraStop");
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			Log.d("pgnpp", "m_Camera.stopPreview");
			m_Camera.release();
			m_Camera = null;

			m_byCameraBuf = null;
			m_iCameraFormat = -1;
		}
    }

	// 设备======================================================================================
	
	private Camera CameraDevice(int iWidth, int iHeight, int iCameraNo) {
		// Picks the first camera whose facing equals iCameraNo. Failing that, it takes the first
		// front camera seen, and failing that, the default device recorded as back-facing. The
		// device is kept only if the exact requested preview size is listed; otherwise it is
		// released and null is returned. The facing used is stored in m_iCameraFacing.
		Log.d("pgnpp", "CameraDevice");
		Camera Device = null;

		try {
			// 指定朝向的摄像机
			int CameraSelect = -1;
			// 前置摄像机
			int CameraFront = -1;

			// 获取有效摄像机设备列表
			int CameraCount = Camera.getNumberOfCameras();
			for(int i = 0;i < CameraCount;i++) {
				// 获取设备信息
				Camera.CameraInfo DeviceInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, DeviceInfo);
				if(DeviceInfo.facing == iCameraNo) {
					// 指定设备号
					Log.d("pgnpp", "CameraDevice: Select iCameraNo=" + iCameraNo);
					CameraSelect = i;
					break;
				}
				if(CameraFront < 0) {
					if(DeviceInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						CameraFront = i;
					}
				}
			}

			if((CameraSelect < 0) && (CameraFront >= 0)) {
				// 未找到指定设备时选择前置摄像机
				Log.d("pgnpp", "CameraDevice: Select front camera.");
				CameraSelect = CameraFront;
				iCameraNo = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}

			if(CameraSelect >= 0) {
				// 指定通过设备号打开
				Device = Camera.open(CameraSelect);
			}
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none.
			if(Device == null) {
				// 打开默认设备
				Device = Camera.open();
				iCameraNo = Camera.CameraInfo.CAMERA_FACING_BACK;
			}

			if(Device == null) {
				// 摄像机无法打开
				Log.e("pgnpp", "CameraDevice: Open device failed.");
				return null;
			}

			// 查找指定尺寸摄像机
			List<Camera.Size> previewSizes = Device.getParameters().getSupportedPreviewSizes();
			boolean bSizeValid = false;
			for(int i = 0;i < previewSizes.size();i++){
				Camera.Size SizeItem = previewSizes.get(i);
				if((SizeItem.width == iWidth) && (SizeItem.height == iHeight)){
					bSizeValid = true;
					break;
				}
				Log.d("pgnpp", "CameraDevice: Not match size: width="
					+ SizeItem.width + ", height=" + SizeItem.height);
			}

			if(!bSizeValid) {
				Log.d("pgnpp", "CameraDevice: Not find valid size mode");
				Device.release();
				Device = null;
			}
			m_iCameraFacing = iCameraNo;
		} catch (Exception e){
			Log.e("pgnpp", "CameraDevice Exception="+e.toString());
			if(Device != null) {
				Device.release();
			}
			Device = null;
		}

		return Device;
    }

	/**
	 * Switches to continuous video focus when it is listed and not already active; failures are
	 * logged and leave focus as it was.
	 */
	private void CameraAutoFocus() {
		try {
			Camera.Parameters Param = m_Camera.getParameters();
			// 对焦模式列表
			List<String> FocusModes = Param.getSupportedFocusModes();
			for(int i = 0;i < FocusModes.size();i++) {
				Log.d("pgnpp", "CameraAutoFocus: Device SupportedFocusMode["
					+ i + "]=" + FocusModes.get(i));

				String focusMode = FocusModes.get(i);
				String expectMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				if(focusMode.equals(expectMode)) {	// 支持连续自动对焦模式
					Log.d("pgnpp", "CameraAutoFocus: Device supporte setFocusMode "
						+ expectMode);

					// 获取当前模式
					String curFocusMode = Param.getFocusMode();
					Log.d("pgnpp", "CameraAutoFocus: Device current focusMode="
						+ curFocusMode);

					// 设置对焦模式：连续自动对焦模式
					if (!curFocusMode.equals(expectMode)) {
						Param.setFocusMode(expectMode);
						m_Camera.setParameters(Param);
					}
				}
			}
		} catch(Exception ex) {
			Log.e("pgnpp", "CameraAutoFocus ex=" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Unlocks auto exposure if the device supports the lock and it is set; other exposure settings
	 * are left untouched.
	 */
	private void CameraAutoExposure() {
		try {
			Camera.Parameters Param = m_Camera.getParameters();
			// 检测是否支持自动曝光
			if(Param.isAutoExposureLockSupported()) {
				Log.d("pgnpp", "CameraAutoExposure: The device support AutoExposure");
				// 检测当前是否是锁定自动曝光
				if(Param.getAutoExposureLock() == true) {
					// 当前自动曝光是锁定的，需要解锁，设为自动
					Log.d("pgnpp", "CameraAutoExposure: setAutoExposureLock to false");
					Param.setAutoExposureLock(false);
					m_Camera.setParameters(Param);
				}
			} else {
				Log.d("pgnpp", "CameraAutoExposure: The device not support AutoExposure");
			}
		} catch(Exception ex) {
			Log.e("pgnpp", "CameraAutoExposure ex=" + ex.toString());
			ex.printStackTrace();
		}
	}

	// =============================================================================================

	// Video(播放视频) ============================================================================

	// 关联视频显示
	public int VideoAttach(int iExtID, int iProc) {
		// Resetting the stored frame size to 0x0 makes the first VideoBitmap treat its frame as a
		// size change, so it rebuilds the bitmap and clears the surface. In any other role it
		// returns 0 and changes nothing.
		Log.d("pgnpp", "VideoAttach");
		if(m_iType == TYPE_Null) {
			m_iExtID = iExtID;
			m_iProc = iProc;
			m_iType = TYPE_Video;

			m_iVideoWidth = 0;
			m_iVideoHeight = 0;
			m_iVideoMode = 0;

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Clears the surface while the video mode is still set, because VideoClean paints only in GUI
	 * mode.
	 */
	public void VideoDetach() {
		Log.d("pgnpp", "VideoDetach");
		if(m_iType == TYPE_Video) {
			VideoClean();

			m_iExtID = 0;
			m_iProc = 0;
			m_iType = TYPE_Null;
			m_iVideoMode = 0;
		}
	}

	/**
	 * Creates only what is missing. VideoBitmap nulls the bitmap on a size change, so a new one of
	 * the new size is made; the paint and the rectangle are reused, and the rectangle is reset for
	 * every frame.
	 */
	public boolean VideoInit(int iWidth, int iHeight) {
		try {
			if(m_PaintVideo == null) {
				m_PaintVideo = new Paint();
				m_PaintVideo.setAntiAlias(true);
				m_PaintVideo.setFilterBitmap(true);
			}
			if(m_BmpVideo == null) {
				m_BmpVideo = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
			}
			if (m_RectVideo == null) {
            	m_RectVideo = new Rect(0, 0, iWidth, iHeight);
			}
			return true;
		} catch (Exception ex) {
			Log.d("pgnpp", "pgSysWnd.VideoInit: ex=" + ex.toString());
		}
		return false;
	}

	/**
	 * Reallocates only when the pixel count changes, so 640x480 followed by 480x640 keeps the same
	 * 307200-int array. Returns 0 outside the video role.
	 */
	public int VideoBufferAlloc(int iWidth, int iHeight) {
		try {
			if(m_iType != TYPE_Video) {
				return 0;
			}
			int iSize = iWidth * iHeight;
			if(iSize != m_iVideoImgSize) {
				m_iVideoImgBuffer = new int[iSize];
				m_iVideoImgSize = iSize;
			}
			return 1;
		} catch (Exception ex) {
			Log.d("pgnpp", "pgSysWnd.VideoBufferAlloc: ex=" + ex.toString());
		}
		return 0;
	}

	/**
	 * Draws the frame held in m_iVideoImgBuffer. It checks the role and buffer length, notes size
	 * or mode changes and makes sure the bitmap exists. It then computes a target rectangle from
	 * the fill mode and surface size, copies the pixels and draws them scaled. Returns 1 once a
	 * canvas was obtained, even if drawing threw.
	 */
	public int VideoBitmap(int iPosX, int iPosY, int iWidth, int iHeight, int iFillMode) {
		Canvas canvas = null;
		SurfaceHolder holder = null;
		if(m_iType != TYPE_Video) {
			return 0;
		}
		// The buffer must hold a full frame of iWidth*iHeight pixels, one int each.
		if(m_iVideoImgBuffer.length < iWidth * iHeight) {
			Log.d("pgnpp", "pgSysWnd.VideoBitmap: m_iVideoImgBuffer length invalid.");
			return 0;
		}

		if((iWidth != m_iVideoWidth) || (iHeight != m_iVideoHeight)) {
			m_iVideoWidth = iWidth;
			m_iVideoHeight = iHeight;
			m_iVideoFillCount = 4;

			m_BmpVideo = null;
		}
		if(m_iVideoFillMode != iFillMode) {
			m_iVideoFillMode = iFillMode;
			m_iVideoFillCount = 4;
		}

		if(VideoInit(iWidth, iHeight) == false) {
			return 0;
		}

		try {
			holder = getHolder();
			if(holder == null) {
				return 0;
			}

			canvas = holder.lockCanvas();
			if(canvas != null) {
				int iShowX = 0;
				int iShowY = 0;
				int iShowWidth = 0;
				int iShowHeight = 0;

				if(m_iVideoFillCount > 0) {
					canvas.drawColor(Color.BLACK);
					m_iVideoFillCount--;
				}

				// Aspect ratios are compared in eighths. A 1280x720 window gives 10240/720 = 14
				// and a 640x640 source gives 8; the window is wider, so the frame is scaled to the
				// window width, with height 1280 and top -280, and the excess is clipped. A
				// 1920x1080 source also gives 14, so neither branch runs and it is stretched to
				// the window.
				if(m_iVideoFillMode == VIDEO_BITMAP_DstInSrc) {
					int iWndRatio = 0;
					int iSrcRatio = 0;

					iShowWidth = m_iWndWidth;
					iShowHeight = m_iWndHeight;

					iWndRatio = (m_iWndWidth << 3) / m_iWndHeight;
					iSrcRatio = (iWidth << 3) / iHeight;
					if(iWndRatio > iSrcRatio) {
						// 缩放高度
						iShowHeight = (int)((float)m_iWndWidth * iHeight / iWidth);
						iShowY = (m_iWndHeight - iShowHeight) / 2;

						iShowX = 0;
						iShowWidth = m_iWndWidth;
					} else if((m_iWndWidth << 3) / m_iWndHeight < iSrcRatio) {
						// 缩放宽度
						iShowWidth = (int)((float)m_iWndHeight * iWidth / iHeight);
						iShowX = (m_iWndWidth - iShowWidth) / 2;

						iShowY = 0;
						iShowHeight = m_iWndHeight;
					}

				} else if(m_iVideoFillMode == VIDEO_BITMAP_SrcInDst) {
					int iWndRatio = 0;
					int iSrcRatio = 0;

					iShowWidth = m_iWndWidth;
					iShowHeight = m_iWndHeight;

					iWndRatio = (m_iWndWidth << 3) / m_iWndHeight;
					iSrcRatio = (iWidth << 3) / iHeight;
					if(iWndRatio > iSrcRatio) {
						// 缩放宽度
						iShowWidth = (int)((float)m_iWndHeight * iWidth / iHeight);
						iShowX = (m_iWndWidth - iShowWidth) / 2;

						iShowY = 0;
						iShowHeight = m_iWndHeight;
					} else if((m_iWndWidth << 3) / m_iWndHeight < iSrcRatio) {
						// 缩放高度
						iShowHeight = (int)((float)m_iWndWidth * iHeight / iWidth);
						iShowY = (m_iWndHeight - iShowHeight) / 2;

						iShowX = 0;
						iShowWidth = m_iWndWidth;
					}

				} else {
					iShowX = 0;
					iShowY = 0;
					iShowWidth = m_iWndWidth;
					iShowHeight = m_iWndHeight;
				}

				// The stride is the frame width, matching the bitmap, which was made at exactly
				// this size.
				m_BmpVideo.setPixels(m_iVideoImgBuffer, 0, iWidth, 0, 0, iWidth, iHeight);

				m_RectVideo.set(iShowX, iShowY, iShowX+iShowWidth, iShowY+iShowHeight);
				// A null source rectangle takes the whole bitmap, and the filtering paint smooths
				// the scaling to the target rectangle.
				canvas.drawBitmap(m_BmpVideo, null, m_RectVideo, m_PaintVideo);
			} else {
				return 0;
			}

		} catch (Exception ex) {
			Log.d("pgnpp", "pgSysWnd.VideoBitmap: ex=" + ex.toString());
		}

		// Posting after the try releases a locked canvas even when drawing throws.
		if((holder != null) && (canvas != null)) {
			holder.unlockCanvasAndPost(canvas);
		}
		return 1;
	}

	/**
	 * Paints black only in GUI mode; in OpenGL or unknown mode the surface is left alone.
	 */
	public void VideoClean() {
		Canvas canvas = null;
		SurfaceHolder holder = null;
		try {
			if(m_iVideoMode == VIDEO_MODE_GUI) {
				holder = getHolder();
				canvas = holder.lockCanvas();
				if(canvas != null) {
					canvas.drawColor(Color.BLACK);
				}
			}
		} catch(Exception ex) {
			Log.d("pgnpp", "pgSysWnd.VideoClean: ex=" + ex.toString());
		}
		if((holder != null) && (canvas != null)) {
			holder.unlockCanvasAndPost(canvas);
		}
		return;
	}

	/**
	 * A nonzero iMode hands the holder's surface to the caller and switches to OpenGL mode. A
	 * missing surface, an exception or a zero iMode falls back to GUI mode, and an explicit zero
	 * also clears the surface.
	 */
	public Surface VideoModeGL(int iMode) {
		Surface glSurface = null;
		try {
			if(iMode != 0) {
				glSurface = getHolder().getSurface();
				if(glSurface != null) {
					m_iVideoMode = VIDEO_MODE_OpenGL;
				} else {
					// Surface无效
					m_iVideoMode = VIDEO_MODE_GUI;
				}
			} else {
				m_iVideoMode = VIDEO_MODE_GUI;
				VideoClean();
			}
			Log.d("pgnpp", "pgSysWnd.VideoModeGL: iVideoMode=" + m_iVideoMode);
		} catch(Exception ex) {
			m_iVideoMode = VIDEO_MODE_GUI;
			glSurface = null;
			Log.d("pgnpp", "pgSysWnd.VideoModeGL: ex=" + ex.toString());
		}
		return glSurface;
	}

	// 是否存在渲染图层
	public int VideoHasSurface() {
		return m_iVideoHasSurface;
	}

	// ============================================================================================

	// Board(画板)=================================================================================

	public int BoardAttach(int iExtID, int iProc) {
		// Once the role is set, the queued PostDraw paints white and sends event 16, the code
		// EventProc treats as a redraw only.
		Log.d("pgnpp", "BoardAttach");
		if(m_iType == TYPE_Null) {
			m_iExtID = iExtID;
			m_iProc = iProc;
			m_iType = TYPE_Board;
			PostDraw();
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The clean is queued, so it runs on the handler thread and paints according to whatever role
	 * is current then.
	 */
	public void BoardDetach() {
		Log.d("pgnpp", "BoardDetach");
		if(m_iType == TYPE_Board) {
			PostClean();

			m_iExtID = 0;
			m_iProc = 0;
			m_iType = TYPE_Null;
		}
	}

	/**
	 * Renders one remote update. The color is made opaque, so 0x00FF00 becomes 0xFF00FF00, and
	 * points arrive as x,y float pairs. The bitmap is then copied to the surface as in EventProc.
	 * Shape codes outside 1 to 5 are recorded but return 1 without drawing.
	 */
	public int BoardDraw(int iShape, int iColor, int iWidth, int iType, int iStatus, float[] flPntInput) {
		Paint paint;
		Canvas canvas;
		if((m_iProc == 0) || (m_iType != TYPE_Board)) {
			return 0;
		}

		Log.d("pgnpp", String.format("BoardDraw, iShape=%d, iColor=0x%x, iWidth=%d, iStatus=%d, PntSize=%d",
				iShape, iColor, iWidth, iStatus, flPntInput.length));

		if(InitBitmap() == false) {
			return 0;
		}

		m_iRmtColor = iColor | 0xff000000;
		m_iRmtWidth = iWidth;
		m_iRmtType = iType;

		paint = NewPaint(m_iRmtColor, m_iRmtWidth, m_iRmtType);
		canvas = new Canvas(m_Bmp);

		// When the shape changes, a pointer left by shape 5 is erased and the saved position
		// cleared, so a new pen stroke does not join the old point.
		if(m_iRmtShape != iShape) {
			if(m_iRmtShape == 5) {
				// 清理光标
				RmtDrawPointer(canvas, paint, flPntInput, false);
			}
			// 恢复坐标值
			m_iPosLastX = 0;
			m_iPosLastY = 0;
		}

		m_iRmtShape = iShape;
		switch(iShape) {
			case 1:	// 画笔
				RmtDrawPen(canvas, paint, flPntInput, iStatus);
				break;
			case 2:	// 直线
				RmtDrawLine(canvas, paint, flPntInput);
				break;
			case 3:	// 矩形
				RmtDrawRectangle(canvas, paint, flPntInput);
				break;
			case 4:	// 椭圆
				RmtDrawEllipse(canvas, paint, flPntInput);
				break;
			case 5:	// 光标
				RmtDrawPointer(canvas, paint, flPntInput, true);
				break;
			default:
				return 1;
		}

		SurfaceHolder holder = getHolder();
		canvas = holder.lockCanvas();
		if(canvas != null) {
			canvas.scale(1.0f/m_fScaleX, 1.0f/m_fScaleY);
			canvas.drawBitmap(m_Bmp, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}

		return 1;
	}

	/**
	 * A nonzero bLclShape sets the local style used for touch drawing and zero sets the remote
	 * style; colors get full alpha in both cases.
	 */
	public int BoardSetShape(int bLclShape, int iShape, int iColor, int iWidth, int iType) {
		Log.d("pgnpp", "BoardSetShape");
		if(bLclShape != 0) {
			m_iLclShape = iShape;
			m_iLclColor = iColor | 0xff000000;
			m_iLclWidth = iWidth;
			m_iLclType = iType;
		} else {
			m_iRmtShape = iShape;
			m_iRmtColor = iColor | 0xff000000;
			m_iRmtWidth = iWidth;
			m_iRmtType = iType;
		}
		return 1;
	}

	public int BoardSetCursor(int iCursorID, String strImgPath) {
		Log.d("pgnpp", "BoardSetCursor");
		return 1;
	}

	/**
	 * Returns 1 only when compress reports success; open or write errors return 0.
	 */
	public int BoardSave(String strPath) {
		Log.d("pgnpp", String.format("BoardSave, strPath=%s", strPath));
		try (FileOutputStream outStream = new FileOutputStream(strPath)) {
			// PNG is lossless, so the quality value has no effect. The stream is closed on every
			// path, also when there is no board yet or compress throws.
			if(m_Bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
				return 1;
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * The decoded image is copied to a mutable ARGB_8888 bitmap because drawing through a Canvas
	 * needs a mutable one. It keeps the file's own size. The bitmap is replaced even if no canvas
	 * can be locked, and then 0 is returned.
	 */
	public int BoardLoad(String strPath) {
		Log.d("pgnpp", String.format("BoardLoad, strPath=%s", strPath));
		Bitmap bmp = BitmapFactory.decodeFile(strPath);
		if(bmp != null) {
			m_Bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

			SurfaceHolder holder = getHolder();
			Canvas canvas = holder.lockCanvas();
			if(canvas != null) {
				canvas.scale(1.0f/m_fScaleX, 1.0f/m_fScaleY);
				canvas.drawBitmap(m_Bmp, 0, 0, null);
				holder.unlockCanvasAndPost(canvas);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Callers pass 0 for an intermediate pen batch and 1 for a finished shape or a pointer update.
	 */
	private void BoardReport(int iEvent, int[] iPntOutput, int iPntLen) {
		// iPntLen：数值个数，2n 表示n个坐标点
		if(m_iProc != 0) {
			pgSysJNI.WndBoardOnReport(m_iProc, m_iExtID, iEvent, iPntOutput, iPntLen);
		}
	}

	/**
	 * Creates the board lazily at the logical size and fills it white; an existing bitmap,
	 * including one from BoardLoad, is kept as it is.
	 */
	private boolean InitBitmap() {
		if(m_Bmp == null) {
			Log.d("pgnpp", "InitBitmap 0");
			// 创建绘图区域位图对象
			m_Bmp = Bitmap.createBitmap(m_iWidth, m_iHeight, Bitmap.Config.ARGB_8888);
			if (m_Bmp == null) {
				Log.d("pgnpp", "InitBitmap false");
				return false;
			}

			// 创建绘图区
			Canvas canvas = new Canvas(m_Bmp);
			Log.d("pgnpp", "InitBitmap drawRGB");
			canvas.drawRGB(0xFF, 0xFF, 0xFF);
		}
		return true;
	}

	// 创建画笔
	private Paint NewPaint(int iColor, int iWidth, int iType) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);		// 设置非填充
		paint.setColor(iColor);					// 画笔颜色
		paint.setStrokeWidth(iWidth);			// 画笔宽度
		paint.setStrokeCap(Paint.Cap.ROUND);	// 圆形笔画风格
		return paint;
	}

	/**
	 * Needs at least two points. A stroke continues from the saved last point when there is one,
	 * so consecutive batches join: [10,10, 20,20, 30,30] with status 0 draws two segments and
	 * saves (30,30), then [40,40, 50,50] draws from (30,30) to (50,50). A nonzero status ends the
	 * stroke and clears the saved point.
	 */
	private void RmtDrawPen(Canvas canvas, Paint paint, float[] flPntInput, int iStatus) {
		if(flPntInput.length < 4) {
			return;
		}
		int iPosX1 = 0;
		int	iPosY1 = 0;
		int iPosX2 = 0;
		int iPosY2 = 0;
		int iPntIndex = 0;

		if((m_iPosLastX == 0) && (m_iPosLastY == 0)) {
			// 上次坐标起始点无效
			iPosX1 = (int)flPntInput[0];
			iPosY1 = (int)flPntInput[1];
			iPntIndex = 1;
		} else {
			iPosX1 = m_iPosLastX;
			iPosY1 = m_iPosLastY;
		}

		int iPntNum = flPntInput.length / 2;
		while(iPntIndex < iPntNum) {
			iPosX2 = (int)flPntInput[iPntIndex * 2];
			iPosY2 = (int)flPntInput[iPntIndex * 2 + 1];

			canvas.drawLine(iPosX1, iPosY1, iPosX2, iPosY2, paint);
			iPosX1 = iPosX2;
			iPosY1 = iPosY2;
			iPntIndex++;
		}
		if(iStatus == 0) {
			// 保存最后点
			m_iPosLastX = iPosX2;
			m_iPosLastY = iPosY2;

		} else {
			// 抬起需要清理坐标记录
			m_iPosLastX = 0;
			m_iPosLastY = 0;
		}
	}

	/**
	 * Two corners as exactly four floats; any other length draws nothing.
	 */
	private void RmtDrawLine(Canvas canvas, Paint paint, float[] flPntInput) {
		if(flPntInput.length == 4) {
			float iPosX1 = flPntInput[0];
			float iPosY1 = flPntInput[1];
			float iPosX2 = flPntInput[2];
			float iPosY2 = flPntInput[3];
			canvas.drawLine(iPosX1, iPosY1, iPosX2, iPosY2, paint);
		}
	}

	/**
	 * Same four-float rule as the line, drawn as a rectangle outline.
	 */
	private void RmtDrawRectangle(Canvas canvas, Paint paint, float[] flPntInput) {
		if(flPntInput.length == 4) {
			float iPosX1 = flPntInput[0];
			float iPosY1 = flPntInput[1];
			float iPosX2 = flPntInput[2];
			float iPosY2 = flPntInput[3];
			canvas.drawRect(iPosX1, iPosY1, iPosX2, iPosY2, paint);
		}
	}

	private void RmtDrawEllipse(Canvas canvas, Paint paint, float[] flPntInput) {
		if(flPntInput.length == 4) {
			float iPosX1 = flPntInput[0];
			float iPosY1 = flPntInput[1];
			float iPosX2 = flPntInput[2];
			float iPosY2 = flPntInput[3];
			final RectF rectF = new RectF(iPosX1, iPosY1, iPosX2, iPosY2);
			// A full 360-degree arc without center lines outlines the ellipse inscribed in the
			// rectangle.
			canvas.drawArc(rectF, 0, 360, false, paint);
		}
	}

	/**
	 * The arrow is three XOR segments forming a triangle: from (x,y) to (x+10,y+10), then to
	 * (x,y+14), then back to (x,y). The arrow at the saved position is drawn first. With bUpdate
	 * and exactly one point, a new arrow is then drawn and its position saved; otherwise the saved
	 * position is cleared.
	 */
	private void RmtDrawPointer(Canvas canvas, Paint paint, float[] flPntInput, boolean bUpdate) {
		float PntBuf[] = new float[12];

		paint.setXfermode(m_ModeXOR);
		if((m_iPosLastX != 0) || (m_iPosLastY != 0)) {
			int iOffsetX = 10;
			int iOffsetY = 14;

			PntBuf[0] = m_iPosLastX;
			PntBuf[1] = m_iPosLastY;
			PntBuf[2] = m_iPosLastX + iOffsetX;
			PntBuf[3] = m_iPosLastY + iOffsetX;
			PntBuf[4] = m_iPosLastX + iOffsetX;
			PntBuf[5] = m_iPosLastY + iOffsetX;

			PntBuf[6] = m_iPosLastX;
			PntBuf[7] = m_iPosLastY + iOffsetY;
			PntBuf[8] = m_iPosLastX;
			PntBuf[9] = m_iPosLastY + iOffsetY;
			PntBuf[10] = m_iPosLastX;
			PntBuf[11] = m_iPosLastY;

			canvas.drawLines(PntBuf, 0, 12, paint);
		}

		if((bUpdate == true) && (flPntInput.length == 2)) {
			PntBuf[0] = flPntInput[0];
			PntBuf[1] = flPntInput[1];
			PntBuf[2] = flPntInput[0] + 10;
			PntBuf[3] = flPntInput[1] + 10;
			PntBuf[4] = flPntInput[0] + 10;
			PntBuf[5] = flPntInput[1] + 10;

			PntBuf[6] = flPntInput[0];
			PntBuf[7] = flPntInput[1] + 14;
			PntBuf[8] = flPntInput[0];
			PntBuf[9] = flPntInput[1] + 14;
			PntBuf[10] = flPntInput[0];
			PntBuf[11] = flPntInput[1];

			canvas.drawLines(PntBuf, 0, 12, paint);

			m_iPosLastX = (int)flPntInput[0];
			m_iPosLastY = (int)flPntInput[1];
		} else {
			m_iPosLastX = 0;
			m_iPosLastY = 0;
		}
	}

	// 事件处理
	private void LclMouseMove(Paint paint, int X, int Y) {
		Canvas canvas = new Canvas(m_Bmp);
		switch(m_iLclShape) {
			case 1:	// 画笔
				LclMouseMovePen(canvas, paint, X, Y);
				break;
			case 2:	// 直线
				LclMouseMoveLine(canvas, paint, X, Y);
				break;
			case 3:	// 矩形
				LclMouseMoveRectangle(canvas, paint, X, Y);
				break;
			case 4:	// 椭圆
				LclMouseMoveEllipse(canvas, paint, X, Y);
				break;
			case 5:	// 光标
				LclMouseMovePointer(canvas, paint, X, Y);
				break;
		}
	}

	/**
	 * Status and track are cleared before the shape handler runs, so the press is over for any
	 * later move. Afterwards the point buffer and previous point are reset for the next press.
	 */
	private void LclMouseUp(Paint paint, int X, int Y) {
		m_iMouseStatus = 0;
		if(m_iMouseTrack != 0) {
			m_iMouseTrack = 0;
		}

		Canvas canvas = new Canvas(m_Bmp);
		switch(m_iLclShape) {
			case 1:	// 画笔
				LclMouseUpPen(canvas, paint, X, Y);
				break;
			case 2:	// 直线
				LclMouseUpLine(canvas, paint, X, Y);
				break;
			case 3:	// 矩形
				LclMouseUpRectangle(canvas, paint, X, Y);
				break;
			case 4:	// 椭圆
				LclMouseUpEllipse(canvas, paint, X, Y);
				break;
			case 5:	// 光标
				LclMouseUpPointer(canvas, paint, X, Y);
				break;
		}

		m_iPntInd = 0;
		m_iPosPrevX = 0;
		m_iPosPrevY = 0;
	}

	/**
	 * Nothing is drawn on press; the point is stored as the anchor, the previous point and the
	 * first buffered point.
	 */
	private void LclMouseDown(Paint paint, int X, int Y) {
		if(m_iMouseTrack == 0) {
			m_iMouseTrack = 1;
		}
		m_iPosDownX = X;
		m_iPosDownY = Y;
		m_iMouseStatus = 1;

		m_iPosPrevX = X;
		m_iPosPrevY = Y;
		m_iPntInput[0] = X;
		m_iPntInput[1] = Y;
		m_iPntInd = 1;
	}

	/**
	 * Draws the segment from the previous point and buffers the new one. After 8 points, such as
	 * the press plus 7 moves, 16 ints are reported with event 0 and the buffer restarts empty, so
	 * the next batch does not repeat the reported point.
	 */
	private void LclMouseMovePen(Canvas canvas, Paint paint, int X, int Y) {
		if(m_iMouseStatus == 0) {
			return;
		}

		canvas.drawLine(m_iPosPrevX, m_iPosPrevY, X, Y, paint);
		m_iPntInput[m_iPntInd * 2] = X;
		m_iPntInput[m_iPntInd * 2 + 1] = Y;
		m_iPntInd++;
		if(m_iPntInd >= 8) {
			// 分段上报
			BoardReport(0, m_iPntInput, m_iPntInd * 2);
			m_iPntInd = 0;
		}
		m_iPosPrevX = X;
		m_iPosPrevY = Y;
	}

	/**
	 * The previous preview line is drawn again with XOR, then the new one, both starting from the
	 * press point.
	 */
	private void LclMouseMoveLine(Canvas canvas, Paint paint, int X, int Y) {
		if(m_iMouseStatus == 0) {
			return;
		}

		paint.setXfermode(m_ModeXOR);
		canvas.drawLine(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY, paint);
		canvas.drawLine(m_iPosDownX, m_iPosDownY, X, Y, paint);

		m_iPosPrevX = X;
		m_iPosPrevY = Y;
	}

	/**
	 * Same XOR preview pattern as the line, for the rectangle spanned by the press point and the
	 * current point.
	 */
	private void LclMouseMoveRectangle(Canvas canvas, Paint paint, int X, int Y) {
		if(m_iMouseStatus == 0) {
			return;
		}

		paint.setXfermode(m_ModeXOR);
		canvas.drawRect(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY, paint);
		canvas.drawRect(m_iPosDownX, m_iPosDownY, X, Y, paint);

		m_iPosPrevX = X;
		m_iPosPrevY = Y;
	}

	/**
	 * Same XOR preview pattern, for the ellipse inscribed in the rectangle spanned by the press
	 * point and the current point.
	 */
	private void LclMouseMoveEllipse(Canvas canvas, Paint paint, int X, int Y) {
		if(m_iMouseStatus == 0) {
			return;
		}

		paint.setXfermode(m_ModeXOR);
		final RectF rectF1 = new RectF(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY);
		canvas.drawArc(rectF1, 0, 360, false, paint);

		final RectF rectF2 = new RectF(m_iPosDownX, m_iPosDownY, X, Y);
		canvas.drawArc(rectF2, 0, 360, false, paint);

		m_iPosPrevX = X;
		m_iPosPrevY = Y;
	}

	/**
	 * The arrow at the old position is XOR-drawn first. While pressed, the arrow is then redrawn
	 * at the new point, and each move is reported as a single-point event 1.
	 */
	private void LclMouseMovePointer(Canvas canvas, Paint paint, int X, int Y) {
		float PntBuf[] = new float[12];
		paint.setXfermode(m_ModeXOR);
		if((m_iPosTempX != 0) || (m_iPosTempY != 0)) {
			int iOffsetX = 10;
			int iOffsetY = 14;

			PntBuf[0] = m_iPosTempX;
			PntBuf[1] = m_iPosTempY;
			PntBuf[2] = m_iPosTempX + iOffsetX;
			PntBuf[3] = m_iPosTempY + iOffsetX;
			PntBuf[4] = m_iPosTempX + iOffsetX;
			PntBuf[5] = m_iPosTempY + iOffsetX;

			PntBuf[6] = m_iPosTempX;
			PntBuf[7] = m_iPosTempY + iOffsetY;
			PntBuf[8] = m_iPosTempX;
			PntBuf[9] = m_iPosTempY + iOffsetY;
			PntBuf[10] = m_iPosTempX;
			PntBuf[11] = m_iPosTempY;

			canvas.drawLines(PntBuf, 0, 12, paint);
		}

		if(m_iMouseTrack != 0) {
			PntBuf[0] = X;
			PntBuf[1] = Y;
			PntBuf[2] = X + 10;
			PntBuf[3] = Y + 10;
			PntBuf[4] = X + 10;
			PntBuf[5] = Y + 10;

			PntBuf[6] = X;
			PntBuf[7] = Y + 14;
			PntBuf[8] = X;
			PntBuf[9] = Y + 14;
			PntBuf[10] = X;
			PntBuf[11] = Y;

			canvas.drawLines(PntBuf, 0, 12, paint);
			m_iPosTempX = X;
			m_iPosTempY = Y;

			m_iPntInput[0] = X;
			m_iPntInput[1] = Y;
			BoardReport(1, m_iPntInput, 2);

		} else {
			m_iPosTempX = 0;
			m_iPosTempY = 0;
		}
	}

	/**
	 * Draws the last segment and reports the remaining buffered points, ending with the release
	 * point, as event 1.
	 */
	private void LclMouseUpPen(Canvas canvas, Paint paint, int X, int Y) {
		canvas.drawLine(m_iPosPrevX, m_iPosPrevY, X, Y, paint);
		m_iPntInput[m_iPntInd * 2] = X;
		m_iPntInput[m_iPntInd * 2 + 1] = Y;
		m_iPntInd++;

		BoardReport(1, m_iPntInput, m_iPntInd * 2);
	}

	/**
	 * The preview is XOR-drawn one last time, then the final line is drawn in SRC mode. Only two
	 * points are reported, press and release, because shape moves do not buffer points.
	 */
	private void LclMouseUpLine(Canvas canvas, Paint paint, int X, int Y) {
		paint.setXfermode(m_ModeXOR);
		canvas.drawLine(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY, paint);

		paint.setXfermode(m_ModeSRC);
		canvas.drawLine(m_iPosDownX, m_iPosDownY, X, Y, paint);

		m_iPntInput[m_iPntInd * 2] = X;
		m_iPntInput[m_iPntInd * 2 + 1] = Y;
		m_iPntInd++;

		BoardReport(1, m_iPntInput, m_iPntInd * 2);
	}

	/**
	 * Same finish as the line: the XOR preview is drawn once more, the final rectangle goes in
	 * with SRC, and the press and release points are reported.
	 */
	private void LclMouseUpRectangle(Canvas canvas, Paint paint, int X, int Y) {
		paint.setXfermode(m_ModeXOR);
		canvas.drawRect(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY, paint);

		paint.setXfermode(m_ModeSRC);
		canvas.drawRect(m_iPosDownX, m_iPosDownY, X, Y, paint);

		m_iPntInput[m_iPntInd * 2] = X;
		m_iPntInput[m_iPntInd * 2 + 1] = Y;
		m_iPntInd++;

		BoardReport(1, m_iPntInput, m_iPntInd * 2);
	}

	/**
	 * Same finish for the ellipse: the XOR preview is drawn once more, the final outline goes in
	 * with SRC, and the press and release points are reported.
	 */
	private void LclMouseUpEllipse(Canvas canvas, Paint paint, int X, int Y) {
		paint.setXfermode(m_ModeXOR);
		final RectF rectF1 = new RectF(m_iPosDownX, m_iPosDownY, m_iPosPrevX, m_iPosPrevY);
		canvas.drawArc(rectF1, 0, 360, false, paint);

		paint.setXfermode(m_ModeSRC);
		final RectF rectF2 = new RectF(m_iPosDownX, m_iPosDownY, X, Y);
		canvas.drawArc(rectF2, 0, 360, false, paint);

		m_iPntInput[m_iPntInd * 2] = X;
		m_iPntInput[m_iPntInd * 2 + 1] = Y;
		m_iPntInd++;

		BoardReport(1, m_iPntInput, m_iPntInd * 2);
	}

	/**
	 * Erases the arrow if one is drawn and reports event 1 with no points.
	 */
	private void LclMouseUpPointer(Canvas canvas, Paint paint, int X, int Y) {
		if((m_iPosTempX != 0) || (m_iPosTempY != 0)) {
			float PntBuf[] = new float[12];
			int iOffsetX = 10;
			int iOffsetY = 14;
			paint.setXfermode(m_ModeXOR);
			PntBuf[0] = m_iPosTempX;
			PntBuf[1] = m_iPosTempY;
			PntBuf[2] = m_iPosTempX + iOffsetX;
			PntBuf[3] = m_iPosTempY + iOffsetX;
			PntBuf[4] = m_iPosTempX + iOffsetX;
			PntBuf[5] = m_iPosTempY + iOffsetX;

			PntBuf[6] = m_iPosTempX;
			PntBuf[7] = m_iPosTempY + iOffsetY;
			PntBuf[8] = m_iPosTempX;
			PntBuf[9] = m_iPosTempY + iOffsetY;
			PntBuf[10] = m_iPosTempX;
			PntBuf[11] = m_iPosTempY;

			canvas.drawLines(PntBuf, 0, 12, paint);
		}
		m_iPosTempX = 0;
		m_iPosTempY = 0;

		BoardReport(1, m_iPntInput, 0);
		return;
	}

	/**
	 * The board is not drawn from m_Bmp here; the surface is painted white and event 16 is sent to
	 * WndEventProc. Every other role paints black.
	 */
	protected void onDrawProc(Canvas canvas) {
		if(m_iType == TYPE_Board) {
			// 绘制白色背景
			canvas.drawColor(Color.WHITE);
			pgSysJNI.WndEventProc(m_iWndID, 16, 0, 0);

		} else if(m_iType == TYPE_Video) {
			// 清理视频
			canvas.drawColor(Color.BLACK);

		} else if(m_iType == TYPE_Camera) {
			// 清理摄像头
			canvas.drawColor(Color.BLACK);

		} else {
			// 清理其余
			canvas.drawColor(Color.BLACK);
		}
    }

	// 触摸事件处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps press, release and move to events 17, 18 and 19 and sends them to WndEventProc
		// rather than to EventProc directly; other actions return false. Coordinates become
		// logical: with scale 0.5, a touch at (400,300) is sent as (200,150).
		if((m_iProc == 0) || (m_iType != TYPE_Board)) {
			return false;
		}

		int iEvent = 0;
		int iAction = event.getActionMasked() & MotionEvent.ACTION_MASK;
		switch(iAction & 0xFF) {
			case MotionEvent.ACTION_DOWN:	// 触摸屏幕
				iEvent = 17;
				break;

			case MotionEvent.ACTION_UP:	// 抬起
				iEvent = 18;
				break;

			case MotionEvent.ACTION_MOVE:	// 滑动
				iEvent = 19;
				break;
		}
		if(iEvent <= 0) {
			return false;
		}

		float fX = event.getX() * m_fScaleX;
		float fY = event.getY() * m_fScaleY;
		pgSysJNI.WndEventProc(m_iWndID, iEvent, (int)fX, (int)fY);
		return true;
	}

	// 轨迹事件处理
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball events go through the same mapping and role checks.
		return onTouchEvent(event);
	}

	// Surface==========================================
	// 创建Surface
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Surface可以显示
		Log.d("pgnpp", "surfaceCreated");
		m_iVideoHasSurface = 1;
	}

	// Surface大小改变时
	@Override
	public void surfaceChanged(SurfaceHolder holder, int iFormat, int iWidth, int iHeight) {
		// Recomputes the scale from the logical size on every size change, then starts the camera
		// or repaints the board. In the camera role the outcome becomes the open status.
		m_iWndWidth = iWidth;
		m_iWndHeight = iHeight;
		m_fScaleX = (float)m_iWidth / (float)m_iWndWidth;
		m_fScaleY = (float)m_iHeight / (float)m_iWndHeight;

		Log.d("pgnpp", String.format(
			"surfaceChanged, format=%d, width=%d, height=%d, ScaleX=%f, ScaleY=%f",
			iFormat, iWidth, iHeight, m_fScaleX, m_fScaleY));

		if(m_iType == TYPE_Camera) {
			if(CameraStart(holder)) {
				m_iCameraStaOpen = 1;
			} else {
				m_iCameraStaOpen = -1;
			}
		} else if(m_iType == TYPE_Board) {
			PostDraw();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops any running camera whatever the role and marks the close as done; VideoHasSurface
		// returns 0 afterwards.
		Log.d("pgnpp", "surfaceDestroyed");
		CameraStop();
		m_iCameraStaClose = 1;
		m_iVideoHasSurface = 0;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(m_iType == TYPE_Camera) {
			pgSysJNI.VideoInOnCapture(m_iExtID, data, data.length);
		}
		if(m_byCameraBuf != null) {
			m_Camera.addCallbackBuffer(m_byCameraBuf);
		}
	}

	// ========================================
	public int FlashLight(int iFlash) {
		boolean bEnable = (iFlash != 0);
		try {
			if(PostRunnable(new FlashLighRunnable(bEnable), 0) == true) {
				return 1;
			}
			Log.d("pgnpp", "pgSysWnd.FlashLight: failed");
		} catch (Exception ex) {
			Log.d("pgnpp", "pgSysWnd.FlashLight: ex=" + ex.toString());
		}
		return 0;
	}

	/**
	 * Sets torch mode when enabled and flash off otherwise. Without an open camera nothing
	 * happens, and errors are only printed.
	 */
	private void FlashLightHandle(boolean bEnable) {
		try {
			Log.d("pgnpp", "pgSysWnd.FlashLightHandle: bEnable=" + bEnable);
			if(m_Camera != null) {
				Camera.Parameters parameters = m_Camera.getParameters();
				if(bEnable) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				m_Camera.setParameters(parameters);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Carries the requested flag to the handler thread.
	 */
	class FlashLighRunnable implements Runnable {
		private boolean m_bEnable;
		public FlashLighRunnable(boolean bEnable) {
			m_bEnable = bEnable;
		}
		public void run() {
			FlashLightHandle(m_bEnable);
		}
	}
}
