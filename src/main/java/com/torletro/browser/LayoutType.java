package com.torletro.browser;

/** Media view layouts. */
public enum LayoutType {
	/** The thumb grid layout. */
	Grid("grid"),
	/** The one column list layout. */
	List("list"),
	/** The group thumb layout. */
	Group("group"),
	/** The one column detail layout.*/
	Detail("detail");
	
	private final String value;

	private LayoutType(String v) {
		value = v;
	}

	/**
	 * Any unknown or null value maps to Grid.
	 */
	protected static LayoutType fromValue(String v) {
		for (LayoutType c: LayoutType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return Grid;
	}
}
