/*
 * Checks a password against a stored PBKDF2-HMAC-SHA1 hash of the form iterations:saltHex:hashHex
 * by deriving a key of the same length and comparing the two. A null argument, a wrong field
 * count, or an unparseable number or hex pair gives false.
 */
package com.cyteto.excomm.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Checks a password against a salted PBKDF2 hash stored as iterations:saltHex:hashHex.
 */
public class PasswordHash
{

  private static final String ALGORITHM = "PBKDF2WithHmacSHA1";

  public static boolean validatePassword( String password, String hash )
  {
    if( password == null || hash == null )
    {
      return false;
    }
    // The trim lets a stored value with surrounding whitespace still split into exactly three
    // fields, e.g. "1000:ab12:cd34".
    String[] parts = hash.trim().split( ":" );
    if( parts.length != 3 )
    {
      return false;
    }
    try
    {
      int iterations = Integer.parseInt( parts[0] );
      byte[] salt = fromHex( parts[1] );
      byte[] expected = fromHex( parts[2] );
      // The key length in bits comes from the stored hash, so a 20-byte hash asks for 160 bits and
      // the two arrays match in size.
      PBEKeySpec spec = new PBEKeySpec( password.toCharArray(), salt, iterations, expected.length * 8 );
      byte[] actual = SecretKeyFactory.getInstance( ALGORITHM ).generateSecret( spec ).getEncoded();
      // Compares every byte whatever the first difference, and gives false when the lengths
      // differ.
      return MessageDigest.isEqual( expected, actual );
    }
    catch( NumberFormatException | GeneralSecurityException ex )
    {
      return false;
    }
  }

  private static byte[] fromHex( String hex )
  {
    // Two hex digits make one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}, and an odd last digit
    // is dropped.
    byte[] bytes = new byte[hex.length() / 2];
    for( int i = 0; i < bytes.length; i++ )
    {
      // A non-hex pair throws NumberFormatException, which validatePassword turns into false.
      bytes[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
    }
    return bytes;
  }

}
