package net.belrerix.pki.encoding.json;

/**
 * A JSON number: a Long when it is an integer that fits, else a BigInteger or BigDecimal.
 */
public class JSONNumber extends JSON {

	private final Number number;

	public JSONNumber(long value) {
		this.number = Long.valueOf(value);
	}

	JSONNumber(Number number) {
		this.number = number;
	}

	public Number getNumber() {
		return number;
	}

	@Override
	void encode(StringBuilder sb) {
		sb.append(number.toString());
	}
}
