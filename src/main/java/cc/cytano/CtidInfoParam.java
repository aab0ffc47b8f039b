/*
 * Fixed 512-byte and 32-byte buffers, with two int length fields starting at zero.
 */
package cc.cytano;

public class CtidInfoParam {
    public byte[] arrCtid = new byte[512];
    public byte[] arrSeid = new byte[32];
    public int unCtidLength = 0;
    public int unSeidLength = 0;
}
