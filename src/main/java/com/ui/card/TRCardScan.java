/*
 * Runs a full-screen camera screen that shows a live preview under a card frame overlay, takes one
 * JPEG when the user presses the recognize button, passes it to a RecognitionEngine received in
 * the start intent, and returns the extracted fields to the caller. Settings come from public
 * static fields set before launch, and results leave through the "cardinfo" intent extra plus the
 * static frontBitmap and photoBitmap. Camera callbacks and worker threads post numbered messages
 * to messageHandler, which drives focusing, capture and the start of RecognizeThread.
 * RecognizeThread fills cardInfo, releases the camera and posts 555 to finish. The state field
 * (-1, then 1, then 0) decides which of these steps still run.
 */
package com.ui.card;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.idcard.CBInterface;
import com.idcard.CardField;
import com.idcard.CardInfo;
import com.idcard.CardPaths;
import com.idcard.CardType;
import com.idcard.EngineParam;
import com.idcard.EngineStatus;
import com.idcard.RecognitionEngine;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own SurfaceHolder callback, so surface events drive camera setup. It also serves
 * as the engine's CBInterface, registered in onCreate only when showProgress is set.
 */
public class TRCardScan extends Activity implements Callback, CBInterface{
	/**
	 * Also decides in initCamera how screen width and height map to the preview size. It makes
	 * RecognizeThread turn the picture 90 degrees before recognition, and lays the buttons out in
	 * a row instead of a column.
	 */
	public static boolean landscape = false;//识别屏幕是横向的
	/**
	 * When set, RecognizeThread cuts the decoded picture to the overlay's framing rectangle before
	 * handing it to the engine.
	 */
	public static boolean cropToFrame = false;//裁切图片
	public static boolean debugLog = false;//打印日志,开发调试时可以打开,发布版本建议关闭
	public static boolean showProgress = false;//是否显示进度条
	public static boolean checkCopy = false;//是否进行翻拍检测
	public static String supportText = "技术支持";//底部提示文字
	/**
	 * Message 555 passes this code after every recognition run, whether the engine reported
	 * success or not; the caller reads the outcome from the returned card info.
	 */
	public static int resultError = 2;//识别结束后的返回码
	public static int resultCancel = 5;//用户取消操作的返回码
	/**
	 * Selects the engine's card type in onCreate, the hint text in initLayout, and which fields
	 * RecognizeThread copies into cardInfo.
	 */
	public static CardType cardType = CardType.TUNCERTAIN;//证件类型
	
	private SurfaceView previewView = null;
	private TextView topTip = null;
	private TextView bottomTip = null;
	private SurfaceHolder surfaceHolder = null;
	private ProgressBar progressBar = null;
	private TextView progressText = null;
	
	/**
	 * Opened by CameraOpenThread during onCreate or by surfaceCreated. It is released and set to
	 * null by onPause, onDestroy, surfaceDestroyed or RecognizeThread, so null means no camera is
	 * held.
	 */
	private Camera camera = null;
	private View focusView = null;
	private CardFrameView cardOverlay; 
	private WindowManager windowManager;
	/**
	 * Plain handler used only to hide the focus square once its animation ends.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Both are created in onCreate: captureFocusCallback always leads to a photo, while
	 * manualFocusCallback only repeats focusing a limited number of times.
	 */
	private AutoFocusCallback captureFocusCallback = null;
	private AutoFocusCallback manualFocusCallback = null;
	/**
	 * Percentage shown by message 444 in progressText and in progressBar, whose maximum is set to
	 * 100.
	 */
	private int progress = 0;
	/**
	 * Counts of manual focus results since onCreate; they cap how often manualFocusCallback asks
	 * for another focus pass.
	 */
	int successFocusCount = 0;
	int failFocusCount = 0;
	/**
	 * JPEG bytes from takePicture, stored on the main thread by message 333, then read and cleared
	 * by RecognizeThread.
	 */
	private byte[] pictureData = null;
	
	public int state = -1;//-1初始化 0正常退出 1拍照成功
	/**
	 * Bound to the thread that creates the activity, so camera callbacks and worker threads reach
	 * the views and the camera through it; it holds the activity only weakly.
	 */
	private final Handler messageHandler = new CameraHandler(this);
	/**
	 * A Thread object can be started only once, so each activity instance runs recognition at most
	 * once; message 333 starts it.
	 */
	private final Thread recognizeThread = new RecognizeThread(this);
	/**
	 * Started and joined at once in onCreate, so the open runs on another thread while onCreate
	 * still waits for it to end.
	 */
	private final Thread cameraOpenThread = new CameraOpenThread(this);
	/**
	 * Set when Camera.open throws or the join is interrupted; onCreate then returns a cancel
	 * result instead of building the screen.
	 */
	private boolean cameraFailed = false;
	
	/**
	 * Dispatches the numbered messages: 444 refreshes progress, 555 finishes once recognition is
	 * done, 110 runs a preview focus pass, 111 runs a focus pass that ends in a photo, 222 takes
	 * the picture, and 333 starts recognition on the received bytes. Any exception while handling
	 * a message ends the scan with resultCancel.
	 */
	private static class CameraHandler extends Handler { 
        private final WeakReference<TRCardScan> scan;
        public CameraHandler(TRCardScan act){
        	scan = new WeakReference<TRCardScan>(act);
        }
        
        @Override  
        public void handleMessage(Message msg) {  
       try{
            super.handleMessage(msg);  
            switch (msg.what) {  
            case 444:
            	if (scan.get().progressText != null){
            		scan.get().progressText.setText(String.valueOf(scan.get().progress)+"%");
            	}
            	if (scan.get().progressBar != null){
            		scan.get().progressBar.setProgress(scan.get().progress);
            	}
	            break;  
            case 555:
            	// Only state 0, set at the end of RecognizeThread, finishes the activity. A 555
            	// sent by surface or camera errors while state is still -1 or 1 does nothing here.
            	if (scan.get().state == 0){
	            	scan.get().finishWithResult(resultError);
            	}
            	break;  
            case 110:
            	// Preview focus passes run only before a picture is taken; once state leaves -1,
            	// the chain of 110 messages from manualFocusCallback stops.
            	if (scan.get().camera != null && scan.get().state == -1){
        			scan.get().camera.autoFocus(scan.get().manualFocusCallback);
            	}
            	break;
            case 111:
            	if (scan.get().camera != null){
                	scan.get().camera.autoFocus(scan.get().captureFocusCallback);
            	}
            	break;
            case 222:
        		// Shows the wait hint before capture. takePicture then calls shutterCallback and
        		// afterwards pictureCallback with the JPEG, with no raw callback.
        		scan.get().topTip.setText("请稍后,正在识别中...");
            	if (scan.get().camera != null){
            		scan.get().camera.takePicture(scan.get().shutterCallback, null, scan.get().pictureCallback);
            	}
            	break;
            case 333:
            	scan.get().pictureData = (byte[])msg.obj;
            	// Turns the torch off once the picture bytes are in hand, before recognition
            	// starts.
            	if (scan.get().camera != null && scan.get().flashOn){
            		scan.get().closeFlash();
            	}
            	
            	// RecognizeThread checks for state 1 before doing any work, so it must be set
            	// before start().
            	scan.get().state = 1;
            	if (showProgress){
            		scan.get().progressBar.setVisibility(View.VISIBLE);
            		scan.get().progressText.setVisibility(View.VISIBLE);
            	}
            	scan.get().recognizeThread.start();
            	break;  
            default:
            	break;
            }
       }catch(Exception e){
			e.printStackTrace();
			if (scan != null){
				scan.get().finishWithResult(resultCancel);
			}
		}
        }
    }
	
