package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

/**
 * Builds a JWS: compact (type 1, one signer) or general JSON (type 2). Each JWSSigner signs the
 * payload with its own headers.
 */
public class JWSBuilder {
	private int type;
	private IHash hashImpl;
	private byte[] payload;
	private ArrayList<JWSSigner> signers = new ArrayList<JWSSigner>();

	public JWSBuilder(int type) throws PkiException {
		if (type != 1 && type != 2) {
			throw new PkiException("no support JWS type " + type);
		}
		this.type = type;
	}

	public JWSBuilder addSigner(JWSSigner signer) throws PkiException {
		if (type == 1 && !signers.isEmpty()) {
			throw new PkiException("COMPACT_SERIALIZATION type cannt set multi signer");
		}
		signers.add(signer);
		return this;
	}

	/**
	 * Used for the x5t/x5t#S256 thumbprints; JCEHash when not set.
	 */
	public JWSBuilder setHashImplement(IHash hashImpl) {
		this.hashImpl = hashImpl;
		return this;
	}

	public JWSBuilder setPayload(byte[] payload) {
		this.payload = payload;
		return this;
	}

	public JWS sign() throws PkiException {
		if (payload == null) {
			throw new PkiException("no set payload");
		}
		if (signers.isEmpty()) {
			throw new PkiException("no set signer");
		}
		JWS jws = new JWS(type, 0, payload);
		for (JWSSigner signer : signers) {
			jws.addSignerInfo(signer.sign(jws, hashImpl));
		}
		jws.setHashImplement(hashImpl);
		return jws;
	}
}
