/*
 * Declares a public class that has no fields and no methods.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UploadMyProfileCmd {
}
