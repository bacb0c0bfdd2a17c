/*
 * Holds an ICBM cookie block and a conference cookie byte array, set once in the constructor and
 * returned as stored by its two getters.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

public class OscarConfInfo
{
    private byte[] confCookie;
    private ByteBlock icbmCookie;
    public OscarConfInfo(ByteBlock argIcbmCookie_m, byte[] argConfCookie_m)
    {
        confCookie = argConfCookie_m;
        icbmCookie = argIcbmCookie_m;
    }
    public ByteBlock icbmCookie()
    {
        return icbmCookie;
    }
    public byte[] confCookie()
    {
        return confCookie;
    }
}
