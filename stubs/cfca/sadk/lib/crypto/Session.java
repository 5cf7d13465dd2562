/*
 * Stand-in for the outside crypto library's crypto session.
 */
package cfca.sadk.lib.crypto;

import java.security.Provider;

/**
 * The crypto session that envelopes are made and opened through.
 */
public interface Session {

	/**
	 * @return <Provider> the JCA provider the session's ciphers come from
	 */
	Provider getProvider();
}
