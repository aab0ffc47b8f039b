/*
 * Mutable card record: most fields are strings initialised to empty, while name and nation are raw
 * 32-byte buffers.
 */
package cc.cytano;

public class CytaNoSocialSecurityCardParam {
    public String strCardNo = "";
    public byte[] arrName = new byte[32];
    public String strSSCNo = "";
    public String strSex = "";
    public byte[] arrNation = new byte[32];
    public String strBankNo = "";
    public String strSignedDate = "";
    public String strValidityEndDate = "";
}
