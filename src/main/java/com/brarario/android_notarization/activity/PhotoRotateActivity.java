/*
 * Lets the user turn a photo in steps of 90 degrees and confirm it. The caller puts the bitmap in
 * the static rotatedBitmap before starting the screen; onCreate passes it through
 * removeWhiteBackground and displays it. Confirming shrinks and Base64-encodes the bitmap on a
 * background thread, returns it under the key "photo" with result code 1300, and finishes.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.databinding.PhotoRotateBindingBase;
import com.brarario.android_notarization.util.CommonUtils;

import java.io.ByteArrayOutputStream;

public class PhotoRotateActivity extends AbstractActivity {
	private PhotoRotateBindingBase binding;
	/**
	 * Static hand-off slot shared with the caller; each rotation replaces it with the new bitmap.
	 */
	public static Bitmap rotatedBitmap;
	private TextView titleView;
	private PhotoRotateClickHandler clickHandler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_rotate);
		// DataBindingUtil.setContentView inflates the layout again and returns the binding whose
		// photoImage and listener are used below.
		binding = DataBindingUtil.setContentView(this, R.layout.activity_photo_rotate);
		
		clickHandler = new PhotoRotateClickHandler();
		binding.setListener(clickHandler);
		
		titleView = (TextView) findViewById(R.id.title_head);
		titleView.setText("照片旋转");
		
		// Background removal runs once, before the first display, so rotations act on the
		// processed bitmap.
		rotatedBitmap = removeWhiteBackground(rotatedBitmap);
		binding.photoImage.setImageBitmap(rotatedBitmap);
	}
	
	public class PhotoRotateClickHandler {
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.photo_rotate_btn) {
				// Each tap adds 90 degrees, so four taps bring the photo back to where it started.
				rotatedBitmap = CommonUtils.rotateBitmap(90, rotatedBitmap);
				binding.photoImage.setImageBitmap(rotatedBitmap);
			} else if (id == R.id.photo_rotate_yes) {
				// Copied into a final local so the worker thread encodes the bitmap shown at the
				// moment of confirmation.
				final Bitmap confirmed = rotatedBitmap;
				new Thread(new Runnable() {
					@Override
					public void run() {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 新建一个字节数组输出流
			            // JPEG at quality 100, then decoded with the same size thresholds as in
			            // PassportActivity, e.g. 1200x1600 becomes 600x800.
			            confirmed.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 将位图数据压缩到字节数组输出流中
			            BitmapFactory.Options op = new BitmapFactory.Options();
			            op.inPreferredConfig = Bitmap.Config.RGB_565;
			            if (confirmed.getHeight() > 1920 && confirmed.getWidth() > 1080) {
			                op.inSampleSize = 4;
			            } else if (confirmed.getHeight() > 1280 && confirmed.getWidth() > 960) {
			                op.inSampleSize = 2;
			            }
			            
			            Bitmap photo = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), op);
			            
			            // 返回图片数据至上一个页面
			            String photoStr = CommonUtils.bitmapToBase64Under80Kb(photo);
			            
			            Intent returnItent = new Intent();
			            returnItent.putExtra("photo", photoStr);
						// Result code 1300 is what PassportActivity's onActivityResult matches to
						// take this photo; the result is set before finish.
						setResult(1300, returnItent);
						finish();
					}
					
				}).start();
				
			}
		}
	}

}
