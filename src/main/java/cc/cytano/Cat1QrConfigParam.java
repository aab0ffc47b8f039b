/*
 * Mutable QR configuration holder: a power-on LED flag byte, reserved bytes and ints, and a voice
 * volume, all starting at zero.
 */
package cc.cytano;

public class Cat1QrConfigParam {
    public byte bWhiteLedOnWhenPowerOn = 0;
    public byte u8Reserve1 = 0;
    public byte u8Reserve2 = 0;
    public byte u8Reserve3 = 0;
    public int unRserve1 = 0;
    public int unRserve2 = 0;
    public int unRserve3 = 0;
    public int unVoiceVolume = 0;
}
