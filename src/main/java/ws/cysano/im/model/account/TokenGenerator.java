package ws.cysano.im.model.account;

import java.security.SecureRandom;

/**
 * Makes the random numeric codes used as email PIN codes, link tokens and reset app passwords.
 */
public class TokenGenerator {
    private static final int TOKEN_LENGTH = 6;
    private final SecureRandom random = new SecureRandom();

    /**
     * Returns TOKEN_LENGTH random decimal digits, e.g. "048213".
     */
    public String generate() {
        StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