	/**
	 * Opens the camera with Camera.open() and no id, which returns the first back-facing camera.
	 * If the flash flag is already on, it also switches the torch on. A failure is recorded in
	 * cameraFailed instead of being thrown.
	 */
	private static class CameraOpenThread extends Thread{
		WeakReference<TRCardScan> scan;
		public CameraOpenThread(TRCardScan scan){
			this.scan = new WeakReference<TRCardScan>(scan);
		}
		@Override
		public void run() {
			super.run();
			
			if (scan == null){
				return;
			}
			if (scan.get() == null){
				return;
			}
			try{
				scan.get().camera =  Camera.open();
			}catch(Exception e){
				Log.i("trscan","Camera open fail!");
				scan.get().cameraFailed = true;
			}
			if (scan.get().camera != null){
				if (scan.get().flashOn){
					scan.get().openFlash();
				}
			}
		}
	}
	
	/**
	 * Does the recognition work off the main thread. It decodes pictureData, optionally rotates
	 * and crops it into frontBitmap, runs the engine and copies the fields for the current
	 * cardType into cardInfo. Then it releases the camera, sets state 0 and posts 555. It quits
	 * early unless state is 1 and picture bytes are present.
	 */
	private static class RecognizeThread extends Thread{
		WeakReference<TRCardScan> scan;
		public RecognizeThread(TRCardScan scan){
			this.scan = new WeakReference<TRCardScan>(scan);
		}
		@Override
		public void run() {
			super.run();
			
			if (debugLog)writeLog("MyThread 0\n");
			if (scan == null){
				return;
			}
			if (scan.get() == null){
				return;
			}
			if (scan.get().state != 1){
				return;
			}
			
			if (scan.get().pictureData == null){
				return;
			}
			
			if (scan.get().pictureData == null && scan.get().camera != null && scan.get().manualFocusCallback != null){
				
				Toast.makeText(scan.get().getApplicationContext(), "拍照数据获取失败，请手动对焦", Toast.LENGTH_SHORT).show();
				scan.get().camera.startPreview();
				scan.get().camera.autoFocus(scan.get().manualFocusCallback);
				return;
			}
			EngineStatus res = EngineStatus.TR_FAIL;
			long start = System.currentTimeMillis();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 stores each pixel in 2 bytes instead of the 4 of ARGB_8888, halving the
				// memory of a full-size photo; a JPEG has no alpha to lose.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap pictureBitmap = BitmapFactory.decodeByteArray(scan.get().pictureData, 0, scan.get().pictureData.length, options);
			    // The camera is asked for rotation 0, so in landscape the picture is turned 90
			    // degrees here; a 4000x3000 decode becomes 3000x4000.
			    if (landscape && pictureBitmap != null){//识别屏幕是横向的
			    	int width = pictureBitmap.getWidth();
			    	int height = pictureBitmap.getHeight();
			        Matrix matrix = new Matrix();  
			        matrix.postRotate(90);
			        pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, width, height, matrix, true);
			    }
			    
	            if (cropToFrame){
					// The overlay rectangle is used directly as pixel offsets into the decoded
					// picture, so it must lie inside that bitmap or createBitmap throws
					// IllegalArgumentException.
					Rect frameRect = scan.get().cardOverlay.getFramingRectInPreview();
					int left = frameRect.left;
					int top = frameRect.top;
					int width = frameRect.right - frameRect.left;
					int height = frameRect.bottom - frameRect.top;
					frontBitmap = Bitmap.createBitmap(pictureBitmap, left, top,width, height);
	            }else{
	            	// frontBitmap is static, so the image stays reachable for the caller after the
	            	// activity finishes; onCreate recycles it at the next scan.
	            	frontBitmap = pictureBitmap;
	            }

				if (debugLog)writeLog("MyThread TR_LoadMemBitMap\n");
				scan.get().engine.loadBitmap(frontBitmap);
				
				if (debugLog)writeLog("MyThread TR_RECOCR\n");
				
				if (debugLog){
					String imageName = String.valueOf(System.currentTimeMillis()) + ".jpg";
					writeLog("MyThread TR_SaveImage path = " + imageName + "\n");
					// Saves the loaded image under a millisecond-timestamp name in
					// CardPaths.imageDir before recognition runs.
					scan.get().engine.saveImage(CardPaths.imageDir + imageName);
				}
				
				res = scan.get().engine.recognize();	
				// For the five listed statuses nothing is stored here; for any other status, the
				// engine's text description of it is kept in cardInfo as status info.
				if (res == EngineStatus.TR_TIME_OUT || res == EngineStatus.TR_OK || res == EngineStatus.TR_NO_SUPPOR || res == EngineStatus.TR_FAIL || res == EngineStatus.TR_BUILD_ERR){
				}else{
					scan.get().cardInfo.setStatusInfo(scan.get().engine.describeStatus(null, null, res));
				}
				
				if (debugLog)writeLog("MyThread TR_FreeImage\n");
				
				if (checkCopy){
					// The copy check value is read from the engine after recognition and stored in
					// cardInfo as it is.
					int isCopyResult = scan.get().engine.getParam(EngineParam.T_SET_CHECKCOPY_MODE);
					scan.get().cardInfo.setCopyCheckResult(isCopyResult);
				}
				
