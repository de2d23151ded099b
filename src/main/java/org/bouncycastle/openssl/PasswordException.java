package org.bouncycastle.openssl;

import java.io.IOException;

/**
 * Exception to be thrown on a failure to obtain a password for an encrypted private key.
 */
public class PasswordException
    extends IOException
{ private static final long serialVersionUID = 6655728350426782363L;

    /**
     * Create a new PasswordException with the specified message.
     *
     * @param msg message explaining the exception.
     */
    public PasswordException(String msg)
    {
        // Being an IOException, this reaches callers through the same path as read failures on the
        // key input.
        super(msg);
    }
}
