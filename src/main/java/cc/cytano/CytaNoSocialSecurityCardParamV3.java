/*
 * Card record of seven public string fields, each initialised to the empty string, with no raw
 * byte buffers.
 */
package cc.cytano;

public class CytaNoSocialSecurityCardParamV3 {
    public String strIdentificationCode = "";
    public String strType = "";
    public String strVersion = "";
    public String strInstitutionalNumber = "";
    public String strSignedDate = "";
    public String strValidityEndDate = "";
    public String strCardNo = "";
}
