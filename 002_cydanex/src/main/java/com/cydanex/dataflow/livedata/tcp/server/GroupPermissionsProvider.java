package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Pair;

import java.util.Set;

/**
 * Lets clients connect by their sign-in group: an empty set of allowed groups allows every group.
 * A refused client is sent severity 60, so a LiveDataProviderTCP waits 60 s before it tries
 * again. A client that may connect may subscribe to every descriptor, at priority 0.
 */
public class GroupPermissionsProvider implements IClientPermissionsProvider {
	private static final short refusedSeverity = 60;
	private final Set<String> allowedGroups;

	public GroupPermissionsProvider( Set<String> allowed_groups ) {
		allowedGroups = allowed_groups;
	}

	@Override
	public IClientPermissions getPermissions( final String group ) {
		final boolean allowed = allowedGroups.isEmpty( ) || allowedGroups.contains( group );
		return new IClientPermissions( ) {
			@Override
			public Pair<String, Short> mayConnect( ) {
				return allowed ? null : Pair.make( "Group " + group + " is not allowed", refusedSeverity );
			}

			@Override
			public String maySubscribeTo( TypeDescriptor descriptor, int serial_number ) {
				return null;
			}

			@Override
			public int getPriority( ) {
				return 0;
			}
		};
	}
}
