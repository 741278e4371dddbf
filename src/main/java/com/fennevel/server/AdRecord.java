package com.fennevel.server;

/**
 * Data of one AD structure of a scan record, without its length and type bytes.
 */
final class AdRecord {
	private final byte[] data;

	public AdRecord(byte[] data) {this.data = data;}

	public final byte[] getBytes() {return data;}
	public final byte[] getData() {return data;}
}
