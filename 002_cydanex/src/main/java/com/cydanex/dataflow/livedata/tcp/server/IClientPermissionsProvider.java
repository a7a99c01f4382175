package com.cydanex.dataflow.livedata.tcp.server;

/**
 * Gives the permissions of a client by the group it signed in with.
 */
public interface IClientPermissionsProvider {
	public IClientPermissions getPermissions( String group );
}
