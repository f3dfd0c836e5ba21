/*
 * Callbacks a UDP operation raises, passing itself as an Object, for received data, sent data or
 * an error code.
 */
package notify;

public interface InternetUDPReturn {
	public abstract void InternetUDPReturnNotify(Object udp_operation, Object internet_return_data);
	public abstract void InternetUDPSendNotify(Object udp_operation, Object internet_send_data);
	public abstract void ReturnUDPErrorNotify(Object udp_operation, int err_on);
}
