/*
 * Lets the user pick an image, position it under a crop overlay, and save the cropped square back
 * to disk. onCreate opens the system content picker with request code 1. onActivityResult copies
 * the chosen content to a temp file, decodes a downsampled, EXIF-rotated bitmap from it, and
 * scales the PhotoView so the image's shorter side just covers the crop box. The Choose button
 * then calls saveCroppedImage, which overwrites the same temp file through outputUri and returns
 * its path as the "image-path" extra. outputUri gates that last step: it is set only after a
 * successful load, so Choose fails with a toast otherwise.
 */
package mobi.quarador.music.standard.util.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import quarador.android.a637.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayView;
import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayState.CropEdge;
import mobi.quarador.music.standard.cropper.photoview.ImageBoundsListener;
import mobi.quarador.music.standard.cropper.photoview.PhotoView;
import mobi.quarador.music.standard.cropper.photoview.ScaleInfo;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public class AvatarCropActivity extends Activity {
    /**
     * One fixed name serves as both the copy of the picked image and the saved crop, so each run
     * overwrites the previous file.
     */
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    private ContentResolver contentResolver;
    private PhotoView photoView;
    private CropOverlayView cropOverlayView;
    private Uri outputUri = null;

    private Button cancelButton;
    private Button chooseButton;
    private File tempFile;
	private String imagePath;
	private Uri sourceUri = null;
	/**
	 * Longest side, in pixels, above which decoding is downsampled.
	 */
	private final int maxSize = 1024;
	private final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_crop);
        this.contentResolver = this.getContentResolver();
        this.photoView = (PhotoView)this.findViewById(R.id.photoView);
        this.cropOverlayView = (CropOverlayView)this.findViewById(R.id.cropOverlayView);
        // Lets the photo view ask the overlay for its image bounds at the moment it needs them.
        this.photoView.setImageBoundsListener(new ImageBoundsListener() {
            @Override
            public final Rect getImageBounds() {
                return cropOverlayView.getImageBounds();
            }
        });
        Intent intent = (new Intent("android.intent.action.GET_CONTENT")).setType("image/*");

        // If no app handles GET_CONTENT, a toast is shown and the activity stays open with no
        // image, so outputUri remains null.
        try {
            this.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            ToastUtil.makeToastFromResource(AvatarCropActivity.this, R.string.err_feed_upload_file_not_exist, 0).show();
        }

        this.chooseButton = (Button)this.findViewById(R.id.btnChoose);
        this.chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            	// On success the result carries the temp file path, which now holds the cropped
            	// JPEG.
            	if (saveCroppedImage()) {
		            Intent data = new Intent();
		            data.putExtra("image-path", imagePath);
		            setResult(RESULT_OK, data);
		            finish();
            	}
            	else {
                    ToastUtil.makeToastFromResource(AvatarCropActivity.this, R.string.err_feed_upload_file_not_exist, 1).show();
            	}
            }  
        });
        this.cancelButton = (Button)this.findViewById(R.id.btnCancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
    }

    /**
     * Builds a new filtered bitmap rotated by the given degrees. The input is left intact, so
     * callers recycle it themselves.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Copies in 1 KB chunks until read() returns -1. Neither stream is closed here.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];

        while(true) {
            int read = input.read(buffer);
            if(read == -1) {
                return;
            }

            output.write(buffer, 0, read);
        }
    }

    /**
     * Decodes in two passes: first only the dimensions, then the pixels at a power-of-two sample
     * size. Returns null if a stream cannot be opened or read.
     */
    private Bitmap decodeScaledBitmap(Uri uri) {
    	try {
	        InputStream input = this.contentResolver.openInputStream(uri);
	        BitmapFactory.Options dbo = new BitmapFactory.Options();
	        int scale = 1;
	        dbo.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(input, null, dbo);
	        input.close();
	
	        // check for over sized images
	        if (dbo.outWidth > maxSize || dbo.outHeight > maxSize) {
		        int maxDim = Math.max(dbo.outWidth, dbo.outHeight);
		        double scaleRatio = (double) maxSize / maxDim;
		        // Picks the power of two nearest the needed shrink. For a 3000-pixel side,
		        // 1024/3000 ≈ 0.341, and log base 0.5 of that is ≈ 1.55; this rounds to 2, giving
		        // scale 4 and a 750x500 decode from 3000x2000. For a 1500-pixel side the log is ≈
		        // 0.55, which rounds to 1, giving scale 2.
		        scale = (int) Math.pow(2, (int) Math.round(Math.log(scaleRatio) / Math.log(0.5)));
	        }
	
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inSampleSize = scale;
	        // The first stream was consumed by the bounds pass, so the content is reopened for the
	        // real decode.
	        input = this.contentResolver.openInputStream(uri);
	        Bitmap bmp = BitmapFactory.decodeStream(input, null, o);
	        input.close();
	        // This ExifInterface constructor takes a filesystem path, so the URI's path component
	        // must name a readable file. If it does not, the IOException makes the method return
	        // null.
	        android.media.ExifInterface exif = new android.media.ExifInterface(uri.getPath());
	        // A missing tag reads as 0, and any value other than 6, 3 or 8 leaves the bitmap as
	        // decoded.
	        int orientation = exif.getAttributeInt("Orientation", 0);
	        // Check for Orientation tags: 6 = 90, 3 = 180, 8 = 270 degrees
	        switch (orientation) {
		        case 6: {
		            Bitmap rotated = rotateBitmap(bmp, 90);
		            // The unrotated bitmap is freed at once, since only the rotated copy is
		            // returned.
		            bmp.recycle();
		            bmp = rotated;
		            break;
		        }
		        case 3: {
		            Bitmap rotated = rotateBitmap(bmp, 180);
		            bmp.recycle();
		            bmp = rotated;
		            break;
		        }
		        case 8: {
		            Bitmap rotated = rotateBitmap(bmp, 270);
		            bmp.recycle();
		            bmp = rotated;
		            break;
		        }
	        }
	
	        return bmp;
    	}
    	catch (IOException ioe) {
	        return null;
    	}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The temp file goes to external storage when it is mounted, otherwise to the app's
        // private files directory. The location is chosen for every result, before the request
        // code is checked.
        if ("mounted".equals(Environment.getExternalStorageState()))
        	this.tempFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
        else
        	this.tempFile = new File(this.getFilesDir(), TEMP_PHOTO_FILE_NAME);

        if(requestCode == 1) {
            // A cancelled pick ends the activity with RESULT_CANCELED, so the caller is not left
            // on an empty crop screen.
            if(resultCode == RESULT_CANCELED) {
                this.setResult(RESULT_CANCELED, new Intent());
                this.finish();
                return;
            }

            if(resultCode == RESULT_OK) {
                try {
                    InputStream input = this.getContentResolver().openInputStream(data.getData());
                    FileOutputStream output = null;
                    try {
                        output = new FileOutputStream(this.tempFile);
                        copyStream(input, output);
                        output.close();
                        input.close();
                    } finally {
                        closeQuietly(output);
                        closeQuietly(input);
                    }
                    
                    imagePath = tempFile.getPath();
		            // Both URIs are built from the same temp path, so decoding reads the copy and
		            // saving later overwrites it.
		            outputUri = AvatarLoader.getInstance().pathToUri(imagePath);
					sourceUri = AvatarLoader.getInstance().pathToUri(imagePath);
	
			        Bitmap sourceImage = decodeScaledBitmap(sourceUri);
	                Drawable drawable = new BitmapDrawable(getResources(), sourceImage);
                    ScaleInfo scaleInfo = this.photoView.scaleInfo;
                    int height = drawable.getIntrinsicHeight();
                    int width = drawable.getIntrinsicWidth();
                    float cropWidth = CropEdge.getWidth();
                    float cropHeight = CropEdge.getHeight();
                    float scale = 1.0F;
                    // Scales so the shorter side ends one pixel larger than the crop box. For a
                    // 750x500 decode and a crop height of 300, scale = 301/500 = 0.602, so the
                    // image shows at 451.5x301.
                    if (height <= width) {
                        scale = (cropHeight + 1.0F) / height;
                    } else if (width < height) {
                        scale = (cropWidth + 1.0F) / width;
                    }
                    scaleInfo.baseScale = scale;
                    // Max and medium zoom are 3x and 2x the base scale, so the zoom limits follow
                    // the fit rather than the raw pixel size.
                    this.photoView.setMaximumScale(scale * 3.0F);
                    this.photoView.setMediumScale(scale * 2.0F);
                    this.photoView.setScale(scale);
                    this.photoView.setImageDrawable(drawable);
                } catch (Exception e) {
                    new StringBuilder("onActivityResult - Exception e = ").append(e);
                    // Any failure, including a null result Intent or an undecodable image, clears
                    // outputUri, so a later Choose reports an error instead of writing.
                    outputUri = null;
                    ToastUtil.makeToastFromResource(AvatarCropActivity.this, R.string.err_feed_upload_file_not_exist, 1).show();
                }

                return;
            } 
        }
    }
    
    /**
     * Returns false when no image was loaded or opening the output stream throws IOException.
     * Otherwise it returns true after writing.
     */
    private boolean saveCroppedImage() {
        Bitmap croppedBitmap = photoView.getCroppedImage();
        if (outputUri == null) {
            Log.e("AvatarCropActivity", "not defined image url");
            return false;
        }

        OutputStream outputStream = null;
        Bitmap output;
        try {
        	outputStream = contentResolver.openOutputStream(outputUri);
        	// The crop is stretched to a fixed 800x800 without filtering, whatever its on-screen
        	// size, then written as JPEG at quality 90.
        	output = Bitmap.createScaledBitmap(croppedBitmap, 800, 800, false);
            if (outputStream != null)
            	output.compress(compressFormat, 90, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
        }
        
        output.recycle();
        return true;
    }

    /**
     * Closes any non-null Closeable and swallows whatever it throws.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (Throwable t) {
            t.getStackTrace();
        }
    }
}
