/*
 * Configuration holder with fixed byte buffers for administrator, passwords and log server
 * address, plus a long port.
 */
package cc.cytano;

public class SamBridgeSystemConfigParam {
    public byte[] szSystemAdministrator = new byte[32];
    public byte[] szPassword = new byte[16];
    public byte[] szLogServerIp = new byte[16];
    public long unLogServerPort = 0;
    public byte[] szNewPassword = new byte[16];
}
