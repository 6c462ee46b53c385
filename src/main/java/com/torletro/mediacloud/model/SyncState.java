package com.torletro.mediacloud.model;

/** 
 * Sync state of file item, stored by its integer value.
 * Unknown values map to UNSYNC.
 * 
 */
public enum SyncState {
	UNSYNC(0),
	SYNCING(1),
	SYNCED(2);
	
	private final int value;
	
	private SyncState(int v) {
		value = v;
	}
	
	public final int getValue() {
		return value;
	}
	
	/**
	 * Unknown or missing values, read as 0, map to UNSYNC.
	 */
	public static SyncState fromValue(int v) {
		SyncState retSS = UNSYNC;
		for (SyncState s : SyncState.values()) {
			// The first matching constant is returned, so values must stay unique.
			if (s.value == v) {
				retSS = s;
				break;
			}
		}
		
		return retSS;
	}
}
