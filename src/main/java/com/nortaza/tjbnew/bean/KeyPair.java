package com.nortaza.tjbnew.bean;

/**
 * A spinner row: the key that EntityFactory matches and the text shown.
 */
public class KeyPair {

	private String key;
	private String value;

	public KeyPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return value;
	}
}
