package cc.cytano;

/**
 * RequestB leaves the card's answer here (0x50, the 4-byte PUPI, 4 bytes of application data and
 * 3 of protocol info), and SelectB selects the card by that PUPI. The buffer holds 64 bytes, with
 * the used length in unBufferLength.
 */
public class CytaNoParam {
    public byte[] arrBuffer = new byte[64];
    public int unBufferLength = 0;
}
