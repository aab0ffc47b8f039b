package cc.cytano;

/**
 * Text fields are UTF-16LE, padded with spaces, and total 256 bytes in card order; the last 36
 * bytes hold what a residence permit adds, its certificate type among them. Photo and fingerprint
 * are 1024 bytes each. The JPEG buffer holds 4096, and its used length sits apart in
 * unTwoIdPhotoJpegLength.
 */
public class TwoIdInfoParam {
    public byte[] arrTwoIdName = new byte[30];
    public byte[] arrTwoIdSex = new byte[2];
    public byte[] arrTwoIdNation = new byte[4];
    public byte[] arrTwoIdBirthday = new byte[16];
    public byte[] arrTwoIdAddress = new byte[70];
    public byte[] arrTwoIdNo = new byte[36];
    public byte[] arrTwoIdSignedDepartment = new byte[30];
    public byte[] arrTwoIdValidityPeriodBegin = new byte[16];
    public byte[] arrTwoIdValidityPeriodEnd = new byte[16];
    public byte[] arrTwoIdOtherData = new byte[36];
    public byte[] arrTwoIdPhoto = new byte[1024];
    public byte[] arrTwoIdFingerprint = new byte[1024];
    public byte[] arrTwoIdPhotoJpeg = new byte[4096];
    public int unTwoIdPhotoJpegLength = 0;
}
