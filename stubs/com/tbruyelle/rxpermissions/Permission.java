// Stand-in for RxPermissions' Permission: a permission name and whether the platform grants it.
package com.tbruyelle.rxpermissions;

public class Permission {
	public final String name;
	public final boolean granted;

	public Permission(String name, boolean granted) {
		this.name = name;
		this.granted = granted;
	}
}
