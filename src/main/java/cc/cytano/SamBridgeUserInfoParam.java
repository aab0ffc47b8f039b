/*
 * User entry with a long account number, type and index, plus a 16-byte password buffer.
 */
package cc.cytano;

public class SamBridgeUserInfoParam {
    public long unAccountNo = 0;
    public byte[] szPassword = new byte[16];
    public long unType = 0;
    public long unIndex = 0;
}
