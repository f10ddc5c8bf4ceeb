/*
 * Record pairing a bundled file's name with the permission mode and checksum used when extracting
 * it.
 */
package com.gmail.nagamatu.drocap2;

public class AssetFileInfo
{
    public AssetFileInfo(String name, int mode, String checksum)
    {
	this.name = name;
	this.mode = mode;
	this.checksum = checksum;
    }

    public String name;
    public int mode;
    public String checksum;
}
