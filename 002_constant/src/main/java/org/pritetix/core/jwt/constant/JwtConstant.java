/*
 * Declares shared JWT constants: a default secret key and a key length.
 */
package org.pritetix.core.jwt.constant;

public interface JwtConstant {
    public static final String DEFAULT_SECRET_KEY = "CHANGE_ME_DEFAULT_JWT_SECRET_KEY_PLACEHOLDER_0123456789";
    public static final int SECRET_KEY_LENGTH = 32;
}
