package cc.cytano;

/**
 * Record of fixed byte buffers for names, number, dates, region code and older data. The text
 * fields take exactly 256 bytes, and with 1024 each for photo and fingerprint and 4096 for JPEG,
 * each instance reserves 6400 bytes.
 */
public class YongJuNewInfoParam {
    public byte[] arrYongJuNewChineseName = new byte[30];
    public byte[] arrYongJuNewSex = new byte[2];
    public byte[] arrYongJuNewReplacementTimes = new byte[4];
    public byte[] arrYongJuNewBirthday = new byte[16];
    public byte[] arrYongJuNewEnglishName = new byte[70];
    public byte[] arrYongJuNewNo = new byte[36];
    public byte[] arrYongJuNewReserve = new byte[30];
    public byte[] arrTwoIdValidityPeriodBegin = new byte[16];
    public byte[] arrTwoIdValidityPeriodEnd = new byte[16];
    public byte[] arrYongJuNewEnglishNameEx = new byte[22];
    public byte[] arrYongJuNewCountryRegionCode = new byte[6];
    public byte[] arrYongJuNewCertificateType = new byte[2];
    public byte[] arrYongJuNewOldData = new byte[6];
    public byte[] arrTwoIdPhoto = new byte[1024];
    public byte[] arrTwoIdFingerprint = new byte[1024];
    /**
     * The JPEG buffer is fixed at 4096 bytes, and its separate int length field below starts at
     * zero.
     */
    public byte[] arrTwoIdPhotoJpeg = new byte[4096];
    public int unTwoIdPhotoJpegLength = 0;
}
