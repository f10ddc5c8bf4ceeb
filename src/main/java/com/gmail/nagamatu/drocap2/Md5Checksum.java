/*
 * Streams a file through an MD5 MessageDigest in 4096-byte reads, closes the stream even when a
 * read throws, and returns the 16-byte digest as 32 lowercase hex digits.
 */
package com.gmail.nagamatu.drocap2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Checksum
{
    public static String getMD5Checksum(File file)
	throws IOException
    {
	MessageDigest md;
	try
	{
	    md = MessageDigest.getInstance("MD5");
	}
	catch (NoSuchAlgorithmException e)
	{
	    // A runtime without MD5 surfaces as the same IOException type that a read failure throws.
	    throw new IOException(e.toString());
	}

	InputStream is = new FileInputStream(file);
	try
	{
	    byte[] buffer = new byte[4096];
	    for (;;) {
		int rsz = is.read(buffer);
		if (-1 == rsz)
		    break;
		md.update(buffer, 0, rsz);
	    }
	}
	finally
	{
	    is.close();
	}

	StringBuilder sb = new StringBuilder();
	// b & 0xff passes a value from 0 to 255, so byte -112 prints as 90, and %02x pads small
	// values, so 5 prints as 05.
	for (byte b: md.digest())
	    sb.append(String.format("%02x", b & 0xff));
	return sb.toString();
    }
}
