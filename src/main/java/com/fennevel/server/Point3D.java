/*
 * Holds a mutable three-coordinate point whose equality compares the bit patterns of x, y and z.
 */
package com.fennevel.server;

/**
 * Simple 3D point.
 */
public final class Point3D {
	
	public double x;
	public double y;
	public double z;
	
	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Point3D other=(Point3D)obj;
		// Comparing doubleToLongBits makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==.
		if (Double.doubleToLongBits(x)!=Double.doubleToLongBits(other.x))
			return false;
		if(Double.doubleToLongBits(y)!=Double.doubleToLongBits(other.y))
			return false;
		if(Double.doubleToLongBits(z)!=Double.doubleToLongBits(other.z))
			return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		final long xBits = Double.doubleToLongBits(x);
		final long yBits = Double.doubleToLongBits(y);
		final long zBits = Double.doubleToLongBits(z);
		// The hash folds the same bit patterns, so points that are equal always share a hash code.
		return ((((int)(xBits ^ (xBits >>> 32))+31)*31+(int)(yBits ^ (yBits >>> 32)))*31)+
				(int)(zBits ^ (zBits >>> 32));
	}
}
