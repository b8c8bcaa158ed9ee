/*
 * Stores views from NotzzUploadActivity's layout into the activity's fields, with no click
 * listeners attached, so any interaction is set up by the activity itself. Each lookup throws
 * IllegalStateException naming the field when the id is missing from source or the view's class
 * does not match the requested type. Fields are assigned one after another, so a failure leaves
 * every later field unset.
 */
package mobi.quarador.music.standard;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayView;
import mobi.quarador.music.standard.cropper.photoview.PhotoView;

public class NotzzUploadActivity_ViewBinding implements Unbinder {
  private NotzzUploadActivity target;

  public NotzzUploadActivity_ViewBinding(NotzzUploadActivity target, View source) {
    this.target = target;

    // headerLayout and svPreview are taken as plain View with no cast, so any view class under
    // those ids is accepted.
    target.headerLayout = Utils.findRequiredView(source, R.id.header_layout, "field 'headerLayout'");
    target.choosePhotoButton = Utils.findRequiredViewAsType(source, R.id.notzz_choose_photo_button, "field 'choosePhotoButton'", LinearLayout.class);
    target.chooseArticonButton = Utils.findRequiredViewAsType(source, R.id.notzz_choose_articon_button, "field 'chooseArticonButton'", LinearLayout.class);
    target.photoGridView = Utils.findRequiredViewAsType(source, R.id.photo_gridView, "field 'photoGridView'", GridView.class);
    target.mainViewLayout = Utils.findRequiredViewAsType(source, R.id.notzz_preview_layout, "field 'mainViewLayout'", RelativeLayout.class);
    target.svPreview = Utils.findRequiredView(source, R.id.svContentPreview, "field 'svPreview'");
    target.uploadEditText = Utils.findRequiredViewAsType(source, R.id.upload_edittext, "field 'uploadEditText'", EditText.class);
    target.tvNumberOfWords = Utils.findRequiredViewAsType(source, R.id.tvNumberOfWords, "field 'tvNumberOfWords'", TextView.class);
    target.deepLinkEditText = Utils.findRequiredViewAsType(source, R.id.deep_link_editText, "field 'deepLinkEditText'", EditText.class);
    target.photoPreview = Utils.findRequiredViewAsType(source, R.id.notzz_photo_preview, "field 'photoPreview'", ImageView.class);
    // A VideoView and an ImageView are bound side by side for previews; the activity decides which
    // one to show.
    target.videoPreview = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'videoPreview'", VideoView.class);
    target.photoRemove = Utils.findRequiredViewAsType(source, R.id.notzz_photo_remove, "field 'photoRemove'", ImageView.class);
    target.cropperView = Utils.findRequiredViewAsType(source, R.id.notzz_cropper_layout, "field 'cropperView'", RelativeLayout.class);
    // PhotoView and CropOverlayView come from the app's cropper package; the cast throws if the
    // layout uses another class at these ids.
    target.cropPhoto = Utils.findRequiredViewAsType(source, R.id.notzz_crop_photo, "field 'cropPhoto'", PhotoView.class);
    target.mCropOverlayView = Utils.findRequiredViewAsType(source, R.id.notzz_crop_overlay, "field 'mCropOverlayView'", CropOverlayView.class);
    target.ivCropToggle = Utils.findRequiredViewAsType(source, R.id.notzz_crop_reset, "field 'ivCropToggle'", ImageView.class);
    // The tvDone id is cast to TextView and stored as actionButton, so the layout must use a
    // TextView or a subclass of it.
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.tvDone, "field 'actionButton'", TextView.class);
  }

  @Override
  public void unbind() {
    // Nothing to release.
  }
}
