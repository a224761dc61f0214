// Stand-in for EasyImage's DefaultCallback: errors and cancels are ignored unless overridden.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
	@Override
	public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}

	@Override
	public void onCanceled(EasyImage.ImageSource source, int type) {}
}
