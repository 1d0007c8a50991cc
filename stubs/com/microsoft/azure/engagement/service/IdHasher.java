package com.microsoft.azure.engagement.service;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the analytics SDK's id hasher (the SDK is not served by any package registry):
 * the SHA-1 digest of the UTF-8 text, as 40 lower-case hex digits.
 */
public final class IdHasher
{
    private IdHasher()
    {
    }

    public static String hash(final String text)
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for(final byte b : digest)
            {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        }
        catch(final NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        catch(final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
