package com.fennevel.server;

/** Singleton holding an origin point. */
enum OriginHolder {
	INSTANCE;
	/**
	 * Shared mutable origin, starting at (0,0,0).
	 */
	Point3D origin=new Point3D(0.0,0.0,0.0);
}
