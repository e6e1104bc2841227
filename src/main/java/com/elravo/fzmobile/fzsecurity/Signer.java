package com.elravo.fzmobile.fzsecurity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters: HMAC-SHA256, keyed with the consumer secret, over "key=value" pairs
 * joined by '&' in list order, as lower-case hex. A null value signs as "".
 */
public class Signer {
	private static final String ALGORITHM = "HmacSHA256";

	public String getHash(List<KeyValuePair> pairs, String secret) {
		StringBuilder text = new StringBuilder();
		for (KeyValuePair pair : pairs) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(pair.getKey()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), ALGORITHM));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		}
	}
}
