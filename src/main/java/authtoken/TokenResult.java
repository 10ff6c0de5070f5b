/*
 * Holds a token result, set once by the constructor; the fields stay public and can be reassigned.
 */
package authtoken;

import java.util.Map;

/** An id token with its expiry (epoch ms), claims and sign-in provider. */
public class TokenResult {
    public String token;
    public long expiry;
    public Map<String, Object> claims;
    public String signInProvider;

    public TokenResult(String token, long expiry, Map<String, Object> claims, String signInProvider) {
        this.token = token;
        this.expiry = expiry;
        this.claims = claims;
        this.signInProvider = signInProvider;
    }
}
