/*
 * One no-argument callback that a listener implements to be told of a preview shot.
 */
package notify;

public interface PreviewCallbackNotify {
	public void ShotPreviewCallback();
}
