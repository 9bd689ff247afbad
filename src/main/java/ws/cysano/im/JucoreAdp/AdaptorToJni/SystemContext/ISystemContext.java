package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

/**
 * Host-side services that the native library asks for. The null-on-failure rule below can only
 * apply to methods that return objects. The int, long and boolean methods cannot return null, so
 * they must signal failure through their own values.
 */
public interface ISystemContext {
    /*
     * 备注：
     * 如果函数调用失败，返回值统一使用 null
     * 如果返回值是Json，格式符合RFC4627规范
     * */

    //方法1 获取设备网络类型
    //返回值：0：未知网络 1：2G  2：3G  3：4G  4：WIFI
    public int getNetworkType();

    //方法2 检测网络可用度
    //返回值：1：良好，可进行网络通信  0：糟糕
    public int getNetworkFlag();

    //方法3 获取当前网络的BSSID
    //返回值：当前WIFI网络的BSSID，如果当前不是WIFI网络，返回值也是null
    public String getWifiBssid();

    //方法4 获取设备的MAC地址
    //返回值：当前WIFI网络的MAC地址，如果当前不是WIFI网络，返回值也是null
    public String getMacAddress();

    //方法5 获取运营商信息
    public CarrierInfo getCarrierInfo();

    //方法6 获取局域网IP
    //返回值：手机当前IP地址。APN或者WIFI
    public String getLocalIpAddress();

    //方法7 使用地区时区编码如Asia/Shanghai
    public String getTimeZone();

    //获取当前日期
    //格式：2015-01-01
    public String getLocalDate();

    //方法9
    //格式：2015-01-01 17:01:22
    public String getLocalDateTime();

    //方法10
    //格式：2015-01-01 17:01:22
    public String getGMTDateTime();

    //方法11 获取本机到基准时间1970-1-1到当前时间的秒数
    public long getTimeIntervalFromReference();

    //方法12 获取本机国家代码
    public String getISOCode();  //ISO:3166-1-alpha 2

    //方法13 获取本机语言代码
    public String GetISOLanguageCode();   //ISO:639-1

    //方法14 获取文档主目录
    public String getDocumentHomeFolder();

    //方法15 创建目录
    /*为了和c++的函数统一，没有传递当前目录做参数，而是返回绝对路径
     * 例如：/storage/emulated/0/Android/data/ws.cysano.im/files/123
     * */
    public boolean createFolder(String absFolderPath);

    //方法16 文件是否存在
    /*
     * 动态库不依赖Android环境，所以需要由上层来实现对文件是否存在的判断
     * */
    public boolean isFileExist(String absFilePath);

    //方法17 创建temp文件
    /*
     * 本函数在coverme自己的temp子文件夹中创建了一个temp文件，并返回创建好的文件绝对路径
     * */
    public String CreateTempFile();

    //方法18 删除temp文件
    public boolean DeleteTempFile(String absFilePath);

    //返回应用短名称（不加入多角色前缀）
    public String getAppShortName();
}
