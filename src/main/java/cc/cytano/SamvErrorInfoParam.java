/*
 * Error snapshot: fixed command and result byte buffers, three int status fields, and two 8-byte
 * buffers for previous and current send times.
 */
package cc.cytano;

public class SamvErrorInfoParam {
    public byte[] arrCommandBuffer = new byte[16];
    public byte[] arrSamvUartResult = new byte[16];
    public byte[] arrCardResultBuffer = new byte[96];
    public int sdtLastOperate = 0;
    public int bExecCommandResult = 0;
    public int unLastTcpDataIndex = 0;
    public byte[] u64PreSendTime = new byte[8];
    public byte[] u64CurrentSendTime = new byte[8];
}
