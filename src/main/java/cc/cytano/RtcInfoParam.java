/*
 * Clock reading split into fields: bytes for day, hour, minute, month and second, and ints for
 * year and milliseconds.
 */
package cc.cytano;

public class RtcInfoParam {
    public byte ucDay = 0;
    public byte ucHour = 0;
    public byte ucMinute = 0;
    public byte ucMonth = 0;
    public byte ucReserve = 0;
    public byte ucSecond = 0;
    public int usMilliSecond = 0;
    public int usReserve = 0;
    public int usYear = 0;
}
