/*
 * Device descriptor made of an OS type and fixed-size byte buffers for the version, manufacturer
 * and device name.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtDevice {
    public int      enum_OS_Type;
    public byte[]   version;
    public byte[]   manufactory;
    public byte[]   deviceName;
    /**
     * Package-private, so only this package, for example DtNodeInfo, can create one; it allocates
     * buffers of 8, 8 and 16 bytes.
     */
    DtDevice()
    {
        version = new byte[8];
        manufactory = new byte[8];
        deviceName = new byte[16];
    }
}
