/*
 * Stand-in for the outside crypto library's software session: its work is done by BouncyCastle.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.lib.crypto.Session;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BCSoftLib implements Session {

	private static final BCSoftLib instance = new BCSoftLib();

	private final Provider provider = new BouncyCastleProvider();

	private BCSoftLib() {
	}

	/**
	 * @return <BCSoftLib> the one shared software session
	 */
	public static BCSoftLib INSTANCE() {
		return instance;
	}

	public Provider getProvider() {
		return provider;
	}
}
