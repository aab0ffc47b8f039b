/*
 * Record of fixed byte buffers for names, number, nationality, dates and version. Its buffers
 * total the same 6394 bytes as the other ID record in this package: 250 for text, 1024 each for
 * photo and fingerprint, and 4096 for JPEG.
 */
package cc.cytano;

public class YongJu2017InfoParam {
    public byte[] arrYongJuEnglishName = new byte[120];
    public byte[] arrYongJuSex = new byte[2];
    public byte[] arrYongJuNo = new byte[30];
    public byte[] arrYongJuNationality = new byte[6];
    public byte[] arrYongJu2017ChineseName = new byte[30];
    public byte[] arrTwoIdValidityPeriodBegin = new byte[16];
    public byte[] arrTwoIdValidityPeriodEnd = new byte[16];
    public byte[] arrYongJu2017Birthday = new byte[16];
    public byte[] arrYongJu2017Version = new byte[4];
    public byte[] arrYongJu2017AcceptanceCode = new byte[8];
    public byte[] arrYongJu2017CertificateType = new byte[2];
    public byte[] arrTwoIdPhoto = new byte[1024];
    public byte[] arrTwoIdFingerprint = new byte[1024];
    /**
     * A separate int length field follows this 4096-byte JPEG buffer and starts at zero.
     */
    public byte[] arrTwoIdPhotoJpeg = new byte[4096];
    public int unTwoIdPhotoJpegLength = 0;
}
