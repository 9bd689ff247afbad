/*
 * Holds one awaited command's type, start time, wait, cookie and tag.
 */
package ws.cysano.im.JucoreAdp.ResponseTimeout;

public class TimeoutItem
{
    public int timeoutType;
    public long timeStamp;
    public int waitMilliSeconds;
    public long cmdCookie;
    public int commandTag;
}
