package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Pair;

/**
 * What one signed-in client may do.
 */
public interface IClientPermissions {
	/**
	 * @return null when the client may connect, otherwise the message and severity of the Shutdown
	 *         it is sent (a null severity is sent as 0)
	 */
	public Pair<String, Short> mayConnect( );

	/**
	 * @return null when the client may subscribe, otherwise the reason it may not
	 */
	public String maySubscribeTo( TypeDescriptor descriptor, int serial_number );

	/**
	 * @return the default priority of the client's socket
	 */
	public int getPriority( );
}
