/*
 * The two shared instances are the only ones, since the constructor is private; the parser returns
 * them for true and false.
 */
package net.belrerix.pki.encoding.json;

/**
 * The JSON literals true and false.
 */
public final class JSONBoolean extends JSON {

	public static final JSONBoolean True = new JSONBoolean(true);
	public static final JSONBoolean False = new JSONBoolean(false);

	private final boolean value;

	private JSONBoolean(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}

	@Override
	void encode(StringBuilder sb) {
		sb.append(value);
	}
}