				// freeImage is called after the copy check and before the result fields are read
				// from the engine below.
				scan.get().engine.freeImage();
				if (res == EngineStatus.TR_OK){
					// Each card type copies its own field set from the engine into cardInfo under
					// the same CardField keys. A type not listed copies no fields but keeps any
					// status info set above.
					if (cardType == CardType.TIDCARD2){
						String name = scan.get().engine.getFieldString(CardField.NAME);
						String sex = scan.get().engine.getFieldString(CardField.SEX);
						String folk = scan.get().engine.getFieldString(CardField.FOLK);
						String birthday = scan.get().engine.getFieldString(CardField.BIRTHDAY);
						String address = scan.get().engine.getFieldString(CardField.ADDRESS);
						String num = scan.get().engine.getFieldString(CardField.NUM);
						String unit = scan.get().engine.getFieldString(CardField.ISSUE);
						String validtime = scan.get().engine.getFieldString(CardField.PERIOD);
						
						scan.get().cardInfo.setFieldString(CardField.NAME, name);
						scan.get().cardInfo.setFieldString(CardField.SEX, sex);
						scan.get().cardInfo.setFieldString(CardField.FOLK, folk);
						scan.get().cardInfo.setFieldString(CardField.BIRTHDAY, birthday);
						scan.get().cardInfo.setFieldString(CardField.ADDRESS, address);
						scan.get().cardInfo.setFieldString(CardField.NUM, num);
						scan.get().cardInfo.setFieldString(CardField.ISSUE, unit);
						scan.get().cardInfo.setFieldString(CardField.PERIOD, validtime);
	
						String ocr = scan.get().engine.getResultText(); 
						scan.get().cardInfo.setResultText(ocr);
	
					    byte[] photo = scan.get().engine.getHeadImage();
						// The head image is decoded up to the size the engine reports, not the
						// array length; with size 0 or no bytes, photoBitmap stays null because
						// onCreate cleared it.
						int photoSize = scan.get().engine.getHeadImageSize();
			            
			            if (photoSize > 0 && photo != null && photo.length > 0){
				            scan.get().photoBitmap = BitmapFactory.decodeByteArray(photo, 0, photoSize);
			            }
					}else if (cardType == CardType.TIDLPR){
						String carNum = scan.get().engine.getFieldString(CardField.LPR_NUM);
						scan.get().cardInfo.setFieldString(CardField.LPR_NUM, carNum);
						String carColor = scan.get().engine.getFieldString(CardField.LPR_PLATECOLOR);
						scan.get().cardInfo.setFieldString(CardField.LPR_PLATECOLOR, carColor);
						
						String ocr = scan.get().engine.getResultText(); 
						scan.get().cardInfo.setResultText(ocr);
					}else if (cardType == CardType.TIDXSZCARD || cardType == CardType.TIDJSZCARD || cardType == CardType.TIDTICKET
							|| cardType == CardType.TIDSSCCARD || cardType == CardType.TIDPASSPORT || cardType == CardType.TIDBIZLIC){
						if (cardType == CardType.TIDXSZCARD){
							String carNum = scan.get().engine.getFieldString(CardField.DP_PLATENO);
							String type = scan.get().engine.getFieldString(CardField.DP_TYPE);
							String username = scan.get().engine.getFieldString(CardField.DP_OWNER);
							String address = scan.get().engine.getFieldString(CardField.DP_ADDRESS);
							String usefor = scan.get().engine.getFieldString(CardField.DP_USECHARACTER);
							String model = scan.get().engine.getFieldString(CardField.DP_MODEL);
							String vin = scan.get().engine.getFieldString(CardField.DP_VIN);
							String engineCode = scan.get().engine.getFieldString(CardField.DP_ENGINENO);
							String registerDate = scan.get().engine.getFieldString(CardField.DP_REGISTER_DATE);
							String certifaceDate = scan.get().engine.getFieldString(CardField.DP_ISSUE_DATE);
							
							
							scan.get().cardInfo.setFieldString(CardField.DP_PLATENO, carNum);
							scan.get().cardInfo.setFieldString(CardField.DP_TYPE, type);
							scan.get().cardInfo.setFieldString(CardField.DP_OWNER, username);
							scan.get().cardInfo.setFieldString(CardField.DP_ADDRESS, address);
							scan.get().cardInfo.setFieldString(CardField.DP_USECHARACTER, usefor);
							scan.get().cardInfo.setFieldString(CardField.DP_MODEL, model);
							scan.get().cardInfo.setFieldString(CardField.DP_VIN, vin);
							scan.get().cardInfo.setFieldString(CardField.DP_ENGINENO, engineCode);
							scan.get().cardInfo.setFieldString(CardField.DP_REGISTER_DATE, registerDate);
							scan.get().cardInfo.setFieldString(CardField.DP_ISSUE_DATE, certifaceDate);
						}else if (cardType == CardType.TIDJSZCARD){
							String licenceNum = scan.get().engine.getFieldString(CardField.DL_NUM);
							String dlownerName = scan.get().engine.getFieldString(CardField.DL_NAME);
							String sex = scan.get().engine.getFieldString(CardField.DL_SEX);
							String country = scan.get().engine.getFieldString(CardField.DL_COUNTRY);
							String address = scan.get().engine.getFieldString(CardField.DL_ADDRESS);
							String birthday = scan.get().engine.getFieldString(CardField.DL_BIRTHDAY);
							String issueDate = scan.get().engine.getFieldString(CardField.DL_ISSUE_DATE);
							String carClass = scan.get().engine.getFieldString(CardField.DL_CLASS);
							String validStart = scan.get().engine.getFieldString(CardField.DL_VALIDFROM);
							String validEnd = scan.get().engine.getFieldString(CardField.DL_VALIDFOR);

							scan.get().cardInfo.setFieldString(CardField.DL_NUM, licenceNum);
							scan.get().cardInfo.setFieldString(CardField.DL_NAME, dlownerName);
							scan.get().cardInfo.setFieldString(CardField.DL_SEX, sex);
							scan.get().cardInfo.setFieldString(CardField.DL_COUNTRY, country);
							scan.get().cardInfo.setFieldString(CardField.DL_ADDRESS, address);
							scan.get().cardInfo.setFieldString(CardField.DL_BIRTHDAY, birthday);
							scan.get().cardInfo.setFieldString(CardField.DL_ISSUE_DATE, issueDate);
							scan.get().cardInfo.setFieldString(CardField.DL_CLASS, carClass);
							scan.get().cardInfo.setFieldString(CardField.DL_VALIDFROM, validStart);
							scan.get().cardInfo.setFieldString(CardField.DL_VALIDFOR, validEnd);
						}else if (cardType == CardType.TIDTICKET){
							String ticStart = scan.get().engine.getFieldString(CardField.TIC_START);
							String ticNum = scan.get().engine.getFieldString(CardField.TIC_NUM);
							String ticEnd = scan.get().engine.getFieldString(CardField.TIC_END);
							String time = scan.get().engine.getFieldString(CardField.TIC_TIME);
							String seat = scan.get().engine.getFieldString(CardField.TIC_SEAT);
							String name = scan.get().engine.getFieldString(CardField.TIC_NAME);
							
							scan.get().cardInfo.setFieldString(CardField.TIC_START, ticStart);
							scan.get().cardInfo.setFieldString(CardField.TIC_NUM, ticNum);
							scan.get().cardInfo.setFieldString(CardField.TIC_END, ticEnd);
							scan.get().cardInfo.setFieldString(CardField.TIC_TIME, time);
							scan.get().cardInfo.setFieldString(CardField.TIC_SEAT, seat);
							scan.get().cardInfo.setFieldString(CardField.TIC_NAME, name);
						}else if (cardType == CardType.TIDSSCCARD){
							String name = scan.get().engine.getFieldString(CardField.SSC_NAME);
							String num = scan.get().engine.getFieldString(CardField.SSC_NUM);
							String shortNum = scan.get().engine.getFieldString(CardField.SSC_SHORTNUM);
							String period = scan.get().engine.getFieldString(CardField.SSC_PERIOD);
							String bankNum = scan.get().engine.getFieldString(CardField.SSC_BANKNUM);
						
							scan.get().cardInfo.setFieldString(CardField.SSC_NAME, name);
							scan.get().cardInfo.setFieldString(CardField.SSC_NUM, num);
							scan.get().cardInfo.setFieldString(CardField.SSC_SHORTNUM, shortNum);
							scan.get().cardInfo.setFieldString(CardField.SSC_PERIOD, period);
							scan.get().cardInfo.setFieldString(CardField.SSC_BANKNUM, bankNum);
						}else if (cardType == CardType.TIDPASSPORT){
							String padPassportNo = scan.get().engine.getFieldString(CardField.PAS_PASNO);
							String padName = scan.get().engine.getFieldString(CardField.PAS_NAME);
							String padSex = scan.get().engine.getFieldString(CardField.PAS_SEX);
							String padIdcardNum = scan.get().engine.getFieldString(CardField.PAS_IDCARDNUM);
							String padBirth = scan.get().engine.getFieldString(CardField.PAS_BIRTH);
							String padPlaceBirth = scan.get().engine.getFieldString(CardField.PAS_PLACE_BIRTH);
							String padDateIssue = scan.get().engine.getFieldString(CardField.PAS_DATE_ISSUE);
							String padDateExpiry = scan.get().engine.getFieldString(CardField.PAS_DATE_EXPIRY);
							String padPlaceIssue= scan.get().engine.getFieldString(CardField.PAS_PLACE_ISSUE);
							String padNationName = scan.get().engine.getFieldString(CardField.PAS_NATION_NAME);
							String padMachineRCode = scan.get().engine.getFieldString(CardField.PAS_MACHINE_RCODE);
							
							scan.get().cardInfo.setFieldString(CardField.PAS_PASNO, padPassportNo);
							scan.get().cardInfo.setFieldString(CardField.PAS_NAME, padName);
							scan.get().cardInfo.setFieldString(CardField.PAS_SEX, padSex);
							scan.get().cardInfo.setFieldString(CardField.PAS_IDCARDNUM, padIdcardNum);
							scan.get().cardInfo.setFieldString(CardField.PAS_BIRTH, padBirth);
							scan.get().cardInfo.setFieldString(CardField.PAS_PLACE_BIRTH, padPlaceBirth);
							scan.get().cardInfo.setFieldString(CardField.PAS_DATE_ISSUE, padDateIssue);
							scan.get().cardInfo.setFieldString(CardField.PAS_DATE_EXPIRY, padDateExpiry);
							scan.get().cardInfo.setFieldString(CardField.PAS_PLACE_ISSUE, padPlaceIssue);
							scan.get().cardInfo.setFieldString(CardField.PAS_NATION_NAME, padNationName);
							scan.get().cardInfo.setFieldString(CardField.PAS_MACHINE_RCODE, padMachineRCode);
						}else if (cardType == CardType.TIDBIZLIC){
							String blicCode = scan.get().engine.getFieldString(CardField.BLIC_CODE);
							String blicName = scan.get().engine.getFieldString(CardField.BLIC_NAME);
							String blicType = scan.get().engine.getFieldString(CardField.BLIC_TYPE);
							String blicAddr = scan.get().engine.getFieldString(CardField.BLIC_ADDR);
							String blicPerson = scan.get().engine.getFieldString(CardField.BLIC_PERSON);
							String blicCapital = scan.get().engine.getFieldString(CardField.BLIC_CAPTIAL);
							String blicDate = scan.get().engine.getFieldString(CardField.BLIC_DATE);
							String blicPeriod = scan.get().engine.getFieldString(CardField.BLIC_PERIOD);
							String blicIssue = scan.get().engine.getFieldString(CardField.BLIC_ISSUE);
							
							scan.get().cardInfo.setFieldString(CardField.BLIC_CODE, blicCode);
							scan.get().cardInfo.setFieldString(CardField.BLIC_NAME, blicName);
							scan.get().cardInfo.setFieldString(CardField.BLIC_TYPE, blicType);
							scan.get().cardInfo.setFieldString(CardField.BLIC_ADDR, blicAddr);
							scan.get().cardInfo.setFieldString(CardField.BLIC_PERSON, blicPerson);
							scan.get().cardInfo.setFieldString(CardField.BLIC_CAPTIAL, blicCapital);
							scan.get().cardInfo.setFieldString(CardField.BLIC_DATE, blicDate);
							scan.get().cardInfo.setFieldString(CardField.BLIC_PERIOD, blicPeriod);
							scan.get().cardInfo.setFieldString(CardField.BLIC_ISSUE, blicIssue);
						}
						// The raw result text is stored for every type in this group, after that
						// type's fields.
						String ocr = scan.get().engine.getResultText(); 
						scan.get().cardInfo.setResultText(ocr);
						
					}
					
				}else{
					// Any status other than TR_OK empties the card info, so the caller gets no
					// fields; only a timeout also gets a message as result text.
					scan.get().cardInfo.clear();
					if (res == EngineStatus.TR_TIME_OUT){
						scan.get().cardInfo.setResultText("引擎时间过期");
					}
				}
				if (debugLog)writeLog("MyThread 1\n");
				long end = System.currentTimeMillis();
				// Dropping the reference lets the JPEG buffer be collected while the activity is
				// still alive.
				scan.get().pictureData = null;
				// onPause releases the camera on the main thread, so both hold the activity's lock.
				synchronized (scan.get()){
					if (scan.get().camera != null){
						scan.get().camera.setPreviewCallback(null);
						scan.get().camera.stopPreview();
						canTakePicture = false;
						scan.get().camera.release();
						scan.get().camera = null;
					}
				}
				// State 0 must be set before 555 is sent, since the handler ignores 555 in any
				// other state.
				scan.get().state = 0;
				scan.get().messageHandler.sendEmptyMessage(555);
		}
    } 
	
	/**
	 * Tracks the light button's toggle; message 333 reads it to turn the torch off after capture.
	 */
	private boolean flashOn = false;
	/**
	 * Read from the start intent's "engine" extra in onCreate, which calls it right away, so the
	 * extra must be present.
	 */
	private RecognitionEngine engine = null;
	
	public static Bitmap frontBitmap;
	/**
	 * Head image from an ID card scan, left in a static field for the caller like frontBitmap.
	 */
	public static Bitmap photoBitmap;
	/**
	 * Static gate for the capture button and tap focus. initCamera sets it after the preview
	 * starts, and every stop or release of the preview clears it.
	 */
	public static boolean canTakePicture = false;
	/**
	 * Result object sent back in the "cardinfo" extra by finishWithResult, onBackPressed and the
	 * camera failure paths.
	 */
	CardInfo cardInfo = new CardInfo();
	
	/**
	 * Appends one string to uilog.ini in CardPaths.logDir, creating the folder first. The file is
	 * opened and closed on each call, and errors are only printed. The file name is joined to
	 * logDir without a separator, so logDir must end with one.
	 */
	public static void writeLog(String log){
			String logFolder = CardPaths.logDir;
		    File folder = new File(logFolder);
			if (!folder.exists()){
				folder.mkdirs();
			}
			
			String logPath = logFolder + "uilog.ini";
	      
	        java.io.BufferedWriter fw = null;
	        try {  
	            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件  
	            fw = new java.io.BufferedWriter(
	            		new java.io.OutputStreamWriter(new java.io.FileOutputStream(logPath,true)));  
	            fw.write(log);  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        } finally {  
	            try {  
	                if (fw != null){
	                	fw.close();
	                }
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        } 
	}
	
	/**
	 * Only logs; it runs when the image is captured, before pictureCallback gets the JPEG.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
        public void onShutter() {
        	Log.i("trscan","myShutterCallback:onShutter...");
        }
	};
	

	/**
	 * Receives the JPEG bytes, stops the preview, hands the bytes on as message 333 and closes the
	 * capture gate. A null buffer sends nothing.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback(){
        public void onPictureTaken(byte[] data, Camera camera) {
 
        	Log.i("trscan","myJpegCallback:onPictureTaken...");
        	if (data != null) {
        		TRCardScan.this.camera.stopPreview();
        		Message m = messageHandler.obtainMessage();
        		m.what = 333;
        		m.obj = data;
        		messageHandler.sendMessage(m);
        		canTakePicture = false;
        	}
        }
	};
	
	/**
	 * Both buttons share one listener and are told apart by their view tag. The capture branch
	 * clears canTakePicture before posting 111, so repeated taps cannot queue more captures.
	 */
	private OnClickListener createButtonClickListener() {
        return new OnClickListener() {
            public void onClick(View v) {
                if (v.getTag().equals("takepic")){
                	if (canTakePicture){
                		if (camera != null){
                			canTakePicture = false;
                			messageHandler.sendEmptyMessage(111);
                		}
                	}
                }else if (v.getTag().equals("back")){
                	finishWithResult(resultCancel);
                }
            }
        };
    }
	

	/**
	 * Switches the flash to torch mode through the camera parameters; camera must be non-null. A
	 * rejected setting is ignored, and true is returned either way.
	 */
	public boolean openFlash(){
		Camera.Parameters mParameters = camera.getParameters();
		mParameters.setFlashMode("torch");
		try{
			camera.setParameters(mParameters);
		}catch(Exception e){

		}
		return true;
	}

	/**
	 * Returns cardInfo under "cardinfo" plus an "image" entry holding null, sets the given result
	 * code, then finishes.
	 */
	public void finishWithResult(int errorCode){
		Intent intent = new Intent();
		intent.putExtra("cardinfo", cardInfo);
		Bundle extras = new Bundle();
		extras.putParcelable("image", null);
		
		intent.putExtras(extras);
		setResult(errorCode, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child activity started with request code 3 ends this one with result code 2, the
		// default value of resultError.
		if(requestCode==3){
			setResult(2);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		cardInfo.clear();
		intent.putExtra("cardinfo", cardInfo);
		setResult(resultCancel, intent); 

		finish();

		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Configures the engine from the intent, opens the camera, builds the views and queues the
		// first preview focus pass. The surface callbacks later configure and start the preview.
		super.onCreate(savedInstanceState);
		if (debugLog){
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss"); 
			Date curDate =  new Date(System.currentTimeMillis());//获取当前时间 
			String str = formatter.format(curDate); 
			writeLog("\n" + str + "\nonCreate 0\n");
		}
		Intent inte = getIntent();
		engine = (RecognitionEngine) inte.getSerializableExtra("engine");
		// An engine that rejects the card type gets a toast and a cancel result.
		if (engine.setCardType(cardType) != EngineStatus.TR_OK){
			Toast.makeText(getBaseContext(), "引擎不支持", Toast.LENGTH_SHORT).show();
			finishWithResult(resultCancel);
		}
		
		//设置输出头像大图
		engine.setParam(EngineParam.T_SET_HEADIMG, 1);
		engine.setParam(EngineParam.T_SET_RECMODE, 0);
		
		// requestWindowFeature must run before any content is set, so it comes before initLayout
		// calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		if (debugLog){
			String logFolder = CardPaths.engineLogDir;
			File folder = new File(logFolder);
			if (!folder.exists()){
			    folder.mkdirs();
			}
			logFolder = CardPaths.imageDir;
			folder = new File(logFolder);
			if (!folder.exists()){
				folder.mkdirs();
			}
			
			// Engine logging goes to its own folder only in debug mode; the image folder is
			// created for the debug saves in RecognizeThread.
			engine.setLogPath(CardPaths.engineLogDir);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Resets the shared flags, including the static canTakePicture that an earlier scan may
		// have left set.
		state = -1;
		canTakePicture = false;
		successFocusCount = 0;
		failFocusCount = 0;
		cameraOpenThread.start();
		try{
			// join blocks until the open attempt ends, so cameraFailed is settled before it is
			// checked.
			cameraOpenThread.join();
		}catch(Exception e){
			cameraFailed = true;
		}
		
		if (cameraFailed){
			Toast.makeText(getBaseContext(), "请允许拍照权限,或者相机打开异常", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			cardInfo.clear();
			intent.putExtra("cardinfo", cardInfo);
			setResult(resultCancel, intent);
			finish();
		}else{
			// The static result bitmaps of an earlier scan are recycled here, so the caller must
			// be done with them before starting another scan.
			if (frontBitmap != null){
				frontBitmap.recycle();
				frontBitmap = null;
			}
			if (photoBitmap != null){
				photoBitmap.recycle();
				photoBitmap = null;
			}
			
			windowManager = (WindowManager)getBaseContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			
			initLayout();
	        // Keeps the preview surface below the window, so the overlay, hints and buttons drawn
	        // above it stay visible.
	        previewView.setZOrderOnTop(false);
	        surfaceHolder = previewView.getHolder();  
	        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);  
	        surfaceHolder.addCallback(this);  
	        // The push-buffers type is needed for a camera preview surface on older Android
	        // versions and is ignored on newer ones.
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);   
	        
	        // A failed focus still leads to a photo: it shows a toast and waits 300 ms instead of
	        // the 100 ms used after success.
	        captureFocusCallback = new Camera.AutoFocusCallback(){  
	            public void onAutoFocus(boolean success, Camera camera){  
	                if (success){
	                	Log.i("trscan","myAutoFocusCallback: success...");
	                	
	                	messageHandler.sendEmptyMessageDelayed(222,100);
	                }else{
	        			Toast.makeText(getApplicationContext(), "对焦失败", Toast.LENGTH_SHORT).show();
	                	
	                	messageHandler.sendEmptyMessageDelayed(222,300);
                        Log.i("trscan","myAutoFocusCallback: 失败");
	                }
	            }  
	        };  
	          
	        // Each result can start another focus pass through message 110, up to a limit. The
	        // first success asks for one more pass and later ones stop, while each of the first
	        // two failures asks for a retry. For example, two successes give counts 1 and then 2
	        // and only one extra pass. The counters are reset only in onCreate.
	        manualFocusCallback = new Camera.AutoFocusCallback(){  
	            public void onAutoFocus(boolean success, Camera camera){  
	                if (success){
	                	successFocusCount ++;
	                	if (successFocusCount <= 1){
	                		messageHandler.sendEmptyMessage(110);
	                	}
	                    Log.i("trscan","myAutoFocusCallback1: success..." + successFocusCount);
	                }else{
	                	failFocusCount ++;
	                	if (failFocusCount <= 2){
	                		messageHandler.sendEmptyMessage(110);
	                	}
                        Log.i("trscan","myAutoFocusCallback1: 失败...");
	                }
	            }  
	        };  
	        // Starts the first preview focus pass 100 ms after the camera is open.
	        messageHandler.sendEmptyMessageDelayed(110,100);
	        if (debugLog)writeLog("onCreate 1\n");
	        if (showProgress){
	        	// The engine reports progress to this activity only when the progress views exist.
	        	engine.setCallback(this);
	        }
		}		
	}
	
	@Override  
    protected void onDestroy(){  
        if (camera != null){
            camera.stopPreview(); 
            canTakePicture = false;
            camera.release();
            camera = null;
        }
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();  
    } 
	
	@Override
	protected synchronized void onPause() {
        if (camera != null){
            camera.stopPreview();
            canTakePicture = false;
            camera.release();
            camera = null;
        }
        messageHandler.removeCallbacksAndMessages(null);
        super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera that onPause released while previewing, and hears the surface again
		// if surfaceDestroyed removed the callback.
		if (camera == null && state == -1 && surfaceHolder != null){
			surfaceHolder.addCallback(this);
			surfaceCreated(surfaceHolder);
			surfaceChanged(surfaceHolder, 0, 0, 0);
		}
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {  
        
        if (!canTakePicture){
        	return true;
        }
        if (camera != null){
	        camera.autoFocus(manualFocusCallback);
        }
         
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(focusView.getLayoutParams());  
        
        // Margins of x-70 and y-70 place the square's top-left corner up and left of the touch; a
        // touch at (300, 500) puts it at (230, 430).
        params.setMargins((int)event.getX() - 70, (int)event.getY() - 70, 0,  
                              0);  
  
        focusView.setLayoutParams(params);  
        focusView.setVisibility(View.VISIBLE);  
  
        // The square shrinks from three times its size to its own size around its centre over 800
        // ms, and the runnable below hides it at the same moment.
        ScaleAnimation animation = new ScaleAnimation(3, 1, 3, 1, ScaleAnimation.RELATIVE_TO_SELF,  
                        0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);  
        animation.setDuration(800);  
        focusView.startAnimation(animation);  
  
        uiHandler.postDelayed(new Runnable(){  
  
            @Override  
            public void run(){  
                focusView.setVisibility(View.INVISIBLE);  
            }  
        }, 800);  
        return true;  
    }  
	
	@Override  
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
			Log.i("trscan", "SurfaceHolder.Callback:surfaceChanged!");
			try{
				initCamera();
	        }catch (Exception e){
	            e.printStackTrace();  
	            messageHandler.sendEmptyMessage(555);
	        }
    }  
	
	@Override  
    public void surfaceCreated(SurfaceHolder holder) {  
		
        // After onPause has released the camera, it is reopened here from onResume or when the
        // surface returns.
        if (camera == null){
	        try{
	            camera = Camera.open();
	        }catch (Exception e){
	              e.printStackTrace();  
	              messageHandler.sendEmptyMessage(555);
	        }
	        
	        if (camera == null){
	        	messageHandler.sendEmptyMessage(555);
	        	return;
	        }
        }
        try{
              // Binds the preview to this surface. If that fails, the camera is released, and
              // initCamera later finds it null and skips its setup.
              camera.setPreviewDisplay(surfaceHolder);  
              Log.i("trscan", "SurfaceHolder.Callback: surfaceCreated!");
	    }catch (IOException e){
	         if (camera != null) {
                 camera.release();
                 camera = null;
             }
             e.printStackTrace();
        }
    }
	
	@Override  
    public void surfaceDestroyed(SurfaceHolder holder){  
        Log.i("trscan", "SurfaceHolder.Callback：Surface Destroyed"); 
        try{
            // Removing the callback stops further surface events from reaching this activity until
            // onResume adds it again.
            if (holder != null){
                holder.removeCallback(this);
            }
            if (camera != null){
                
                camera.setPreviewCallback(null);
                camera.stopPreview();
                canTakePicture = false;
                camera.release();
                camera = null;
            }
	    }catch (Exception e){
	            finish();
	     }
    }  
    
	
	/**
	 * Works like openFlash with flash mode off; camera must be non-null.
	 */
	public boolean closeFlash(){
		Camera.Parameters mParameters = camera.getParameters();
		mParameters.setFlashMode("off");
		try{
		camera.setParameters(mParameters);
		}catch(Exception e){

		}
		return true;
	}
	
	
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getCameraDisplayOrientation(){  

       CameraInfo info = new CameraInfo();  

       Camera.getCameraInfo(0, info);  
       int degrees = 0;
       Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
       switch (display.getRotation()){  
            case Surface.ROTATION_0:{  
                 degrees = 0;  
            } break;  
            case Surface.ROTATION_90:{  
                degrees = 90;  
            } break;  
            case Surface.ROTATION_180:{  
                degrees = 180;  
            } break;  
            case Surface.ROTATION_270:{  
                degrees = 270;  
            } break;  
        }  

        return ((info.facing == CameraInfo.CAMERA_FACING_FRONT) ?  
                (360 - (info.orientation + degrees) % 360) :  (info.orientation - degrees + 360)) % 360;  
    } 

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void initCamera(){
		if (debugLog)writeLog("initCamera 0\n");
		// A preview started by an earlier call is stopped before the parameters change, since the
		// preview size may not change while previewing.
		if (canTakePicture){
			camera.stopPreview();
		}
		if (camera != null){
			int imageWidth;
			int imageHeight;
	        Camera.Parameters params = camera.getParameters();  
	        params.setPictureFormat(PixelFormat.JPEG);
	        params.setJpegQuality(100);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        
	        // Portrait swaps the screen axes: a 1080x1920 portrait screen gives imageHeight 1080
	        // and imageWidth 1920, which the size scoring below compares with preview width and
	        // height.
	        if (landscape){
		        imageWidth = displayMetrics.widthPixels;
		        imageHeight = displayMetrics.heightPixels;
	        }else{
	        	imageHeight = displayMetrics.widthPixels;
	        	imageWidth = displayMetrics.heightPixels;
	        }
	        
			// When the metrics report a zero side, the display size is read directly; if that is
			// also zero, a cancel result is set and finish() is called.
			if (imageHeight == 0 || imageWidth == 0){
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
				
				Point point = new Point();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					display.getSize(point);
				}else{
					point.set(display.getWidth(), display.getHeight());
				}
				if (landscape){
			        imageWidth = point.x;
			        imageHeight = point.y;
				}else{
					imageHeight = point.x;
		        	imageWidth = point.y;
				}
				
				if (imageHeight == 0 || imageWidth == 0){
					Intent intent = new Intent();
					cardInfo.clear();
					intent.putExtra("cardinfo", cardInfo);
					setResult(resultCancel, intent);
		
					finish();
				}
			}
			
	        ScanUtils.configureParameters(params);
	
	        List<Size> sizeList = params.getSupportedPreviewSizes();  
	        int n = sizeList.size();  
	        // Bubble-sorts the supported preview sizes in place with the smallest width first, so
	        // later steps can walk the list by width.
	        for (int i = n; i >= 0; i--){ 
		        for (int j = 0; j < i - 1; j++){
		        	if (sizeList.get(j).width > sizeList.get(j+1).width){		        		
		        		Size swap = sizeList.get(j+1);
		        		sizeList.set(j+1, sizeList.get(j));
		        		sizeList.set(j, swap);
		        	}
		        }
	        }
	        
	        int bestPreviewWidth = 0;
	        int bestPreviewHeight = 0;
	        int previewSizeFitIndex = 0;
	        int diff = Integer.MAX_VALUE;
	        // Scores each size as |width - imageHeight| + |height - imageWidth|, from the widest
	        // down, and keeps the lowest, stopping on an exact match. With imageHeight 1080 and
	        // imageWidth 1920, a 1280x720 size scores 200 + 1200 = 1400. Index 0 is never scored,
	        // and ties keep the wider size seen first.
	        for (int i = sizeList.size() - 1; i > 0;i--){
	        	int w = sizeList.get(i).width;
	        	int h = sizeList.get(i).height;
	        	
	            int ws = Math.abs(w - imageHeight); 
	            int hs = Math.abs(h - imageWidth);  
	            int d = ws + hs;
	            if (d == 0){
	            	previewSizeFitIndex = i;
	            	bestPreviewWidth = w;
	            	bestPreviewHeight = h;
	            	break;
	            }
	            if(d < diff){
	            	diff = d;
	            	previewSizeFitIndex = i;
	            	bestPreviewWidth = w;
	            	bestPreviewHeight = h;
	            }
	        }
	        
	        // Index 0 also means nothing was chosen; the search below then looks for a
	        // neighbouring pair whose widths bracket imageHeight and takes the lower one.
	        if (bestPreviewWidth <= 0 || bestPreviewHeight <= 0){
	        	previewSizeFitIndex = 0;
	        }

    	    if (previewSizeFitIndex == 0){
    	        for (int i = sizeList.size()-2; i > 0; i--){
    	        	if (sizeList.get(i).width <= imageHeight
    	        			&& imageHeight <= sizeList.get(i+1).width){
	    	        	previewSizeFitIndex = i;
	    	        	break;
	    	        }
	        	}
        	}

	        // With a chosen size, the overlay gets the screen and preview sizes, and the image
	        // sizes are replaced by the preview's own width and height for setPreviewSize;
	        // otherwise the screen sizes are used for both.
	        if (previewSizeFitIndex > 0){	
	        	if (landscape){
					cardOverlay.setScreenAndPreviewSize(imageWidth, imageHeight, sizeList.get(previewSizeFitIndex).height, sizeList.get(previewSizeFitIndex).width);
				}else{
					cardOverlay.setScreenAndPreviewSize(imageHeight, imageWidth, sizeList.get(previewSizeFitIndex).width, sizeList.get(previewSizeFitIndex).height);
				}
	        	imageHeight = sizeList.get(previewSizeFitIndex).width;
	        	imageWidth = sizeList.get(previewSizeFitIndex).height;
	        }else{
	        	if (landscape){
					cardOverlay.setScreenAndPreviewSize(imageWidth, imageHeight, imageWidth, imageHeight);
	        	}else{
					cardOverlay.setScreenAndPreviewSize(imageHeight, imageWidth, imageHeight, imageWidth);
	        	}
	        }
	        
	        if (debugLog){
	            writeLog("setPreviewSize width=" + imageHeight + "    height=" + imageWidth + "\n");
	        }
	        
	        
	        params.setPreviewSize(imageHeight, imageWidth);
	        
	        // The JPEG rotation is set to 0, leaving any turning of the picture to
	        // RecognizeThread.
	        params.set("rotation", 0);
	        if (landscape){
	        	camera.setDisplayOrientation(90);
	        }else{
	        	// Portrait sets 0 and then the computed orientation; landscape uses a fixed 90
	        	// degrees.
	        	camera.setDisplayOrientation(0);
	        	camera.setDisplayOrientation(getCameraDisplayOrientation());
	        }
	    
	        try{
	        	// Rejected parameters are only printed, and the preview starts with whatever the
	        	// camera accepted.
	        	camera.setParameters(params);
            }catch (Exception e){
               e.printStackTrace();  
            }
	        camera.startPreview();
	
	        // A focus pass is queued after each preview start, and capture is allowed from here
	        // on.
	        messageHandler.sendEmptyMessageDelayed(110,100);
	        canTakePicture = true;
	        
	        int bestFitIndex = 0;
	        float bestRatioDiff = 1000;
	        // Target aspect ratio, taken as preview height over width after the swap above; a
	        // 1920x1080 preview gives 1080/1920 = 0.5625.
	        float q1 = (((float)imageWidth) / imageHeight);
	        
			List<Size> sizeList_pic = params.getSupportedPictureSizes();
	        
	        n = sizeList_pic.size();  
	        for (int i = n; i >= 0; i--){ 
		        for (int j = 0; j < i - 1; j++){
		        	if (sizeList_pic.get(j).width > sizeList_pic.get(j+1).width){		        		
		        		Size swap = sizeList_pic.get(j+1);
		        		sizeList_pic.set(j+1, sizeList_pic.get(j));
		        		sizeList_pic.set(j, swap);
		        	}
		        }
	        }
	       
	        float w = 0;
	        float h = 0;
			for (int i = 0; i < sizeList_pic.size(); i++){
				int ww = sizeList_pic.get(i).width;
				int hh = sizeList_pic.get(i).height;
			
				// Only sizes at least 480 wide and 640 high count, and each is scored by |hh/ww -
				// q1|. Walking from the narrowest, the first exact ratio wins, and ties keep the
				// narrower size. With q1 0.5625, 1600x1200 scores 0.1875 while 3840x2160 scores 0
				// and is taken.
				if (ww >= 480 && hh >= 640){				
					float q = (float)hh / ww;
					float dd = Math.abs(q1 - q);
					if (dd == 0){
						bestFitIndex = i;
						w = ww;
						h = hh;
						break;
					}
					
					if (dd < bestRatioDiff){
						bestRatioDiff = dd;
						bestFitIndex = i;
						w = ww;
						h = hh;
					}
				}
			}
			// The picture size changes only when some size passed the filter; otherwise the camera
			// keeps its current size.
			if (w > 0 && h > 0){		
				
		        Camera.Parameters mParameters = camera.getParameters();	
		        mParameters.setPictureSize(sizeList_pic.get(bestFitIndex).width, sizeList_pic.get(bestFitIndex).height);
				camera.setParameters(mParameters);
			
			}
			
	        Camera.Parameters mParameters = camera.getParameters();	
			// The size is read back from the camera, so the overlay gets the size the camera
			// actually uses.
			Size pictureSize = mParameters.getPictureSize();
				
			cardOverlay.setPictureSize(pictureSize.width, pictureSize.height);
		}
		if (debugLog)writeLog("initCamera 1\n");
	}
	
	@SuppressLint("NewApi")
	public void initLayout(){
		if (debugLog)writeLog("initLayout 0\n");
		
		FrameLayout parentFrame = new FrameLayout(this);
        previewView = new SurfaceView(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER;
        previewView.setLayoutParams(linearParams);
        parentFrame.addView(previewView);
        
        cardOverlay = new CardFrameView(this);
        // The overlay gets the orientation here and its sizes later from initCamera.
        cardOverlay.setLandscape(landscape);
        linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentFrame.addView(cardOverlay);  
        
        
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.setLayoutParams(relativeParams);
        
        int screenWidth = ((WindowManager)getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();  
        
        topTip = new TextView(this.getBaseContext());  
        relativeParams = new RelativeLayout.LayoutParams(  
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);   
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The hint text depends on cardType, with a general hint for any other type.
        if (cardType == CardType.TIDCARD2){
        	topTip.setText("请将身份证置于预览区中,尽量使身份证区域足够大!");  
        }else if (cardType == CardType.TIDLPR){
        	topTip.setText("请将车牌置于预览区中,尽量使识别区域足够大!");  
        }else if (cardType == CardType.TIDJSZCARD){
        	topTip.setText("请将驾驶证置于预览区中,尽量使识别区域足够大!"); 
        }else if (cardType == CardType.TIDXSZCARD){
        	topTip.setText("请将行驶证置于预览区中,尽量使识别区域足够大!"); 
        }else if (cardType == CardType.TIDTICKET){
        	topTip.setText("请将火车票置于预览区中,尽量使识别区域足够大!"); 
        }else if (cardType == CardType.TIDSSCCARD){
        	topTip.setText("请将社保卡置于预览区中,尽量使识别区域足够大!"); 
        }else if (cardType == CardType.TIDPASSPORT){
        	topTip.setText("请将护照置于预览区中,尽量使识别区域足够大!"); 
        }else if (cardType == CardType.TIDBIZLIC){
        	topTip.setText("请将营业执照置于预览区中,尽量使识别区域足够大!"); 
        }else{
        	topTip.setText("请将证件图片置于预览区中,尽量使身份证区域足够大!"); 
        }
        topTip.setGravity(Gravity.CENTER);
        topTip.setTextSize(12);  
        topTip.setTextColor(Color.WHITE);  
        topTip.setLayoutParams(relativeParams);  
        rl.addView(topTip);
        
        bottomTip = new TextView(this.getBaseContext());
        bottomTip.setText(supportText);  
        // bottomTip fills the same area as topTip; its gravity puts the text at the top in
        // landscape and at the bottom in portrait.
        bottomTip.setGravity((landscape) ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL) : (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));  
        bottomTip.setTextSize(12);  
        bottomTip.setTextColor(0x80ffffff);  
        bottomTip.setLayoutParams(relativeParams);  
        rl.addView(bottomTip);
        
        focusView = new View(this);  
        // A 48-pixel transparent square with a 2-pixel green outline, hidden until a touch shows
        // it.
        relativeParams = new RelativeLayout.LayoutParams(48, 48);  
        focusView.setLayoutParams(relativeParams);  
          
        int strokeColor = Color.parseColor("#7FFF00");  
        int fillColor = Color.parseColor("#00000000");  
        GradientDrawable gd = new GradientDrawable();  
        gd.setColor(fillColor);  
        gd.setStroke(2, strokeColor);  
        focusView.setBackgroundDrawable(gd);  
        rl.addView(focusView);      
        
        focusView.setVisibility(View.GONE); 
        
        parentFrame.addView(rl);
        
        int strokeColor2 = Color.parseColor("#fb6d59");
        int fillColor2 = Color.parseColor("#f18a47");
        GradientDrawable gd2 = new GradientDrawable();//创建drawable
        gd2.setColor(fillColor2);
        gd2.setShape(GradientDrawable.RING);
        gd2.setUseLevel(false);
        gd2.setCornerRadius(20);
        gd2.setStroke(3, strokeColor2);
        Button takePicButton = new Button(this);
        takePicButton.setText("识别");
        // All three buttons share these 200x200 layout params, so a change here affects each of
        // them.
        linearParams = new LinearLayout.LayoutParams(200,200);
        if (landscape){
        	linearParams.gravity = Gravity.BOTTOM;
        }else{
        	linearParams.gravity = Gravity.RIGHT;
        }
        takePicButton.setLayoutParams(linearParams);
        takePicButton.setGravity(Gravity.CENTER);
        takePicButton.setTag("takepic");
        takePicButton.setTextColor(Color.WHITE);
        takePicButton.setBackgroundDrawable(new BitmapDrawable(ScanUtils.createRoundRectBitmap(200, 200, 14, 0x95d000)));
        takePicButton.setOnClickListener(createButtonClickListener());
        
        Button backButton = new Button(this);
        backButton.setText("返回");
        backButton.setLayoutParams(linearParams);
        backButton.setGravity(Gravity.CENTER);
        backButton.setTag("back");
        backButton.setTextColor(Color.WHITE);
        backButton.setBackgroundDrawable(new BitmapDrawable(ScanUtils.createRoundRectBitmap(200, 200, 14, 0xf9a61a)));
        backButton.setOnClickListener(createButtonClickListener()); 
        
        Button openFlashBtn = new Button(this);
        openFlashBtn.setText("开灯 ");
        openFlashBtn.setTextColor(Color.WHITE);
        openFlashBtn.setLayoutParams(linearParams);
        openFlashBtn.setBackgroundDrawable(new BitmapDrawable(ScanUtils.createRoundRectBitmap(200, 200, 14, 0x956666)));
        // Toggles the torch and the button text together and records the new state in flashOn.
        openFlashBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (flashOn == false){
					openFlash();
					openFlashBtn.setText("关灯 ");
					flashOn = true;
				}else{
					closeFlash();
					openFlashBtn.setText("开灯 ");
					flashOn = false;
				}
			}
        });
        
        LinearLayout bl = new LinearLayout(this);
        // Landscape lines the buttons up in a row and portrait in a column, in the order back,
        // light, recognize.
        if (landscape){
        	bl.setOrientation(LinearLayout.HORIZONTAL);
        }else{
        	bl.setOrientation(LinearLayout.VERTICAL);
        }
        bl.setGravity(Gravity.CENTER);
        bl.addView(backButton);
        bl.addView(openFlashBtn);
        bl.addView(takePicButton);
        
        parentFrame.addView(bl);
        
        if (showProgress){
	        LinearLayout pl = new LinearLayout(this);
	        pl.setGravity(Gravity.BOTTOM);
	        pl.setOrientation(LinearLayout.VERTICAL);
	        progressBar = new ProgressBar(this);
	        // mOnlyIndeterminate is passed false before setIndeterminate(false), because a
	        // ProgressBar built in code with the default style is indeterminate-only and otherwise
	        // ignores that call.
	        ScanUtils.setDeclaredField(progressBar, "mOnlyIndeterminate", new Boolean(false));
	        progressBar.setIndeterminate(false);
	        progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
	        progressBar.setIndeterminateDrawable(getResources().getDrawable(
	        android.R.drawable.progress_indeterminate_horizontal));
	        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,36, Gravity.CENTER_VERTICAL));
	        progressBar.setMax(100);
	        progressBar.setProgress(0);	
	        pl.addView(progressBar);
	        progressBar.setVisibility(View.GONE);
	        
	        parentFrame.addView(pl);  
	        
	        LinearLayout pl2 = new LinearLayout(this);
	        pl2.setGravity(Gravity.BOTTOM);
	        pl2.setOrientation(LinearLayout.VERTICAL);
	        progressText = new TextView(this);
	        progressText.setGravity(Gravity.CENTER);
	        pl2.addView(progressText);
	        progressText.setVisibility(View.GONE);
	        
	        parentFrame.addView(pl2); 
        }
        
        setContentView(parentFrame);
        if (debugLog)writeLog("initLayout 1\n");
	}
	

	
}
