package com.cydanex.dataflow.livedata.tcp.server;

/**
 * Hears the connections and clients of a LiveDataServerTCP.
 */
public interface IServerListener {
	public void newConnection( int id );
	public void addedClient( int serial_number );
	public void signinFailed( int serial_number, String reason );
	public void removedClient( int id );
}
