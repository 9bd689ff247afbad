package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * The enum_ fields hold raw int codes; nothing here limits them to defined values, and all flags
 * default to false.
 */
public class S3UploadParams {
    public boolean bPublic;
    
    public boolean bHttps;
    
    /** see enum_storage_object_domain  */
    public int enum_storage_object_domain;
    
    /** see enum_storage_acl used for proxy***/
    public int enum_storage_acl;
    
    /** see enum_storage_object_lifeCycle */
    public int enum_storage_object_lifeCycle;
    
    public String fileName;
    public String fileType;

    public String fullPath;
    
    /** this will be used for allDomain */
    public String urlLife;

    public int accessFlag;
    public boolean bCDN;
}
